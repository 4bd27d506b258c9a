/*
 * Static helpers for an Android app: display and inset measurement, keyboard-driven layout
 * resizing, view animations, JSON through one shared Gson, XML pull-parser helpers, byte and
 * stream utilities, query-string encoding and parsing, and launching a reader app or its store
 * listing. Each method works alone, but they share lazily created singletons: the Gson behind
 * every fromJson/toJson overload, the main-thread Handler behind post, postDelayed and
 * removeCallbacks, and a cached install flag read by isKindleInstalled. Size formatting also
 * shares two static DecimalFormat instances.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.amazon.klite.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

/**
 * @noinspection unused
 */
@SuppressWarnings("WeakerAccess")
public final class AppUtils {

    /**
     * Ten characters: either nine digits then a digit or 'X', or an uppercase letter then nine
     * uppercase letters or digits; matches() in isAsin needs the whole input to fit.
     */
    private static final Pattern asinPattern = Pattern.compile("[0-9]{9}[0-9X]|[A-Z][A-Z0-9]{9}");
    /**
     * A two-character first part captured as group 1, then any number of '-' or '_' separators
     * each followed by exactly two word characters.
     */
    private static final Pattern languagePattern = Pattern.compile("([\\w]{2})(?:[-_][\\w]{2})*");
    /**
     * Guards the first creation of jsonHelper in getJsonHelper.
     */
    private static final Object jsonLock = new Object();
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.#");
    private static final DecimalFormat wholeNumberFormat = new DecimalFormat("0");
    private static InetAddress localHost;
    /**
     * Null until isKindleInstalled first finds a launch intent, then holds that call's answer for
     * the life of the process.
     */
    private static Boolean kindleInstalled;
    private static DisplayMetrics displayMetrics;
    private static Gson jsonHelper;
    private static Handler mainHandler;
    /**
     * Guards the first creation of mainHandler in getMainHandler.
     */
    private static Object handlerLock = new Object();

    public static float getResourceFloat(Context context, int id) {
        TypedValue value = new TypedValue();
        // The true argument resolves resource references first, so an id pointing at another float
        // resource still yields the final number; getFloat then reads the resolved data as a
        // float.
        context.getResources().getValue(id, value, true);
        return value.getFloat();
    }

    /**
     * Returns 0 below API 28, when the decor view has no root insets yet (for example before it is
     * attached), or when the display reports no cutout.
     */
    @SuppressLint("NewApi")
    public static int getTopCutoutInset(Activity activity) {
        int cutoutHeight = 0;

        // For Android P and up, retrieve the top inset of a display cutout if it's present
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets rootWindowInsets = activity.getWindow().getDecorView().getRootWindowInsets();

            if (rootWindowInsets == null) {
                return 0;
            }

            DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();

            if (displayCutout != null) {
                cutoutHeight = displayCutout.getSafeInsetTop();
            }
        }

        return cutoutHeight;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimen by name at runtime; getIdentifier returns 0 when no such
        // resource exists, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /*
        if the view is existing in a container that is inside the activity's window, this method
        will detect when the keyboard has shown and hidden and resize the layout to the visible frame
     */
    public static int resizeToVisibleFrame(View view, int prevHeight) {

        // The view's layout params must be RelativeLayout.LayoutParams or this cast throws; the
        // height written below goes straight into these params.
        RelativeLayout.LayoutParams mapDimensionsParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        final Rect r = new Rect();

        view.getWindowVisibleDisplayFrame(r);

        // The visible frame shrinks when the soft keyboard covers part of the window, so this
        // height is what the caller must pass back as prevHeight next time; an unchanged height
        // skips all layout work.
        int newHeight = r.bottom - r.top;
        boolean reloadLayout = false;
        if (newHeight != prevHeight) {
            View actualView = view.getRootView();
            int fullRootViewHeight = actualView.getHeight();
            int heightDiff = fullRootViewHeight - newHeight;
            // A gap of more than a quarter of the root height counts as a keyboard: with a 2000 px
            // root and a 1200 px visible frame the gap is 800 > 500, so the view is sized to 1200;
            // with a 1900 px frame the gap is 100 and the view returns to the full 2000.
            if (heightDiff > fullRootViewHeight / 4) {
                //Keyboard Shown
                mapDimensionsParams.height = newHeight;
                reloadLayout = true;
            } else {
                //Keyboard Hidden
                mapDimensionsParams.height = fullRootViewHeight;
                reloadLayout = true;
            }

        }
        if (reloadLayout) {
            view.requestLayout();
        }

        return newHeight;
    }

