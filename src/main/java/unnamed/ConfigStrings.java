/*
 * Builds the fixed catalogue of known string values, grouped by category, and wraps it in a
 * StringLists. The static block creates one String array per category, stores each under its
 * category name in a single map, and hands that map to StringLists, which stamps it as version 8.
 * Because the map is raw, readers must cast each value back to String[]. When one of these arrays
 * is given to StringTable, each string's position becomes its index, so inserting or reordering
 * entries shifts the indexes of every later entry.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the list of string objects corresponding to each of the configurable values
 */

public final class ConfigStrings
{
    /**
     * Created exactly once, when the class is initialized, and shared by all readers. The arrays
     * inside it can still be modified, so any change is visible to every user.
     */
    public static final StringLists STRING_LISTS;

    /**
     * Everything is built inside this block, so STRING_LISTS is complete before any code can read
     * it.
     */
    static
    {
        // Matching is case-sensitive, so near-duplicates such as the Kindle-deals and kindle_deals
        // spellings are separate entries with separate positions.
        String[] actionIDStrings = { "tapAction", "Back", "GoToLocation", "doNotSignupForKindleDeals", "signupForKindleDeals", "LookUpDefinition", "SyncMostRecentPage", "ManualSync", "Search", "firstButton", "ShareProgress", "doNotSignupForkindle_deals", "SizeChange", "SignUp", "AddHighlight", "DownloadDictionary", "AddBookmark", "RemoveBookmark", "ViewBookmark", "signupForkindle_deals", "CreateCollection", "RenameDevice", "secondButton", "CopyToClipBoard", "RenameCollection", "ChangeHighlightColor", "SearchWeb", "SyncFurthestPageRead", "Enable" };
        // This array also holds differently-cased spellings of the same name, such as
        // LibraryFragmentActivity and LibraryFragmentActivitY. Each one counts as its own value.
        String[] contextStrings = { "Book", "LibraryFragmentActivity", "ReaderNotifications", "StandaloneStoreActivity", "EndActionsActivity", "SearchActivity", "TransientActivity", "AlertActivity", "FTUELoadingActivity", "ImageZoomActivity", "PdfBookOpenHelperActivity", "AuthPortalUIActivity", "NotesActivity", "XrayActivityThirdParty", "EditNoteActivity", "AccountConfirmationActivity", "BookReaderSearchActivity", "PeriodicalContentListActivity", "MatchMakerActivity", "EditDeviceNameActivity", "AddToCollectionActivity", "SendToKindleActivity", "SendToKindleDetailsActivity", "WebViewActivity", "Global", "SamsungClubLearnMoreActivity", "NotificationsActivity", "AboutActivity", "DownloadErrorActivity", "UpgraderActivity", "EditCollectionActivity", "CoverActivity", "FlashcardsActivity", "NotebookActivity", "WelcomeActivity", "KindleLearningObjectActivity", "PeriodicalReaderSearchActivity", "Chrome", "EditFlashcardActivity", "KindleLearningObjectDetailActivity", "KindleDealsDialog", "HOME", "DeckListActivity", "ReadMoreDialog", "FlashcardsDeckMenuActivity", "DeckOverviewActivity", "SETTINGS", "MultiWindow", "DictionaryCard", "Selection", "BOOKS", "EditCardActivity", "ALL_ITEMS", "MrprSync", "DOWNLOADED_ITEMS", "GRID", "ChannelSignupDialog", "INFO", "QuizModeActivity", "com.amazon.kcp.library.LibraryFragmentActivity", "DOCS", "COLLECTIONS", "FEEDBACK", "COLLECTION_ITEMS", "LIST", "NotebookExportSelectionActivity", "NEWSSTAND", "NotebookExportActivity", "SamsungBookDeals", "StandaloneStoreActIvity", "GoTo", "NotePopupDialog", "Collections", "FprSync", "ZoomedImageDialog", "LibraryFragmentActivitY", "com.amazon.kcp.library.EditDeviceNameActivity", "SamsungEdge", "Reading" };
        // This array holds three keys, so their positions are 0, 1 and 2.
        String[] metadataKeyStrings = { "campaignName", "messageId", "NotificationStatus" };
        String[] metadataValueStrings = { "general", "displayed", "kindle_deals", "validityFailed", "kindle_first" };
        String[] pointTypeStrings = { "ChapterStart", "ChapterEnd", "BookmarkPosition" };
        // Both kindle_deals and channel.kindle_deals appear here as distinct setting IDs.
        String[] settingIDStrings = { "SCREEN_BRIGHTNESS", "FONT_SIZE", "NOTIFICATIONS", "KINDLE_DEALS", "BRIGHTNESS_MODE", "COLOR_MODE", "LINE_SPACING", "LINE_LENGTH", "COLUMN_COUNT", "FONT_FACE", "FONT_FACE_LATIN", "DownloadChannel", "FONT_FACE_CN", "FONT_FACE_JA", "FONT_FACE_ALL", "DeviceConnectivityState", "AirplaneMode", "DeviceLocale", "IsMultiWindow", "KeyboardLanguage", "ReadingProgress", "ViewType", "Sort", "VOLUME_KEYS_PAGE_CONTROLS", "channel.kindle_deals", "PUSH_NOTIFICATIONS", "DictionaryDownloaded", "DictionaryLanguage", "kindle_deals" };
        // Variants that differ only in letter case, such as NONE and None or MOBILE and mobile,
        // are distinct values here.
        String[] settingValueStrings = { "NARROW", "Georgia", "WHITE", "NONE", "BLACK", "SEPIA", "NORMAL", "Droid Serif", "Lucida Sans", "WIDE", "Palatino", "Helvetica Neue WGL", "GREEN", "STBShusong", "TBMincho", "Baskerville", "PMN Caecilia LT", "MYing Hei S", "TBGothic", "CN_AMZN_SITE", "CN_WANDOUJIA", "publisherfont", "CN_XIAOMI", "CN_360", "CN_BAIDU", "WIFI", "PURPLE_AND_GOLD", "mobile", "CN_ANZHI", "CN_APPCHINA", "CN_QQMYAPP", "CN_HUAWEI", "None", "TERMINAL", "en", "USA", "en_us", "CHRISTMAS", "TIME_TO_READ_CHAPTER", "VALENTINES", "GRID", "STKaiti", "CN_DUMMY", "SORT_TYPE_RECENT", "DEFAULT", "zh", "CN_3G", "CN_GFAN", "MOBILE", "CN_EOEMARKET", "ILLINOIS", "CN_MUMAYI", "zh_cn", "Caecilia Regular", "BLANK", "NEBRASKA", "LIST", "NIGHT", "LOCATION", "en-en-US", "UMD", "CN_ONDA_PRELOAD", "Helvetica Neue Regular", "en_gb", "zh-zh-CN", "Helvetica Neue Light", "TIME_TO_READ_BOOK", "en-en-UK", "de", "ko", "SORT_TYPE_AUTHOR", "it", "HALLOWEEN", "SORT_TYPE_CUSTOM", "SORT_TYPE_TITLE" };
        String[] spanTypeStrings = { "Highlight", "Note", "Text" };

        // The keys are the category names that callers use to look up each array.
        Map stringsMap = new HashMap();
        stringsMap.put("actionID", actionIDStrings);
        stringsMap.put("context", contextStrings);
        stringsMap.put("metadataKey", metadataKeyStrings);
        stringsMap.put("metadataValue", metadataValueStrings);
        stringsMap.put("pointType", pointTypeStrings);
        stringsMap.put("settingID", settingIDStrings);
        stringsMap.put("settingValue", settingValueStrings);
        stringsMap.put("spanType", spanTypeStrings);
        STRING_LISTS = new StringLists(stringsMap);
    }


}
