/*
 * Parses a library sync response held as XML text and applies it to the local library database
 * while reading. parseSyncResponse walks the root response element, keeping sync_time and has_more
 * and handing each add_update_list or removal_list to parseRecords, which validates every
 * meta_data record and then merges it through applyRecord or cancels its download and deletes it.
 * Changes are written during parsing, so records applied before a parse error stay applied even
 * though the result is then null.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.amazon.klite.library.LibrarySyncService;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SyncMetadataParser {
   /**
    * Expects to sit on the list's start tag (event 2, START_TAG) and reads children until its end
    * tag (event 3, END_TAG); returns how many records passed validation and were applied, not how
    * many appeared.
    */
   private static int parseRecords(Context context, XmlPullParser xmlPullParser, String str, LibraryDatabase libraryDatabase, LibrarySyncService.StopCondition stopCondition) throws XmlPullParserException, IOException {
      xmlPullParser.require(2, (String)null, str);
      int length = 0;

      while(xmlPullParser.next() != 3) {
         if (xmlPullParser.getEventType() != 2) {
            continue;
         }

         // Polled before each child element, so a stop leaves the list early and returns the count
         // so far.
         if (stopCondition.isStopRequested()) {
            break;
         }

         if (xmlPullParser.getName().equals("meta_data")) {
            xmlPullParser.require(2, (String)null, "meta_data");
            ArrayList<String> authors = new ArrayList<>();
            Date purchaseDate = null;
            String type = "";
            String asin = "";
            String title = "";
            String language = "";
            SyncMetadataParser.SyncRecord record;

            // Reads the record's children until meta_data's end tag; checks run only when an
            // element appears, so a record lacking cde_contenttype, ASIN or title keeps the
            // empty-string defaults and is still built.
            while(true) {
               if (xmlPullParser.next() == 3) {
                  // isSample comes from comparing the type with "EBSP", one of the two types
                  // accepted below.
                  Boolean isSample = StringUtils2.areEqual("EBSP", type);
                  record = new SyncMetadataParser.SyncRecord(type, asin, title, authors, language, purchaseDate, isSample);
                  break;
               }

               if (xmlPullParser.getEventType() != 2) {
                  continue;
               }

               boolean skipRecord = false;
               switch(xmlPullParser.getName()) {
               case "cde_contenttype":
                  type = AppUtils.readText(xmlPullParser, "cde_contenttype");
                  // Only EBOK and EBSP pass; any other type rejects the whole record.
                  if (!StringUtils2.areEqual(type, "EBOK") && !StringUtils2.areEqual(type, "EBSP")) {
                     Log.w("SyncMetadataParser", "Unexpected type: " + type + ". Skipping.");
                     skipRecord = true;
                  }
                  break;
               case "ASIN":
                  asin = AppUtils.readText(xmlPullParser, "ASIN");
                  if (StringUtils2.isEmpty((CharSequence)asin)) {
                     Log.w("SyncMetadataParser", "Record has no ASIN. Skipping.");
                     skipRecord = true;
                  } else if (!AppUtils.isAsin(asin)) {
                     Log.w("SyncMetadataParser", "ASIN contains illegal characters. Skipping.");
                     skipRecord = true;
                  }
                  break;
               case "title":
                  title = AppUtils.readText(xmlPullParser, "title");
                  if (StringUtils2.isEmpty((CharSequence)title)) {
                     Log.w("SyncMetadataParser", "Record has no title. Skipping.");
                     skipRecord = true;
                  }
                  break;
               // Missing authors, language or purchase date only log a warning; the record is
               // still kept.
               case "authors":
                  authors = parseAuthors(xmlPullParser);
                  if (authors.isEmpty()) {
                     Log.w("SyncMetadataParser", "Record has no author(s)");
                  }
                  break;
               case "content_language":
                  language = AppUtils.readText(xmlPullParser, "content_language");
                  if (StringUtils2.isEmpty((CharSequence)language)) {
                     Log.w("SyncMetadataParser", "Record has no language");
                  }
                  break;
               case "purchase_date":
                  // A malformed date throws from parsePurchaseDate and aborts the whole response,
                  // not just this record.
                  purchaseDate = parsePurchaseDate(xmlPullParser);
                  if (purchaseDate == null) {
                     Log.w("SyncMetadataParser", "Record has no purchase date");
                  }
                  break;
               default:
                  // Unknown child elements are skipped whole, so the loop stays at the same depth.
                  AppUtils.skipElement(xmlPullParser);
                  break;
               }

               // Once a record is rejected, this loop skips its remaining child elements up to
               // meta_data's end tag, so the outer loop resumes at the next record; the null
               // record is not counted.
               if (skipRecord) {
                  record = null;

                  // Consume the rest of the skipped meta_data element
                  while(xmlPullParser.next() != 3) {
                     if (xmlPullParser.getEventType() == 2) {
                        AppUtils.skipElement(xmlPullParser);
                     }
                  }
                  break;
               }
            }

            if (record != null) {
               // The list name picks the action: added or updated records are merged by
               // applyRecord, removed ones have their download cancelled before the database row
               // is deleted.
               if (StringUtils2.areEqual(str, "add_update_list")) {
                  applyRecord(context, libraryDatabase, true, record.asin, record.isSample, record.title, record.language, record.authors, record.type, record.purchaseDate);
               } else if (StringUtils2.areEqual(str, "removal_list")) {
                  FullBookDownloadManager.getInstance(context).cancelBook(new BookTarget(record.asin, record.isSample));
                  libraryDatabase.deleteBook(record.asin, record.isSample);
               }

               ++length;
            }

            continue;
         }

         AppUtils.skipElement(xmlPullParser);
      }

      return length;
   }

   /**
    * Returns null on any XML or I/O error, including a bad purchase date or an unexpected tag
    * inside authors; otherwise the flags report whether any record was added or removed, for
    * example 3 adds and 0 removals give true and false.
    */
   public static SyncResult parseSyncResponse(Context context, String response, LibrarySyncService.StopCondition stopCondition) {
      Boolean hasMore = false;
      String syncTime;
      int addedCount;
      int removedCount;

      try {
         LibraryDatabase libraryDatabase = LibraryDatabase.getInstance(context);
         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         factory.setNamespaceAware(true);
         XmlPullParser xmlPullParser = factory.newPullParser();
         xmlPullParser.setInput(new StringReader(response));
         // nextTag skips whitespace and moves to the root start tag; require throws unless that
         // tag is named response.
         xmlPullParser.nextTag();
         xmlPullParser.require(2, (String)null, "response");
         syncTime = "";
         addedCount = 0;
         removedCount = 0;

         while(xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() != 2) {
               continue;
            }

            switch(xmlPullParser.getName()) {
            case "sync_time":
               syncTime = AppUtils.readText(xmlPullParser, "sync_time");
               break;
            case "has_more":
               // Boolean.valueOf yields true only for "true" in any letter case; a missing element
               // leaves false.
               hasMore = Boolean.valueOf(AppUtils.readText(xmlPullParser, "has_more"));
               break;
            case "add_update_list":
               addedCount = parseRecords(context, xmlPullParser, "add_update_list", libraryDatabase, stopCondition);
               break;
            case "removal_list":
               removedCount = parseRecords(context, xmlPullParser, "removal_list", libraryDatabase, stopCondition);
               break;
            default:
               AppUtils.skipElement(xmlPullParser);
               break;
            }
         }
      } catch (XmlPullParserException | IOException e) {
         Log.e("SyncMetadataParser", "Error while parsing SyncMetaData response ", e);
         return null;
      }

      Log.i("SyncMetadataParser", String.format("Sync Metadata books added/updated: %d, books removed: %d", Integer.valueOf(addedCount), Integer.valueOf(removedCount)));
      return new SyncResult(addedCount > 0, removedCount > 0, syncTime, hasMore);
   }

   private static Date parsePurchaseDate(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
      String text = AppUtils.readText(xmlPullParser, "purchase_date");
      if (StringUtils2.isEmpty((CharSequence)text)) {
         return null;
      } else {
         // Expects a numeric zone offset such as "+0000"; Locale.ROOT keeps parsing independent of
         // the device locale, and a fresh instance per call means no SimpleDateFormat is shared
         // between threads.
         DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);

         try {
            return format.parse(text);
         } catch (ParseException e) {
            // ParseException is rethrown as an XML error so the single catch in parseSyncResponse
            // handles it.
            throw new XmlPullParserException(e.getMessage());
         }
      }
   }

   /**
    * Synchronized on the class. Both stored versions are read before saving, so the branches below
    * see the library as it was before this record.
    */
   public static synchronized void applyRecord(Context context, LibraryDatabase libraryDatabase, boolean addedOrUpdated, String asin, boolean isSample, String title, String language, List<String> authors, String type, Date purchaseDate) {
      BookState fullBook = libraryDatabase.getBook(asin, false);
      BookState sampleBook = libraryDatabase.getBook(asin, true);
      if (addedOrUpdated) {
         libraryDatabase.saveBookMetadata(asin, isSample, title, language, authors, type, purchaseDate);
      }

      // A full book arriving where only a visible sample existed takes over the sample's reading
      // state: current position from lastPosition, current page from totalPositions, and its
      // breadcrumbs; the sample is then flagged for removal or deleted, and one sample-to-full
      // conversion is counted.
      if (!isSample && fullBook == null && sampleBook != null && !sampleBook.hidden) {
         libraryDatabase.setCurrentPosition(asin, false, sampleBook.lastPosition);
         libraryDatabase.setCurrentPage(asin, false, sampleBook.totalPositions);
         libraryDatabase.saveBreadcrumbs(asin, false, libraryDatabase.getBreadcrumbs(sampleBook.bookId.asin, sampleBook.bookId.sample));
         if (sampleBook.sample) {
            libraryDatabase.setRemoveBook(asin, true, true);
         } else {
            libraryDatabase.deleteBook(asin, true);
         }

         Metrics.logAccumulatedEvent(Metrics.Screen.LIBRARY, Metrics.EventName.SAMPLE_TO_FULL_BOOK_COUNT, 1.0D, context);
      } else if (isSample && sampleBook == null && fullBook != null) {
         if (addedOrUpdated) {
            libraryDatabase.setRemoveBook(asin, true, true);
         }
      } else if (isSample && sampleBook != null && sampleBook.sample && sampleBook.hidden && fullBook == null) {
         libraryDatabase.setRemoveBook(asin, true, false);
      }

   }

   /**
    * Collects the text of each author child; any other child element throws, which aborts the
    * whole response, and an empty authors element yields an empty list.
    */
   private static ArrayList<String> parseAuthors(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
      xmlPullParser.require(2, (String)null, "authors");
      ArrayList<String> authors = new ArrayList<>();

      while(xmlPullParser.next() != 3) {
         if (xmlPullParser.getEventType() == 2) {
            String name = xmlPullParser.getName();
            if (name.equals("author")) {
               authors.add(AppUtils.readText(xmlPullParser, "author"));
            } else {
               throw new XmlPullParserException(String.format("Unexpected tag %s. Expected 'author' tag while parsing", name));
            }
         }
      }

      return authors;
   }

   /**
    * Holds one validated meta_data record's values in final fields between parsing and applying
    * it.
    */
   static final class SyncRecord {
      final ArrayList<String> authors;
      final String type;
      final Date purchaseDate;
      final String language;
      final String asin;
      final String title;
      final Boolean isSample;

      private SyncRecord(String type, String asin, String title, ArrayList<String> authors, String language, Date purchaseDate, Boolean isSample) {
         this.type = type;
         this.asin = asin;
         this.title = title;
         this.authors = authors;
         this.language = language;
         this.purchaseDate = purchaseDate;
         this.isSample = isSample;
      }
   }
}