    /**
     * Returns either -1 if the subarray doesn't exist
     * or the index at which the subarray starts within its array.
     */
    public static int indexOfBytes(byte[] array, byte[] subArray) {
        // Brute-force scan: every start position is tried and the inner loop stops at the first
        // differing byte.
        int stringLength = array.length;
        int substringLength = subArray.length;

        // The bound stops where the rest of array is shorter than subArray. For array {1,2,3,4}
        // and subArray {3,4} the bound is 3 and i = 2 matches, giving 2. A subArray longer than
        // array gives a bound of 0 or less and returns -1; an empty subArray matches at 0.
        for (int i = 0; i < stringLength - substringLength + 1; i++) {
            boolean matchFound = true;

            for (int j = 0; j < substringLength; j++) {
                if (array[i + j] != subArray[j]) {
                    matchFound = false;
                    break;
                }
            }

            if (matchFound) {
                return i;
            }
        }

        return -1;
    }

    public static SpannableString createColoredLink(String text, @ColorInt int color, URLSpan linkSpan) {
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(color);
        // Both spans cover the whole text, and INCLUSIVE_INCLUSIVE makes them grow over text later
        // inserted at either end, so colour and link stay together.
        spannableString.setSpan(foregroundSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(linkSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    /**
     * Appends each child in order, so resolveFile(root, "a", "b") gives root/a/b; with no children
     * root itself is returned.
     */
    public static File resolveFile(File root, String... childDirs) {
        File resultProgram = root;
        for (String childDir : childDirs) {
            resultProgram = new File(resultProgram, childDir);
        }

        return resultProgram;
    }

    /**
     * All overloads go through the single Gson from getJsonHelper; the Reader overload leaves
     * closing the reader to the caller.
     */
    public static <T> T fromJson(Reader json, Class<T> type) {
        return getJsonHelper().fromJson(json, type);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return getJsonHelper().fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return getJsonHelper().fromJson(json, type);
    }

    /**
     * Parses json directly without converting it to a full string as a usual way would.
     */
    public static <T> T fromJson(byte[] json, Class<T> type) throws IOException {
        // Decodes the bytes as UTF-8 while Gson reads them, and try-with-resources closes the
        // reader, and with it the wrapped streams, even when parsing throws.
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(json), StandardCharsets.UTF_8))) {
            return getJsonHelper().fromJson(reader, type);
        }
    }

    /**
     * @return Language code of the system locale
     */
    public static String getSystemLanguage() {
        // Android N and later keeps a list of locales, and the first entry is the user's top
        // choice; older versions expose a single locale field. Resources.getSystem() gives the
        // system configuration, not any override the app applied to its own resources.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        }
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    /**
     * With the app installed and both asin and sample given, the launch intent carries a deep-link
     * URI built from action, asin and sample query parameters. If either is null, only the app is
     * launched. If the app is missing, a store-listing intent is used, and if nothing handles
     * that, a web store page is opened. Any exception from that last startActivity reaches the
     * caller.
     */
    public static void openKindleBook(Context context, String asin, Boolean sample) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.amazon.kindle");

        if(intent != null) {
            if (asin != null && sample != null) {
                // The URI is built with Uri.Builder so the asin is query-encoded, then rendered to
                // a string and parsed back into a Uri for setData.
                intent.setData(Uri.parse(
                        new Uri.Builder()
                                .scheme("kindle")
                                .authority("book")
                                .appendQueryParameter("action", "open")
                                .appendQueryParameter("asin", asin)
                                .appendQueryParameter("sample", String.valueOf(sample))
                                .build().toString()
                ));
            } else {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }

        } else {
            intent = new Intent(Intent.ACTION_VIEW, buildMarketUri("com.amazon.kindle").build());
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Log.e("Utils", String.format("Could not launch or install KFA with specified ASIN: %s, falling back to web Play Store", AsinMapper.getAsin(asin)));
            context.startActivity(new Intent(Intent.ACTION_VIEW, buildPlayStoreUri("com.amazon.kindle").build()));
        }
    }

