/*
 * Builds and parses the bookresource: text that names one resource path inside a book build.
 * format takes the asin, sample flag, content GUID and version from a Book and the path from a
 * BookResource. parse splits a string with PATTERN and returns null when the string is null or
 * does not match.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BookResourceUri {
    private static final Pattern PATTERN = Pattern.compile(
            "bookresource:([0-9]{9}[0-9X]|[A-Z][A-Z0-9]{9}):(FULL|SAMPLE):([0-9a-f]+):([0-9\\.]+):(.+)"
    );
    String asin;
    boolean sample;
    String contentGuid;
    String yjrVersion;
    String path;

    private BookResourceUri(Book instance, BookResource resource) {
        this(instance.getAsin(), instance.isSample(), instance.key.contentGuid, instance.key.yjrVersion, resource.path);
    }

    public BookResourceUri(String asin, boolean sample, String contentGuid, String yjrVersion, String path) {
        this.asin = asin;
        this.sample = sample;
        this.contentGuid = contentGuid;
        this.yjrVersion = yjrVersion;
        this.path = path;
    }

    public static BookResourceUri parse(String string) {
        if (string == null) {
            return null;
        }
        Matcher matcher = PATTERN.matcher(string);
        if (!matcher.matches()) {
            return null;
        }
        try {
            String asin = matcher.group(1);
            boolean sample = StringUtils2.areEqual(matcher.group(2), "SAMPLE");
            String contentGuid = matcher.group(3);
            String yjrVersion = matcher.group(4);
            String path = matcher.group(5);

            return new BookResourceUri(asin, sample, contentGuid, yjrVersion, path);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public final String toUriString() {
        return "bookresource:" + asin + ":" + (sample ? "SAMPLE" : "FULL")
                + ":" + contentGuid + ":" + yjrVersion + ":" + path;
    }

    public static String format(Book instance, BookResource resource) {
        return new BookResourceUri(instance, resource).toUriString();
    }
}
