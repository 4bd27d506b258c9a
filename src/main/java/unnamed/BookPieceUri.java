/*
 * Builds and parses the bookpiece: text that names a page and position range of a book under one
 * layout. format builds a piece from a Book, a ContentResult's layout key and a PageRange, and
 * toUriString joins the fields with colons, 'x', '_' and '-'. parse works the other way with
 * PATTERN. It returns null instead of throwing when the input is null, does not match, or has
 * numbers out of range.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BookPieceUri {
    /**
     * There are seventeen groups: a ten-character id, then FULL or SAMPLE, a lowercase hex group,
     * a version of digits and dots, width x height, two decimals, an integer, four decimals joined
     * by underscores, and two dash-joined integer ranges. The id is nine digits followed by a
     * digit or X, or an uppercase letter followed by nine uppercase letters or digits. Decimals
     * must be plain, such as 1.5, .5 or 2, so signs and exponents fail to match.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "bookpiece:([0-9]{9}[0-9X]|[A-Z][A-Z0-9]{9}):(FULL|SAMPLE):([0-9a-f]+):([0-9\\.]+):(\\d+)x(\\d+):([0-9]*\\.[0-9]+|[0-9]+):([0-9]*\\.[0-9]+|[0-9]+):(\\d+):([0-9]*\\.[0-9]+|[0-9]+)_([0-9]*\\.[0-9]+|[0-9]+)_([0-9]*\\.[0-9]+|[0-9]+)_([0-9]*\\.[0-9]+|[0-9]+):(\\d+)-(\\d+):(\\d+)-(\\d+)"
    );

    String asin;
    boolean sample;
    String contentGuid;
    String yjrVersion;
    LayoutParams key;
    int pageStart;
    int pageEnd;
    int positionStart;
    int positionEnd;

    private BookPieceUri(Book bookInstance, ContentResult content, PageRange range) {
        this(bookInstance.getAsin(), bookInstance.isSample(), bookInstance.key.contentGuid,
                bookInstance.key.yjrVersion, content.key, range.pageStart, range.pageEnd,
                range.positionStart, range.positionEnd);
    }

    public BookPieceUri(String asin, boolean sample, String contentGuid, String yjrVersion,
                          LayoutParams key, int pageStart, int pageEnd, int positionStart,
                          int positionEnd) {
        this.asin = asin;
        this.sample = sample;
        this.contentGuid = contentGuid;
        this.yjrVersion = yjrVersion;
        this.key = key;
        this.pageStart = pageStart;
        this.pageEnd = pageEnd;
        this.positionStart = positionStart;
        this.positionEnd = positionEnd;
    }

    public static BookPieceUri parse(String string) {
        if (string == null) {
            return null;
        }
        Matcher matcher = PATTERN.matcher(string);
        // matches() requires the whole string to fit, so any trailing text after the position
        // range rejects it.
        if (!matcher.matches()) {
            return null;
        }
        try {
            String asin = matcher.group(1);
            // Only the exact text SAMPLE sets sample; the pattern allows FULL as the one other
            // value.
            boolean sample = StringUtils2.areEqual(
                    matcher.group(2),
                    "SAMPLE"
            );
            String contentGuid = matcher.group(3);
            String yjrVersion = matcher.group(4);

            int windowWidth = Integer.parseInt(matcher.group(5));
            int windowHeight = Integer.parseInt(matcher.group(6));
            float fontScale = Float.parseFloat(matcher.group(7));
            float spacing = Float.parseFloat(matcher.group(8));
            int densityDPI = Integer.parseInt(matcher.group(9));
            float verticalPaddingTop = Float.parseFloat(matcher.group(10));
            float verticalPaddingBottom = Float.parseFloat(matcher.group(11));
            float horizontalPaddingLeft = Float.parseFloat(matcher.group(12));
            float horizontalPaddingRight = Float.parseFloat(matcher.group(13));

            int pageStart = Integer.parseInt(matcher.group(14));
            int pageEnd = Integer.parseInt(matcher.group(15));
            int positionStart = Integer.parseInt(matcher.group(16));
            int positionEnd = Integer.parseInt(matcher.group(17));

            // The parsed values are passed in a different order from the text: density comes
            // before font scale, and the paddings go right, bottom, top, left.
            LayoutParams key = new LayoutParams(windowWidth, windowHeight,
                    densityDPI, fontScale, spacing, horizontalPaddingRight,
                    verticalPaddingBottom, verticalPaddingTop, horizontalPaddingLeft
            );

            return new BookPieceUri(asin, sample, contentGuid,
                    yjrVersion, key, pageStart, pageEnd, positionStart,
                    positionEnd
            );
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public final String toUriString() {
        return "bookpiece:" + asin + ":" + (sample ? "SAMPLE" : "FULL")
                + ":" + contentGuid + ":" + yjrVersion
                + ":" + key.pageWidth + "x" + key.pageHeight + ":" + key.fontSize
                + ":" + key.lineHeight + ":" + key.dpi
                + ":" + key.marginTop + "_" + key.marginRight + "_" + key.marginBottom + "_" + key.marginLeft
                + ":" + pageStart + "-" + pageEnd
                + ":" + positionStart + "-" + positionEnd;
    }

    public static String format(Book bookInstance, ContentResult content, PageRange range) {
        return new BookPieceUri(bookInstance, content, range).toUriString();
    }
}
