/*
 * Static lookups over a book's piece ranges, its downloaded resources and its manifest entries.
 * Piece lists are searched either for an exact bound match or for any overlap with a resource's
 * page and position bounds. Resource lists are filtered by type, by path, or by a row range parsed
 * from text and glyph file names. filterMatchingItems caches that parsed range on each
 * FragmentResource, so allCompleted and later calls reuse it. Image file names are parsed into
 * five integer fields for id lookups.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CachedAssetLookup {

  /**
   * Group 1 (text or glyphs) is not used; groups 2 to 4 become the index, start and end of the
   * range.
   */
  private static final Pattern textGlyphsPattern = Pattern.compile("(text|glyphs)_(\\d+)_(\\d+)_(\\d+)\\.json");
  /**
   * No extension is allowed: the whole normalized name must be img_ followed by five
   * underscore-separated numbers.
   */
  private static final Pattern imagePattern = Pattern.compile("img_(\\d+)_(\\d+)_(\\d+)_(\\d+)_(\\d+)");

  /**
   * Returns the first piece, in list order, whose two page bounds and two position bounds all
   * equal the arguments. Returns null when the list is empty or nothing matches exactly.
   */
  public static PageRange findAtPosition(List<PageRange> pieces, int left, int right, int top, int bottom) {
    if (!CollectionUtils.isEmpty(pieces)) {
      Iterator iterator = pieces.iterator();

      while(iterator.hasNext()) {
        PageRange piece = (PageRange)iterator.next();
        boolean sameColumns = piece.pageStart == left && piece.pageEnd == right;
        boolean sameRows = piece.positionStart == top && piece.positionEnd == bottom;
        if (sameColumns && sameRows) {
          return piece;
        }
      }
    }

    return null;
  }

  /**
   * The resource's metadata must not be null. Its four bounds are matched exactly, unlike
   * containsViewport, which accepts overlap.
   */
  public static PageRange findForViewport(List<PageRange> pieces, KaramelPieceResource resource) {
    return findAtPosition(pieces, resource.metadata.pageStart, resource.metadata.pageEnd, resource.metadata.positionStart, resource.metadata.positionEnd);
  }

  /**
   * The first asset whose path equals the name wins, so a duplicate path hides later entries.
   */
  public static BookResource findByKey(List<BookResource> assets, String name) {
    if (!CollectionUtils.isEmpty(assets)) {
      Iterator iterator = assets.iterator();

      while(iterator.hasNext()) {
        BookResource asset = (BookResource)iterator.next();
        if (StringUtils2.equals(asset.path, name)) {
          return asset;
        }
      }
    }

    return null;
  }

  /**
   * The name is normalized before matching; for "img_9_1_2_3_4" the key is id 9, followed by the
   * next four numbers in order. A mismatch or a number too large for int gives null rather than an
   * exception.
   */
  public static ImageKey parseImageName(String fileName) {
    String normalized = StringNormalizer.normalize(fileName);
    Matcher matcher = imagePattern.matcher(normalized);
    if (!matcher.matches()) {
      return null;
    } else {
      try {
        int id = Integer.parseInt(matcher.group(1));
        int x = Integer.parseInt(matcher.group(2));
        int y = Integer.parseInt(matcher.group(3));
        int width = Integer.parseInt(matcher.group(4));
        int height = Integer.parseInt(matcher.group(5));
        return new ImageKey(id, x, y, width, height);
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }

  /**
   * Returns the first entry with the type, in the map's iteration order. Null content, a null
   * manifest, empty resources or no match all give null.
   */
  public static Resource findEntryByType(BookContent content, BookResource.ResourceType type) {
    if (content != null && content.manifest != null) {
      Map resources = content.manifest.resources;
      if (!CollectionUtils.isEmpty(resources)) {
        Iterator iterator = resources.entrySet().iterator();

        while(iterator.hasNext()) {
          Map.Entry entry = (Map.Entry)iterator.next();
          if (((Resource)entry.getValue()).type == type) {
            return (Resource)entry.getValue();
          }
        }
      }
    }

    return null;
  }

  /**
   * Always returns a new list, empty when nothing matches, that keeps the input order.
   */
  public static List<BookResource> filterByType(List<BookResource> assets, BookResource.ResourceType type) {
    ArrayList result = new ArrayList();
    if (!CollectionUtils.isEmpty(assets)) {
      Iterator iterator = assets.iterator();

      while(iterator.hasNext()) {
        BookResource asset = (BookResource)iterator.next();
        if (asset.type == type) {
          result.add(asset);
        }
      }
    }

    return result;
  }

  /**
   * Keeps only FragmentResource entries whose parsed range overlaps the piece's rows; piece and assets
   * must not be null.
   */
  public static List<BookResource> filterMatchingItems(PageRange piece, List<BookResource> assets) {
    ArrayList result = new ArrayList();
    int top = piece.positionStart;
    int bottom = piece.positionEnd;
    Iterator iterator = assets.iterator();

    while(true) {
      while(true) {
        BookResource asset;
        do {
          if (!iterator.hasNext()) {
            return result;
          }

          asset = (BookResource)iterator.next();
        } while(!(asset instanceof FragmentResource));

        // Only fragment resources get here; the do-while above skips every other kind.
        FragmentResource bookResource = (FragmentResource)asset;
        // The range is parsed from the name once and cached on the resource
        if (!bookResource.hidden) {
          // The hidden flag serves as the parsed marker. A name that does not match still stores a
          // null range and is never parsed again, and such a resource never matches.
          bookResource.range = parseGlyphsName(bookResource.path);
          bookResource.hidden = true;
        }

        boolean hasRange = bookResource.range != null;
        boolean matches = false;
        // Overlap is decided by PositionRange.overlaps against the piece's position bounds, not
        // its page bounds.
        if (hasRange && bookResource.range.overlaps(top, bottom)) {
          matches = true;
        }

        if (matches) {
          result.add(asset);
        }
      }
    }
  }

  /**
   * Delegates to BookResource.isImage on the entry's type; resource must not be null.
   */
  public static boolean hasValidType(Resource resource) {
    return BookResource.isImage(resource.type);
  }

  /**
   * Same scan as filterByType but stops at the first match; returns null when none matches.
   */
  public static BookResource findFirstByType(List<BookResource> assets, BookResource.ResourceType type) {
    if (!CollectionUtils.isEmpty(assets)) {
      Iterator iterator = assets.iterator();

      while(iterator.hasNext()) {
        BookResource asset = (BookResource)iterator.next();
        if (asset.type == type) {
          return asset;
        }
      }
    }

    return null;
  }

  /**
   * Runs two independent scans. It is true if any piece's page range overlaps the resource's;
   * otherwise it is true if any piece's position range overlaps. The two overlaps need not come
   * from the same piece. Bounds are inclusive: pages 1 to 3 against 3 to 5 overlap because 1 <= 5
   * and 3 <= 3.
   */
  public static boolean containsViewport(List<PageRange> pieces, KaramelPieceResource resource) {
    int left = resource.metadata.pageStart;
    int right = resource.metadata.pageEnd;
    boolean overlapsVertically = false;
    boolean overlapsHorizontally = false;
    if (!CollectionUtils.isEmpty(pieces)) {
      Iterator iterator = pieces.iterator();

      while(iterator.hasNext()) {
        PageRange piece = (PageRange)iterator.next();
        boolean startsBeforeEnd = piece.pageStart <= right;
        boolean endsAfterStart = left <= piece.pageEnd;
        if (startsBeforeEnd && endsAfterStart) {
          overlapsHorizontally = true;
          break;
        }
      }
    }

    if (!overlapsHorizontally) {
      int top = resource.metadata.positionStart;
      int bottom = resource.metadata.positionEnd;
      if (!CollectionUtils.isEmpty(pieces)) {
        Iterator iterator = pieces.iterator();

        while(iterator.hasNext()) {
          PageRange piece = (PageRange)iterator.next();
          boolean startsBeforeEnd = piece.positionStart <= bottom;
          boolean endsAfterStart = top <= piece.positionEnd;
          if (startsBeforeEnd && endsAfterStart) {
            overlapsVertically = true;
            break;
          }
        }
      }

      return overlapsVertically;
    } else {
      return true;
    }
  }

  /**
   * Null when the name does not parse; otherwise only the first number, e.g. img_9_1_2_3_4 gives
   * 9.
   */
  public static Integer parseImageId(String fileName) {
    ImageKey key = parseImageName(fileName);
    return key != null ? key.id : null;
  }

  /**
   * Collects every manifest entry of the type in the map's value order; null content or a null
   * manifest yields an empty list.
   */
  public static List<Resource> listEntriesByType(BookContent content, BookResource.ResourceType type) {
    ArrayList result = new ArrayList();
    if (content != null && content.manifest != null) {
      Iterator iterator = content.manifest.resources.values().iterator();

      while(iterator.hasNext()) {
        Resource resource = (Resource)iterator.next();
        if (resource.type == type) {
          result.add(resource);
        }
      }
    }

    return result;
  }

  /**
   * True when every fragment overlapping the piece reports isDownloaded, including when none
   * overlap. Piece and assets must not be null, because filterMatchingItems dereferences them. It
   * also caches parsed ranges on the fragments as a side effect.
   */
  public static boolean allCompleted(PageRange piece, List<BookResource> assets) {
    Iterator iterator = filterMatchingItems(piece, assets).iterator();

    BookResource asset;
    do {
      if (!iterator.hasNext()) {
        return true;
      }

      asset = (BookResource)iterator.next();
    } while(asset.isDownloaded());

    return false;
  }

  /**
   * E.g. "text_3_10_20.json" gives PositionRange(3, 10, 20). A name with another prefix, without
   * the .json suffix, or with numbers too large for int gives null.
   */
  public static PositionRange parseGlyphsName(String fileName) {
    Matcher matcher = textGlyphsPattern.matcher(fileName);
    if (!matcher.matches()) {
      return null;
    } else {
      try {
        int index = Integer.parseInt(matcher.group(2));
        int start = Integer.parseInt(matcher.group(3));
        int end = Integer.parseInt(matcher.group(4));
        return new PositionRange(index, start, end);
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }
}