    /**
     * Passes nulls so openKindleBook takes the plain-launch or install path without a deep link.
     */
    public static void openKindle(Context context) {
        openKindleBook(context, null, null);
    }

    /**
     * The parser must sit on a START_TAG. Depth counts open elements, so for <a><b/></a> starting
     * at a: START b makes 2, END b makes 1, END a makes 0. The parser stops on the element's
     * matching END_TAG, and text and other events leave the depth unchanged.
     */
    public static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        // The input stream is closed by try-with-resources when StreamUtils.toByteArray returns or
        // throws.
        try (InputStream in = new SafeInputStream(new FileInputStream(file))) {
            return StreamUtils.toByteArray(in);
        }
    }

    /**
     * Warning. Always close the {@link InputStream} yourself.
     */
    @NonNull
    public static byte[] readLimited(InputStream in, int maxSize) throws AppException, IOException {
        int count;
        byte[] buffer = new byte[4096];
        int oldPos;
        // Only the in-memory buffer is closed here; the caller still owns and must close in.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            do {
                oldPos = bytes.size();
                count = in.read(buffer);
                if (count > 0) {
                    // The check runs before each write, so a stream of exactly maxSize bytes
                    // passes. With maxSize 5000, a 4096-byte read succeeds and a following
                    // 1000-byte read makes 5096 and throws AppException, without copying the bytes
                    // read so far.
                    if (oldPos + count > maxSize) {
                        throw new AppException("The stream exceeded the byte size threshold of " + maxSize);
                    }
                    bytes.write(buffer, 0, count);
                }
            } while (count > 0);
            return bytes.toByteArray();
        }
    }

    public static float dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies by the display density: at density 2.0, 16 dp gives 32.0 px, returned
        // unrounded as a float.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Float division then Math.round, so at density 2.0, 45 px gives 22.5 and rounds up to 23.
        return Math.round(px / (displayMetrics.density));
    }

    /**
     * Runs action on the main thread after delay milliseconds; it can be cancelled through
     * removeCallbacks, since all three methods share one Handler.
     */
    public static void postDelayed(long delay, Runnable action) {
        getMainHandler().postDelayed(action, delay);
    }

    public static void post(Runnable action) {
        getMainHandler().post(action);
    }

    /**
     * Removes only pending, not yet started, posts of this exact Runnable instance from the shared
     * main Handler.
     */
    public static void removeCallbacks(Runnable action) {
        getMainHandler().removeCallbacks(action);
    }

    public static void startActivityAndFinish(Activity activity, Intent intent) {
        activity.startActivity(intent);

        // Manually replace the default activity transition
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // overridePendingTransition has to follow startActivity directly to replace the
            // transition that was just queued; finish() then closes the calling activity.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        activity.finish();
    }

    public static void toggleSoftInput(Activity activity, boolean show) {
        InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // SHOW_FORCED asks for the keyboard even when no text field requested it; the decor
            // view stands in as the target view.
            mgr.showSoftInput(activity.getWindow().getDecorView(), InputMethodManager.SHOW_FORCED);
        } else {
            // Hiding needs only the window token, so it works regardless of which view holds
            // focus.
            mgr.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public static boolean isAsin(String input) {
        return asinPattern.matcher(input).matches();
    }

    /**
     * A visible view slides down after delayMs and is then set INVISIBLE. A hidden view is made
     * VISIBLE and plays slide-up together with slide-down delayed by delayMs.
     */
    public static void toggleSlideAnimation(final Context context, final View view, int delayMs) {
        // false lets each child animation keep its own interpolator instead of sharing the set's.
        AnimationSet set = new AnimationSet(false);

        Animation slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);

        Animation slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Now that we've finished the animation, ensure it isn't actually visible
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideDownAnimation.setStartOffset(delayMs);

        boolean isVisible = view.getVisibility() == View.VISIBLE;
        if (isVisible) {
            // Detaches the listener of the running animation before clearing it, so that earlier
            // animation's listener is no longer called and only the new slide-down acts on the
            // view.
            view.getAnimation().setAnimationListener(null);
            view.clearAnimation();
            view.startAnimation(slideDownAnimation);
        } else {
            set.addAnimation(slideUpAnimation);
            set.addAnimation(slideDownAnimation);

            view.setVisibility(View.VISIBLE);
            view.startAnimation(set);
            // ViewUtils.refreshView runs after the view is made visible and its animation started.
            ViewUtils.refreshView(view);
        }
    }

    public static void startAnimationWithVisibility(Context context, View view, int animId,
            int visibility, Animation.AnimationListener listener) {
        // The animation is loaded from animId; its listener is attached before the animation
        // starts so the start callback can be delivered.
        Animation slideDownAnimation = AnimationUtils.loadAnimation(context, animId);
        slideDownAnimation.setAnimationListener(listener);

        view.startAnimation(slideDownAnimation);
        // Visibility changes right after the animation starts; the started animation is attached
        // to the view and is still what the view draws while it runs.
        view.setVisibility(visibility);
    }

    private static Uri.Builder buildMarketUri(String packageName) {
        // Yields a market-scheme URI with authority details and the package as the id parameter,
        // which a store app can handle.
        return new Uri.Builder().scheme("market").authority("details").appendQueryParameter("id", packageName);
    }

    private static Uri.Builder buildPlayStoreUri(String packageName) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .path("store/apps/details");

        // The id parameter is left off when StringUtils2.isEmpty reports the package name empty,
        // giving the generic details page.
        if(!StringUtils2.isEmpty(packageName)) {
            builder.appendQueryParameter("id", packageName);
        }

        return builder;
    }

    /**
     * Same fallback as openKindleBook: the market URI first, then the https store page if no
     * activity handles it; a failure of the second startActivity is not caught.
     */
    public static void openPlayStoreListing(Context context, String packageName) {
        Intent launchStoreIntent = new Intent(Intent.ACTION_VIEW, buildMarketUri(packageName).build());
        try {
            Log.i("Utils", "Opening google play store to install " + packageName);
            context.startActivity(launchStoreIntent);
        } catch(ActivityNotFoundException e1) {
            Log.w("Utils", "Could not open google play store (perhaps it isn't installed), falling back to web browser to install " + packageName);
            context.startActivity(new Intent(Intent.ACTION_VIEW, buildPlayStoreUri(packageName).build()));
        }
    }

    @SuppressWarnings("unused")
    public static void doNothing() {
        return;
    }

    /**
     * Unpacks the archive stored as an asset into targetDir, writing only entries judged to be
     * files; directories appear only through the mkdirs for each file's parent. Entry names are
     * taken as paths relative to targetDir.
     */
    public static void extractAsset(Context context, String assetFile, File targetDir) throws IOException {
        try (InputStream in = context.getAssets().open(assetFile);
             SafeInputStream stream = new SafeInputStream(in);
             ArchiveInputStream archiveStream = new ArchiveInputStream(stream)) {

            ArchiveEntry entry;
            while ((entry = archiveStream.getNextEntry()) != null) {
                boolean isFile;
                if (entry.file != null) {
                    // An entry backed by a file takes that file's type
                    isFile = entry.file.isFile();
                } else if(entry.linkFlag == 0 || entry.linkFlag == 48 || !entry.name.toString().endsWith("/")) {
                    // Flags 0 and 48 ('0') mark a regular file, regardless whether the entry ends with a '/'.
                    isFile = true;
                } else {
                    isFile = false;
                }

                if (isFile) {
                    File currentFile = new File(targetDir, entry.name.toString());
                    File parent = currentFile.getParentFile();
                    parent.mkdirs();

                    // FileOutputStream truncates an existing file, so re-extracting overwrites
                    // earlier output; the inner try closes each file before the next entry is
                    // read.
                    try (FileOutputStream oStream = new FileOutputStream(currentFile)) {
                        StreamUtils.copy(archiveStream, oStream);
                    }
                }
            }
        }
    }

    public static Context getAppContext(Context context) {
        // Only an Activity is swapped for its application context; any other Context, such as a
        // Service or the application itself, is returned unchanged.
        if (context instanceof Activity) {
            context = ((Activity) context).getApplicationContext();
        }

        return context;
    }

    /**
     * With a white background the header is padded below the status bar and above the navigation
     * bar; otherwise all padding is cleared.
     */
    public static void applySystemBarPadding(View headerView, Activity activity, boolean hasWhiteBackground) {
        if (hasWhiteBackground) {
            int statusBarHeight = getStatusBarHeight(activity);

            int pureNavigationBarHeight = 0;
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                pureNavigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }

            int navigationBarHeight = getNavigationBarHeight(activity);
            // The platform dimen is kept only when the measured bar (real minus usable height) is
            // at least that tall. For example, with a dimen of 126 and a measured 0, as when no
            // bar takes up height, the bottom padding drops to 0.
            if (navigationBarHeight < pureNavigationBarHeight) {
                pureNavigationBarHeight = 0;
            }

            headerView.setPadding(0, statusBarHeight, 0, pureNavigationBarHeight);
        } else {
            headerView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * getRealMetrics covers the whole screen, while getMetrics leaves out system decorations, so a
     * 2340 px real height against 2214 px usable gives 126. A bar on the side, as in landscape,
     * leaves the heights equal and gives 0.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int displayHeight = displayMetrics.heightPixels;
        return realHeight > displayHeight ? realHeight - displayHeight : 0;
    }

    /**
     * Reads the versionCode of the app's own package, wrapping NameNotFoundException in an
     * unchecked RuntimeException; getVersionCode below returns the same value.
     */
    public static int getVersionCodeFromName(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws when the manifest declares no meta-data at all; a declared bundle without the key
     * yields false.
     */
    public static boolean isUpdateEnabled(Context context) {
        Bundle bundle = getAppMetaData(context);
        if(bundle == null) {
            throw new RuntimeException("Failed to load application info meta-data");
        }

        return bundle.getBoolean("update_application", false);
    }

    /**
     * Same rule as isUpdateEnabled, read from the is_beta key.
     */
    public static boolean isBeta(Context context) {
        Bundle bundle = getAppMetaData(context);
        if(bundle == null) {
            throw new RuntimeException("Failed to load application info meta-data");
        }
        return bundle.getBoolean("is_beta", false);
    }

    private static Bundle getAppMetaData(Context context) {
        try {
            String packageName = context.getPackageName();
            // The GET_META_DATA flag is what fills appInfo.metaData; without it the bundle would
            // be null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Failed to load application info meta-data", e);
        }
    }

    public static boolean isKindleInstalled(Context context) {
        if (kindleInstalled == null) {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage("com.amazon.kindle");
            // Returns before caching, so later calls check again and can still find the app once
            // it has been installed.
            if (intent == null) {
                return false;
            }

            // Asks whether any activity can take the launch intent with MATCH_DEFAULT_ONLY; the
            // answer, true or false, is cached for later calls.
            final boolean hasKfa = !pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
            kindleInstalled = hasKfa;
        }

        return kindleInstalled;
    }

    public static DisplayMetrics getScreenMetrics(Context context) {
        final DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include areas taken by system bars, unlike the Context's resource metrics.
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    public static RecyclerView.ItemDecoration createSpacingDecoration(Context context) {
        final int spacing1 = 16;
        final int spacing2 = 4;
        final float scale = context.getResources().getDisplayMetrics().density;

        // Truncating casts: at density 2.625, 16 dp gives 42 px and 4 dp gives 10 px, since 10.5
        // is cut down.
        final int largeSpacing = (int) (spacing1 * scale);
        final int smallSpacing = (int) (spacing2 * scale);

        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                int position = parent.getChildAdapterPosition(view);
                // Holds the index of the last item, not the count.
                int itemCount = parent.getAdapter().getItemCount() - 1;

                // Only left and right offsets are set: the first item gets the large gap on its
                // left, every item but the last gets the small gap on its right, and the last item
                // gets the large gap on its right.
                if (position == 0) {
                    outRect.left = largeSpacing;
                }

                outRect.right = position < itemCount ? smallSpacing : largeSpacing;
            }
        };
    }

    public static DisplayMetrics getRealDisplayMetrics(Activity activity) {
        final DisplayMetrics realMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);

        return realMetrics;
    }

    /**
     * Returns null for null input or when the UTF-8 charset lookup fails. Otherwise it gives the
     * XOR-masked bytes as Base64 text, then URL-encoded so characters such as '+', '/' and '='
     * survive in a query string.
     */
    public static String encodeParam(String value) {
        if(value == null) {
            return null;
        }

        try {
            final byte[] input = value.getBytes(StandardCharsets.UTF_8);

            // XOR the input with the key before Base64 encoding
            final byte[] secretKey = "SECRET_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

            for (int i = 0; i < input.length; i++) {
                // The key repeats over the input: byte i is combined with key byte i % key length,
                // so an input longer than the key wraps back to its start.
                input[i] ^= secretKey[i % secretKey.length];
            }

            final byte[] base64Encoded = Base64.getEncoder().encode(input);
            return URLEncoder.encode(new String(base64Encoded, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("Utils", "Failed to encrypt", e);
        }

        return null;
    }

    /**
     * Returns null, not an empty map, for an empty query. Values are decoded and a repeated name
     * keeps only its first value, so "a=1&b=x%20y&a=2" gives {a="1", b="x y"}.
     */
    public static Map<String, Object> parseQueryParameters(String queryString) {
        if(StringUtils2.isEmpty(queryString)) {
            return null;
        }

        // A fixed scheme and authority only make a complete Uri whose query parser can be used;
        // encodedQuery keeps the string undecoded until getQueryParameter reads it.
        final Uri uri = new Uri.Builder().scheme("https")
                .authority("dummy-domain.com")
                .encodedQuery(queryString)
                .build();
        final Map<String, Object> parameters = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            parameters.put(name, uri.getQueryParameter(name));
        }
        return parameters;
    }

    /**
     * Lazily creates one Gson shared by every JSON call; the second null check inside the lock
     * stops two threads that both saw null from each creating one.
     */
    private static Gson getJsonHelper() {
        if (jsonHelper == null) {
            synchronized (jsonLock) {
                if (jsonHelper == null) {
                    jsonHelper = new Gson();
                }
            }
        }
        return jsonHelper;
    }

    public static String toJson(Object object) {
        return getJsonHelper().toJson(object);
    }

    /**
     * Same lazy pattern as getJsonHelper, giving one Handler bound to the main Looper no matter
     * which thread calls first.
     */
    private static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (handlerLock) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    /**
     * Requires the parser on a START_TAG named name. With text inside, it returns that text and
     * leaves the parser on the matching END_TAG, which require checks. Otherwise it returns "" and
     * the parser stays on whatever event next() returned, such as the END_TAG of an empty element.
     */
    public static String readText(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, name);
        }
        return result;
    }

    public static URLSpan createLinkSpan(Context context, String url) {
        return new URLSpan(url) {
            @Override
            public void onClick(View view) {
                // Opens the span's own URL with ACTION_VIEW through the Context captured when the
                // span was created.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getURL()));
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super sets the link colour and underline first; turning the underline off
                // afterwards keeps the colour while dropping the underline.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
    }

    /**
     * Returns the leading two-character language part of a locale code such as "en-US",
     * or null if the code doesn't have that form.
     */
    public static String getLanguageCode(String localeCode) {
        // For example "en" and "en_GB" both give "en", while "eng" and "zh-Hant" give null,
        // because each part must be exactly two characters.
        final Matcher matcher = languagePattern.matcher(localeCode);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1);
    }

    public static String formatBytes(long byteCount) {
        long divisor;
        String suffix;
        DecimalFormat decimalFormat;
        // Thresholds are powers of 1024. 1536 gives "1.5 KB", 1048576 gives "1 MB" because the
        // trailing zero is dropped, and 1023 stays "1023 B" with no decimals. DecimalFormat rounds
        // half-even by default.
        if (byteCount >= 1099511627776L) {
            divisor = 1099511627776L;
            suffix = "TB";
            decimalFormat = oneDecimalFormat;
        } else if (byteCount >= 1073741824L) {
            divisor = 1073741824L;
            suffix = "GB";
            decimalFormat = oneDecimalFormat;
        } else if (byteCount >= 1048576L) {
            divisor = 1048576L;
            suffix = "MB";
            decimalFormat = oneDecimalFormat;
        } else if (byteCount >= 1024L) {
            divisor = 1024L;
            suffix = "KB";
            decimalFormat = oneDecimalFormat;
        } else {
            divisor = 1;
            suffix = "B";
            decimalFormat = wholeNumberFormat;
        }
        return decimalFormat.format(byteCount / (double) divisor) + " " + suffix;
    }

    public static String formatMegabytes(long byteCount) {
        // Always divides by 1024 * 1024 and adds no unit, so 1572864 gives "1.5" and 1000 gives
        // "0".
        return oneDecimalFormat.format(byteCount / 1048576.0);
    }
}
