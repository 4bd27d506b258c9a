package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import com.google.gson.Gson;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Functions for working with a book's page array JSON.
 */
public final class PageArray {
    private int[] pages;

    private PageArray(final int[] pages) {
        this.pages = pages;
    }

    /**
     * Convert page array string to PageArray model object.
     *
     * @return PageArray object instance, or null if the array is empty.
     */
    public static PageArray parse(final String data) throws IOException {
        try (Reader reader = new StringReader(data)) {
            final int[] pages = new Gson().fromJson(reader, int[].class);
            return !ArrayUtils.isEmpty(pages) ?
                    new PageArray(pages) :
                    null;
        }
    }
}
