/*
 * Index constants and attribute arrays for reading custom view and theme attributes: each array
 * lists attribute ids, and each Name_attr constant is the position of that attribute in the array
 * of the same Name, for use with a TypedArray obtained from that array. Constants and array
 * entries must stay in step, since moving an entry shifts the index every later attribute is read
 * from.
 */
package unnamed;

import com.amazon.klite.R;

/**
 * Holds nothing but the nested Styleable table.
 */
public final class ResourceIds {

    /**
     * Constants appear sorted by name, which is not always array order; the RecyclerView group
     * shows where the two differ. Every value here is a position, not a resource id, so reading
     * one from a TypedArray built from a different array returns an unrelated attribute.
     */
    public static final class Styleable {
        /**
         * Indices 0 to 4 into BookSeekBarTooltipView; example: borderRadius is the second array
         * entry, so it is read at index 1.
         */
        public static final int BookSeekBarTooltipView_arrowSize = 0;
        public static final int BookSeekBarTooltipView_borderRadius = 1;
        public static final int BookSeekBarTooltipView_innerColor = 2;
        public static final int BookSeekBarTooltipView_shadowColor = 3;
        public static final int BookSeekBarTooltipView_shadowRadius = 4;
        /**
         * Indices 0 to 18 into BookSeekBarView, one per entry in its nineteen-entry array;
         * trackWidth, the last entry, is read at 18.
         */
        public static final int BookSeekBarView_breadcrumbColor = 0;
        public static final int BookSeekBarView_breadcrumbFontSize = 1;
        public static final int BookSeekBarView_breadcrumbSize = 2;
        public static final int BookSeekBarView_breadcrumbTextColor = 3;
        public static final int BookSeekBarView_breadcrumbTextOffset = 4;
        public static final int BookSeekBarView_snappingThreshold = 5;
        public static final int BookSeekBarView_thumbColor = 6;
        public static final int BookSeekBarView_thumbOutlineColor = 7;
        public static final int BookSeekBarView_thumbOutlineWidth = 8;
        public static final int BookSeekBarView_thumbSize = 9;
        /**
         * The six track colours take consecutive indices 10 to 15 in the same order as the array.
         */
        public static final int BookSeekBarView_trackColorDownloadedRead = 10;
        public static final int BookSeekBarView_trackColorDownloadedUnread = 11;
        public static final int BookSeekBarView_trackColorNotDownloadedReadOffline = 12;
        public static final int BookSeekBarView_trackColorNotDownloadedReadOnline = 13;
        public static final int BookSeekBarView_trackColorNotDownloadedUnreadOffline = 14;
        public static final int BookSeekBarView_trackColorNotDownloadedUnreadOnline = 15;
        public static final int BookSeekBarView_trackHatchWidth = 16;
        public static final int BookSeekBarView_trackOffset = 17;
        public static final int BookSeekBarView_trackWidth = 18;
        /**
         * Indices 0 to 9 into FlexboxLayout_Layout; layout_order, the ninth entry, is read at 8.
         */
        public static final int FlexboxLayout_Layout_layout_alignSelf = 0;
        public static final int FlexboxLayout_Layout_layout_flexBasisPercent = 1;
        public static final int FlexboxLayout_Layout_layout_flexGrow = 2;
        public static final int FlexboxLayout_Layout_layout_flexShrink = 3;
        public static final int FlexboxLayout_Layout_layout_maxHeight = 4;
        public static final int FlexboxLayout_Layout_layout_maxWidth = 5;
        public static final int FlexboxLayout_Layout_layout_minHeight = 6;
        public static final int FlexboxLayout_Layout_layout_minWidth = 7;
        public static final int FlexboxLayout_Layout_layout_order = 8;
        public static final int FlexboxLayout_Layout_layout_wrapBefore = 9;
        /**
         * Indices 0 to 10 into FlexboxLayout; these sort after the _Layout_ group by name, but
         * they index a separate array and restart at 0.
         */
        public static final int FlexboxLayout_alignContent = 0;
        public static final int FlexboxLayout_alignItems = 1;
        public static final int FlexboxLayout_dividerDrawable = 2;
        public static final int FlexboxLayout_dividerDrawableHorizontal = 3;
        public static final int FlexboxLayout_dividerDrawableVertical = 4;
        public static final int FlexboxLayout_flexDirection = 5;
        public static final int FlexboxLayout_flexWrap = 6;
        public static final int FlexboxLayout_justifyContent = 7;
        public static final int FlexboxLayout_showDivider = 8;
        public static final int FlexboxLayout_showDividerHorizontal = 9;
        public static final int FlexboxLayout_showDividerVertical = 10;
        /**
         * Indices 0 to 2 into FontFamilyFont; by name they sort before the FontFamily_ group,
         * though that is a different array.
         */
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * Indices 0 to 5 into FontFamily; fontProviderQuery, the sixth entry, is read at 5.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Indices 0 to 5 into the six-entry icon preference array below, in the same order as its
         * entries.
         */
        public static final int KindleLiteIconPreference_description = 0;
        public static final int KindleLiteIconPreference_pathXML = 1;
        public static final int KindleLiteIconPreference_preferenceAction = 2;
        public static final int KindleLiteIconPreference_preferenceCheckBox = 3;
        public static final int KindleLiteIconPreference_preferenceToggle = 4;
        public static final int KindleLiteIconPreference_title = 5;
        /**
         * Indices 0 to 2 into LibrarySortFilterOptionItemView; count is read at 0 and viewType at
         * 2.
         */
        public static final int LibrarySortFilterOptionItemView_count = 0;
        public static final int LibrarySortFilterOptionItemView_optionTitle = 1;
        public static final int LibrarySortFilterOptionItemView_viewType = 2;
        /**
         * Indices 0 to 2 into LoadingImageView; circleCrop is read at 0 and imageAspectRatioAdjust
         * at 2.
         */
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        /**
         * Listed by name, descendantFocusability (1) comes before orientation (0), but the values
         * follow the array, where the two platform attributes come first; the custom attributes
         * therefore start at 2 and end with stackFromEnd at 10.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        /**
         * Indices 0 to 3 into RoundedCornerView; its array has no arrowSize, so borderRadius is 0
         * here but 1 in the tooltip and shadow groups.
         */
        public static final int RoundedCornerView_borderRadius = 0;
        public static final int RoundedCornerView_innerColor = 1;
        public static final int RoundedCornerView_shadowColor = 2;
        public static final int RoundedCornerView_shadowRadius = 3;
        /**
         * Same five attributes in the same order as BookSeekBarTooltipView, so each name has the
         * same index in both groups.
         */
        public static final int RounderViewWithShadow_arrowSize = 0;
        public static final int RounderViewWithShadow_borderRadius = 1;
        public static final int RounderViewWithShadow_innerColor = 2;
        public static final int RounderViewWithShadow_shadowColor = 3;
        public static final int RounderViewWithShadow_shadowRadius = 4;
        /**
         * Indices 0 to 2 into SVGPathImageView; iconScale is read at 2.
         */
        public static final int SVGPathImageView_iconColor = 0;
        public static final int SVGPathImageView_iconImage = 1;
        public static final int SVGPathImageView_iconScale = 2;
        /**
         * Indices 0 to 2 into SignInButton; scopeUris is read at 2.
         */
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        /**
         * Indices 0 to 4 into TextLayoutSeekBar; thumbSelector, the fifth entry, is read at 4.
         */
        public static final int TextLayoutSeekBar_background = 0;
        public static final int TextLayoutSeekBar_indicatorDrawables = 1;
        public static final int TextLayoutSeekBar_indicatorDrawablesOffset = 2;
        public static final int TextLayoutSeekBar_previousSelector = 3;
        public static final int TextLayoutSeekBar_thumbSelector = 4;
        /**
         * Indices 0 to 46 into the forty-seven-entry Theme array; example: colorPrimary is the
         * seventeenth entry, so it is read at 16.
         */
        public static final int Theme_bookDownloadCircularProgressBarStyle = 0;
        public static final int Theme_bookmarkButtonSelector = 1;
        public static final int Theme_bookmarkPageIndicator = 2;
        public static final int Theme_cardDividerColor = 3;
        public static final int Theme_cardDividerShadeColor = 4;
        /**
         * The five accent colours occupy 5 to 9 in numeric order.
         */
        public static final int Theme_colorAccent1 = 5;
        public static final int Theme_colorAccent2 = 6;
        public static final int Theme_colorAccent3 = 7;
        public static final int Theme_colorAccent4 = 8;
        public static final int Theme_colorAccent5 = 9;
        public static final int Theme_colorCoverLoadingPlaceholder = 10;
        public static final int Theme_colorDataStorageButtonBackground = 11;
        public static final int Theme_colorInverse = 12;
        public static final int Theme_colorMainContainerBackground = 13;
        public static final int Theme_colorNavBarItemSelected = 14;
        public static final int Theme_colorNavBarItemUnselected = 15;
        public static final int Theme_colorPrimary = 16;
        public static final int Theme_colorSecondary = 17;
        public static final int Theme_colorTertiary = 18;
        public static final int Theme_colorTextError = 19;
        public static final int Theme_colorTextInverse = 20;
        public static final int Theme_colorTextLinks = 21;
        public static final int Theme_colorTextPrimary = 22;
        public static final int Theme_colorTextSecondary = 23;
        public static final int Theme_colorTextTertiary = 24;
        public static final int Theme_connectivityToolbarColor = 25;
        public static final int Theme_dialogLearnMoreButtonStyle = 26;
        public static final int Theme_dialogNegativeButtonStyle = 27;
        public static final int Theme_dialogPositiveButtonStyle = 28;
        public static final int Theme_dividerFleuron = 29;
        public static final int Theme_dividerOrdinary = 30;
        public static final int Theme_emptyLibraryIconColor = 31;
        public static final int Theme_fontSettingsSeekBarStyle = 32;
        public static final int Theme_homeHeaderFleuron = 33;
        public static final int Theme_librarySortMenu = 34;
        public static final int Theme_newBookStatusBadge = 35;
        public static final int Theme_overflowMenu = 36;
        public static final int Theme_radioButton = 37;
        public static final int Theme_sampleBookStatusBadge = 38;
        public static final int Theme_secondaryButtonStyle = 39;
        public static final int Theme_shopIcon = 40;
        public static final int Theme_spinnerBackground = 41;
        public static final int Theme_spinnerCheckMark = 42;
        public static final int Theme_storageScreenSize = 43;
        public static final int Theme_toggleButtonSelector = 44;
        public static final int Theme_transparentOverlayBackgroundColor = 45;
        public static final int Theme_wordMark = 46;
        /**
         * Five entries matching the BookSeekBarTooltipView_ constants; the same ids appear again
         * in RounderViewWithShadow, and four of them in RoundedCornerView.
         */
        public static final int[] BookSeekBarTooltipView = new int[] {
                R.attr.arrowSize, R.attr.borderRadius,
                R.attr.innerColor, R.attr.shadowColor,
                R.attr.shadowRadius
        };
        /**
         * Nineteen entries matching indices 0 to 18; inserting an attribute in the middle shifts
         * every later BookSeekBarView_ index by one.
         */
        public static final int[] BookSeekBarView = new int[] {
                R.attr.breadcrumbColor, R.attr.breadcrumbFontSize,
                R.attr.breadcrumbSize, R.attr.breadcrumbTextColor,
                R.attr.breadcrumbTextOffset, R.attr.snappingThreshold,
                R.attr.thumbColor, R.attr.thumbOutlineColor,
                R.attr.thumbOutlineWidth, R.attr.thumbSize,
                R.attr.trackColorDownloadedRead, R.attr.trackColorDownloadedUnread,
                R.attr.trackColorNotDownloadedReadOffline, R.attr.trackColorNotDownloadedReadOnline,
                R.attr.trackColorNotDownloadedUnreadOffline, R.attr.trackColorNotDownloadedUnreadOnline,
                R.attr.trackHatchWidth, R.attr.trackOffset,
                R.attr.trackWidth
        };
        /**
         * Eleven entries for indices 0 to 10; showDividerVertical is last, at 10.
         */
        public static final int[] FlexboxLayout = new int[] {
                R.attr.alignContent, R.attr.alignItems,
                R.attr.dividerDrawable, R.attr.dividerDrawableHorizontal,
                R.attr.dividerDrawableVertical, R.attr.flexDirection,
                R.attr.flexWrap, R.attr.justifyContent,
                R.attr.showDivider, R.attr.showDividerHorizontal,
                R.attr.showDividerVertical
        };
        /**
         * Ten entries for indices 0 to 9, separate from the FlexboxLayout array above even though
         * the names share a prefix.
         */
        public static final int[] FlexboxLayout_Layout = new int[] {
                R.attr.layout_alignSelf, R.attr.layout_flexBasisPercent,
                R.attr.layout_flexGrow, R.attr.layout_flexShrink,
                R.attr.layout_maxHeight, R.attr.layout_maxWidth,
                R.attr.layout_minHeight, R.attr.layout_minWidth,
                R.attr.layout_order, R.attr.layout_wrapBefore
        };
        /**
         * Six entries; fontProviderAuthority is first at 0 and fontProviderQuery last at 5.
         */
        public static final int[] FontFamily = new int[] {
                R.attr.fontProviderAuthority, R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage, R.attr.fontProviderQuery
        };
        /**
         * Three entries: font at 0, fontStyle at 1, fontWeight at 2.
         */
        public static final int[] FontFamilyFont = new int[] {
                R.attr.font, R.attr.fontStyle,
                R.attr.fontWeight
        };
        /**
         * Six entries; description comes first at 0 and title last at 5.
         */
        public static final int[] KindleLiteIconPreference = new int[] {
                R.attr.description, R.attr.pathXML,
                R.attr.preferenceAction, R.attr.preferenceCheckBox,
                R.attr.preferenceToggle, R.attr.title
        };
        /**
         * Three entries, read at 0, 1 and 2 in the order shown.
         */
        public static final int[] LibrarySortFilterOptionItemView = new int[] {
                R.attr.count, R.attr.optionTitle,
                R.attr.viewType
        };
        /**
         * Three entries; imageAspectRatioAdjust is last, at 2.
         */
        public static final int[] LoadingImageView = new int[] {
                R.attr.circleCrop, R.attr.imageAspectRatio,
                R.attr.imageAspectRatioAdjust
        };
        /**
         * The only array that mixes platform android.R.attr ids with the app's R.attr ids; the two
         * platform entries take indices 0 and 1.
         */
        public static final int[] RecyclerView = new int[] {
                android.R.attr.orientation, android.R.attr.descendantFocusability,
                R.attr.fastScrollEnabled, R.attr.fastScrollHorizontalThumbDrawable,
                R.attr.fastScrollHorizontalTrackDrawable, R.attr.fastScrollVerticalThumbDrawable,
                R.attr.fastScrollVerticalTrackDrawable, R.attr.layoutManager,
                R.attr.reverseLayout, R.attr.spanCount,
                R.attr.stackFromEnd
        };
        /**
         * Four entries, read at 0 to 3; borderRadius comes first here.
         */
        public static final int[] RoundedCornerView = new int[] {
                R.attr.borderRadius, R.attr.innerColor,
                R.attr.shadowColor, R.attr.shadowRadius
        };
        /**
         * Same five ids in the same order as BookSeekBarTooltipView.
         */
        public static final int[] RounderViewWithShadow = new int[] {
                R.attr.arrowSize, R.attr.borderRadius,
                R.attr.innerColor, R.attr.shadowColor,
                R.attr.shadowRadius
        };
        /**
         * Three entries; iconColor at 0, iconImage at 1, iconScale at 2.
         */
        public static final int[] SVGPathImageView = new int[] {
                R.attr.iconColor, R.attr.iconImage,
                R.attr.iconScale
        };
        /**
         * Three entries; buttonSize at 0, colorScheme at 1, scopeUris at 2.
         */
        public static final int[] SignInButton = new int[] {
                R.attr.buttonSize, R.attr.colorScheme,
                R.attr.scopeUris
        };
        /**
         * Five entries; background at 0 through thumbSelector at 4.
         */
        public static final int[] TextLayoutSeekBar = new int[] {
                R.attr.background, R.attr.indicatorDrawables,
                R.attr.indicatorDrawablesOffset, R.attr.previousSelector,
                R.attr.thumbSelector
        };
        /**
         * Forty-seven entries, the largest array; wordMark is last and read at 46.
         */
        public static final int[] Theme = new int[] {
                R.attr.bookDownloadCircularProgressBarStyle, R.attr.bookmarkButtonSelector,
                R.attr.bookmarkPageIndicator, R.attr.cardDividerColor,
                R.attr.cardDividerShadeColor, R.attr.colorAccent1,
                R.attr.colorAccent2, R.attr.colorAccent3,
                R.attr.colorAccent4, R.attr.colorAccent5,
                R.attr.colorCoverLoadingPlaceholder, R.attr.colorDataStorageButtonBackground,
                R.attr.colorInverse, R.attr.colorMainContainerBackground,
                R.attr.colorNavBarItemSelected, R.attr.colorNavBarItemUnselected,
                R.attr.colorPrimary, R.attr.colorSecondary,
                R.attr.colorTertiary, R.attr.colorTextError,
                R.attr.colorTextInverse, R.attr.colorTextLinks,
                R.attr.colorTextPrimary, R.attr.colorTextSecondary,
                R.attr.colorTextTertiary, R.attr.connectivityToolbarColor,
                R.attr.dialogLearnMoreButtonStyle, R.attr.dialogNegativeButtonStyle,
                R.attr.dialogPositiveButtonStyle, R.attr.dividerFleuron,
                R.attr.dividerOrdinary, R.attr.emptyLibraryIconColor,
                R.attr.fontSettingsSeekBarStyle, R.attr.homeHeaderFleuron,
                R.attr.librarySortMenu, R.attr.newBookStatusBadge,
                R.attr.overflowMenu, R.attr.radioButton,
                R.attr.sampleBookStatusBadge, R.attr.secondaryButtonStyle,
                R.attr.shopIcon, R.attr.spinnerBackground,
                R.attr.spinnerCheckMark, R.attr.storageScreenSize,
                R.attr.toggleButtonSelector, R.attr.transparentOverlayBackgroundColor,
                R.attr.wordMark
        };
    }
}
