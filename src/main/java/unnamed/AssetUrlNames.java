/*
 * Turns download URLs and asset names into the short names used for local files and profiler
 * labels. fromUrl sorts a URL by host and path into one of three results: a fixed label, the
 * unchanged URL, or a file name. File names go through normalizeFileName, which drops the extra
 * numeric fields from encrypted piece and image names. toLocalFileName works from parsed piece or
 * resource names instead of URLs. Every method is static, and the only shared state is the two
 * precompiled patterns.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AssetUrlNames {

  /**
   * The whole name must match, and only the third and fourth numbers are kept; e.g.
   * piece_1_2_30_40.json.enc gives piece_30_40.json.
   */
  private static final Pattern pieceNamePattern = Pattern.compile("piece_\\d+_\\d+_(\\d+)_(\\d+)\\.json\\.enc");
  /**
   * Only the first number and the extension survive normalization; the four middle numbers are
   * dropped, so img_5_1_2_3_4.png gives img_5.png.
   */
  private static final Pattern imageNamePattern = Pattern.compile("img_(\\d+)_\\d+_\\d+_\\d+_\\d+\\.(jpg|jpeg|png|gif)");

  /**
   * Tries the piece form first, then the resource form. A name that neither parser accepts throws
   * IllegalArgumentException carrying the name. Resource paths pass through unchanged, except the
   * one font name that is mapped to font.json.
   */
  public static String toLocalFileName(String name) {
    BookPieceUri pieceName = BookPieceUri.parse(name);
    if (pieceName != null) {
      return String.format("piece_%s_%s.json", pieceName.pageStart, pieceName.pageEnd);
    } else {
      BookResourceUri fontName = BookResourceUri.parse(name);
      if (fontName == null) {
        throw new IllegalArgumentException(name);
      } else {
        return StringUtils2.equals(fontName.path, "font.krew.json") ? "font.json" : fontName.path;
      }
    }
  }

  public static String fromUrl(String url) {
    Uri uri = Uri.parse(url);
    // Returns "manifest" only when the host is one of the two listed hosts and the path has the
    // manifest prefix; any other URL falls into this branch.
    if (!StringUtils2.equals("api.vendor.example", uri.getHost()) && !StringUtils2.equals("api-preprod.vendor.example", uri.getHost()) || !StringUtils2.startsWith(uri.getPath(), "/delivery/manifest/kindle.karamel/")) {
      if (StringUtils2.equals("cde.vendor.example", uri.getHost())) {
        String assetUri = uri.getQueryParameter("assetURI");
        // The prefix contains non-slash characters, so the split below always yields at least one
        // part and the last-element access stays in range.
        if (StringUtils2.startsWith(assetUri, "loc://com.amazon.legacy.s3:")) {
          System.out.println(assetUri);
          // Split the asset URI on '/' and keep the last non-empty part
          String[] parts;
          if (assetUri == null) {
            parts = null;
          } else {
            int length = assetUri.length();
            if (length == 0) {
              parts = new String[0];
            } else {
              List<String> list = new ArrayList<>();
              int index = 0;
              boolean inPart = false;
              int start = 0;
              // Runs of slashes and a trailing slash produce no empty parts; for "x//y/z.png/" the
              // parts are x, y and z.png, and z.png is what gets normalized.
              while (index < length) {
                if (assetUri.charAt(index) == '/') {
                  if (inPart) {
                    list.add(assetUri.substring(start, index));
                    inPart = false;
                  }
                  start = index + 1;
                  index = start;
                  continue;
                }
                index++;
                inPart = true;
              }
              if (inPart) {
                list.add(assetUri.substring(start, index));
              }
              parts = list.toArray(new String[list.size()]);
            }
          }
          return normalizeFileName(parts[parts.length - 1]);
        }

        if (StringUtils2.startsWith(assetUri, "loc://voucher.eu/")) {
          return "voucher";
        }
      }

      String fileName;
      // The suffix test is case-sensitive. A null host, a host shorter than the suffix, or one not
      // ending with it returns the URL itself, so callers can get a full URL back rather than a
      // file name.
      if (uri.getHost() != null && ".amazonaws.com".length() <= uri.getHost().length() ? !uri.getHost().regionMatches(false, uri.getHost().length() - ".amazonaws.com".length(), ".amazonaws.com", 0, ".amazonaws.com".length()) : true) {
        return url;
      } else {
        fileName = uri.getLastPathSegment();
        return normalizeFileName(fileName);
      }
    } else {
      return "manifest";
    }
  }

  /**
   * Names matching neither pattern come back unchanged, except the compressed font name, which is
   * renamed to font.json.
   */
  private static String normalizeFileName(String fileName) {
    Matcher pieceMatcher = pieceNamePattern.matcher(fileName);
    String format;
    Object[] args;
    if (pieceMatcher.matches()) {
      // Integer.valueOf drops leading zeros, so 007 becomes 7; digits beyond int range throw
      // NumberFormatException to the caller.
      int bookId = Integer.valueOf(pieceMatcher.group(1));
      int pieceNumber = Integer.valueOf(pieceMatcher.group(2));
      format = "piece_%s_%s.json";
      args = new Object[]{bookId, pieceNumber};
      return String.format(format, args);
    } else {
      Matcher imageMatcher = imageNamePattern.matcher(fileName);
      if (imageMatcher.matches()) {
        int imageId = Integer.valueOf(imageMatcher.group(1));
        String extension = imageMatcher.group(2);
        format = "img_%s.%s";
        args = new Object[]{imageId, extension};
        return String.format(format, args);
      } else {
        if (StringUtils2.equals(fileName, "font.krew.xz")) {
          fileName = "font.json";
        }

        return fileName;
      }
    }
  }
}
