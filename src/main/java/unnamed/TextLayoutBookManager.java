/*
 * Downloads and unpacks per-book text layout archives. download builds a preview-service URL from
 * the book id, the display size and the average dpi, and hands it with a per-book local file to
 * TextPreviewManager. decompressBook unpacks the archive in readInBackground, and onResult reports
 * success or failure to the caller's callback. decompressBook sorts the layout pieces and derives
 * page and position bounds from the first and last of them. LayoutLanguage maps language codes to
 * welcome and in-book keys and falls back to English.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class TextLayoutBookManager {
  private static TextLayoutBookManager sInstance;
  public Context context;
  private TextPreviewManager downloader;



  /**
   * Lazily creates one shared instance; once it exists, the arguments of later calls are ignored.
   */
  public static TextLayoutBookManager getInstance(DisplayMetrics displayMetrics, Context context) {
    if (sInstance == null) {
      synchronized (TextLayoutBookManager.class) {
        if (sInstance == null) {
          sInstance = new TextLayoutBookManager(displayMetrics, context);
        }
      }
    }
    return sInstance;
  }


  private TextLayoutBookManager(DisplayMetrics metrics, Context conext) {
    this.context = conext;
    // The preview manager keeps the context and metrics that download reads back.
    this.downloader = TextPreviewManager.getInstance(metrics, this.context);
  }

  /**
   * Runs on the background thread via readInBackground. Returns null on any IOException or when
   * the archive holds no layout pieces, and the caller reports that as onFailure.
   */
  private static TextLayoutBook decompressBook(Object input) {
    TextLayoutBook ret = new TextLayoutBook();
    // Both streams close through try-with-resources, even when an entry fails to parse.
    try (SafeInputStream in = new SafeInputStream(new FileInputStream((File) input))) {
      try (ArchiveInputStream ais = new ArchiveInputStream(in)) {
        for (ArchiveEntry entry; ((entry = ais.getNextEntry()) != null);) {
          if (entry.isDirectory()) {
            continue;
          }
          String name = entry.name.toString();
          // The size is recorded only for font resources.
          int size = (int) entry.size;

          try {
            // Each entry's whole content is read as UTF-8 text and stored in a map keyed by the
            // entry name.
            String content = StreamUtils.readString(ais, StandardCharsets.UTF_8);
            Matcher matcher = TextLayoutBook.pattern.matcher(name);

            // Entries matching the layout pattern are pieces; other .krew.json entries are font resources.
            if (matcher.matches()) {
              Piece piece = TextLayoutBook.parseFileName(name, matcher);
              // parseFileName may return null, and then the entry is dropped.
              if (piece != null) {
                ret.fileKeys.put(name, content);
                ret.store.pieces.add(piece);
              }
            } else {
              Resource resource = null;
              // Entries that are neither layout pieces nor .krew.json files are skipped.
              if (name.endsWith(".krew.json")) {
                resource = new Resource();
                resource.url = name;
                resource.type = BookResource.ResourceType.FONT;
                resource.size = size;
              }
              if (resource != null) {
                ret.fileNames.put(name, content);
                String key = resource.url;
                ret.store.resources.put(key, resource);
              }
            }
          } catch (JsonSyntaxException | JsonIOException e) {
            Log.e("TextLayoutBookDownloader", "Failed to extract JSON from file: " + name);
          }
        }
      }

      // The overall bounds run from the first to the last sorted piece.
      List<Piece> pieces = ret.store.pieces;
      // The bounds below depend on this order. If the archive held no pieces, null is returned
      // so that the caller reports onFailure.
      Collections.sort(pieces, new TextLayoutBook.LayoutOrderComparator(ret));
      if (pieces.isEmpty()) {
        Log.e("TextLayoutBookDownloader", "No layout pieces found in text layout book");
        return null;
      }
      Piece firstPiece = pieces.get(0);
      int pageOffset = firstPiece.pageRange[0];
      int posOffset = firstPiece.positionRange[0];
      Piece lastPiece = pieces.get(pieces.size() - 1);
      int pageCount = lastPiece.pageRange[1];
      int posCount = lastPiece.positionRange[1];
      // Example: sorted pieces covering pages [0,40] and [40,95] give pageRange {0,95}.
      ret.store.pageRange = new int[]{pageOffset, pageCount};
      ret.store.positionRange = new int[]{posOffset, posCount};
      ret.store.manifestComplete = true;
      return ret;
    } catch (IOException e) {
      Log.e("TextLayoutBookDownloader", "Failed to decompress text layout book: " + e.toString());
      return null;
    }
  }

  public enum LayoutLanguage {
    EN("en"),
    DE("de"),
    ES("es"),
    FR("fr"),
    GU("gu"),
    HI("hi"),
    IT("it"),
    ML("ml"),
    MR("mr"),
    PT("pt"),
    TA("ta");


    private String languageCode;

    LayoutLanguage(String languageCode) {
      this.languageCode = languageCode;
    }

    /**
     * Looks up the constant whose name equals the sanitized code. An empty code, or one that
     * matches no constant, gives EN.
     */
    public static LayoutLanguage fromCode(String languageCode) {
      if (!StringUtils2.isEmpty(languageCode)) {
        try {
          return LayoutLanguage.valueOf(StringUtils2.sanitize(languageCode));
        } catch (IllegalArgumentException e) {
          Log.i("TextLayoutBookDownloader", String.format("Invalid language '%s'. Falling back to English", languageCode));
        }
      } else {
        Log.i("TextLayoutBookDownloader", "Language was empty/null. Falling back to English");
      }
      return LayoutLanguage.EN;
    }

    public final String getWelcomeKey() {
      LayoutLanguage langCode = this;
      // Example: DE yields "de_welcome"; an empty code would use EN's code instead.
      while (StringUtils2.isEmpty(langCode.languageCode)) {
        langCode = LayoutLanguage.EN;
      }
      return langCode.languageCode + "_welcome";
    }

    public final String getInBookKey() {
      LayoutLanguage langCode = this;
      // Same fallback as getWelcomeKey; for example, TA gives "ta_inbook".
      while (StringUtils2.isEmpty(langCode.languageCode)) {
        langCode = LayoutLanguage.EN;
      }
      return langCode.languageCode + "_inbook";
    }

    /**
     * Returns the lowercase code, not the constant name.
     */
    @Override
    public final String toString() {
      return this.languageCode;
    }
  }

  /**
   * onResult calls onFailure when unpacking returned null and onSuccess otherwise; with a null
   * callback the result is dropped.
   */
  public interface TextLayoutBookCallback {

    void onFailure();

    void onSuccess(TextLayoutBook textLayoutBook);
  }

  public final void download(final String bookId, boolean useCache, final TextLayoutBookCallback callback) {
    TextLayoutBookManager outer = this;
    TextPreviewManager textPreviewManager = outer.downloader;
    FileDownloader.FileLoadCallback innercallback = new FileDownloader.FileLoadCallback() {
      @Override
      public final Object readInBackground(File downloadedFile) {
        // Unpacking happens in this step, so onResult only has to check for null.
        return TextLayoutBookManager.decompressBook(downloadedFile);
      }

      @Override
      public final void onResult(Object output) {
        if (callback == null) {
          return;
        }
        if (output == null) {
          callback.onFailure();
        } else {
          callback.onSuccess((TextLayoutBook) output);
        }
      }
    };
    // The local file is resolved from the app files directory, the text_layout_books folder and
    // the book id.
    File bookLayoutFile = AppUtils.resolveFile(textPreviewManager.context.getFilesDir(), "text_layout_books", bookId);

    RegionConfig region = RegionConfig.fromDevice(textPreviewManager.context);
    Uri baseUri = region.serviceUriBuilder("/kindlelite/textSizePreview").build();
    // The endpoint comes from the region config, and the page size is the display's pixel height
    // and width.
    Uri.Builder builder = Uri.parse(baseUri.toString()).buildUpon().appendQueryParameter("book", bookId).appendQueryParameter("pageHeight", String.valueOf(textPreviewManager.metrics.heightPixels)).appendQueryParameter("pageWidth", String.valueOf(textPreviewManager.metrics.widthPixels));
    // dpi is the rounded mean of the x and y dpi; for example, 420 and 422 give 421.
    String url = builder.appendQueryParameter("dpi", String.valueOf(Math.round((textPreviewManager.metrics.xdpi + textPreviewManager.metrics.ydpi) / 2.0f)))
                    .toString();
    // The log tag passed to load is "BOOK:" followed by the book id.
    StringBuilder logSb = new StringBuilder();
    logSb.append("BOOK:");
    logSb.append(bookId);
    textPreviewManager.load(bookLayoutFile, url, useCache, logSb.toString(), innercallback);
  }


}
