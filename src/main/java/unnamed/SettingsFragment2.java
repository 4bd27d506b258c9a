/*
 * Builds one settings page from a preference XML resource and wires its items to click handlers.
 * The same class serves the main, info and account pages, chosen by the layout id given to
 * newInstance and restored from saved state. onCreate looks up the items for that layout and
 * removes those that don't apply to an anonymous user, the locale's marketplace or the current
 * sync version, clearing their fields. On the account page only, onResume registers a connectivity
 * receiver and refreshes the device name, account e-mail, theme title and toggle states, and
 * onPause unregisters it. Moving between pages goes through the parent fragment, which must be a
 * SettingsFragment.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.settings.KindleLiteIconPreference;
import com.amazon.klite.settings.ThemePreferenceActivity;

/**
 * Settings page fragment. The preferences shown depend on the layout id it was created with.
 */
public final class SettingsFragment2 extends PreferenceFragment {
    static final String TAG = "SettingsFragment";
    /**
     * These keys are used both in the arguments bundle and in the saved-instance bundle, so
     * onCreate reads the title and layout the same way from either one.
     */
    private static final String KEY_BUNDLE_LAYOUT = "SettingsFragment.layoutId";
    private static final String KEY_BUNDLE_TITLE = "SettingsFragment.title";
    /**
     * These are the storage keys of the two local toggles. Both are read with a default of true,
     * so a toggle that was never set shows as on.
     */
    private static final String KEY_PREF_WHISPERSYNC = "SettingsFragment.userdata_collection_enabled";
    private static final String KEY_PREF_SHORTFORM_FEATURE = "SettingsFragment.buzz_feature_local_enabled";
    /**
     * Set only on the account page, between onResume and the next onPause. The null check in
     * onPause relies on it staying null on the other pages.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * True if there is no connectivity. Initialized onResume.
     */
    boolean networkUnavailable;
    /**
     * The last device name shown. It also prefills the rename dialog, so it stays null until a
     * loadDeviceName callback has stored a value.
     */
    private String deviceName;
    /**
     * The cached account e-mail. Once it is non-empty, refreshAccountName no longer fetches.
     */
    private String accountName;
    /**
     * The preference XML resource id. It picks the setup branch in onCreate, decides whether
     * onResume does any refresh work, and decides whether the home button is shown.
     */
    private int layoutId;
    /**
     * The parent fragment that hosts the page stack. Each navigation listener passes it the next
     * fragment together with the clicked preference's key.
     */
    private SettingsFragment navigator;
    private String title;
    /**
     * Only the items of the page being built are looked up, so the fields for other pages stay
     * null. Items removed in onCreate are also set back to null, so any code that touches one must
     * follow the same condition that kept it.
     */
    private Preference dataAndStoragePreference;
    private KindleLiteIconPreference deviceNamePreference;
    private Preference accountPreference;
    private Preference infoPreference;
    private Preference helpPreference;
    private Preference aboutPreference;
    private Preference termsPreference;
    private Preference privacyPreference;
    private Preference legalPreference;
    private Preference cookiePreference;
    private Preference interestAdsPreference;
    private KindleLiteIconPreference pushPreference;
    private KindleLiteIconPreference logoutPreference;
    private KindleLiteIconPreference loginPreference;
    private KindleLiteIconPreference whispersyncPreference;
    private KindleLiteIconPreference buzzPreference;
    private KindleLiteIconPreference themePreference;
    /**
     * Opens an editable dialog prefilled with the current name. A rename can start from the
     * keyboard's send, go or done action or from the save button, and both paths do the same
     * steps: show progress, send the request with a DeviceNameCallback, then close the edit
     * dialog.
     */
    private Preference.OnPreferenceClickListener deviceNameClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String dialogTitle = getString(R.string.settings_edit_device_name_title);
            final String currentName = deviceName;
            final MessageDialog dialog = new MessageDialog(getActivity(), dialogTitle, null);
            dialog.inputType = InputType.TYPE_CLASS_TEXT;
            dialog.inputText = currentName;
            dialog.editorActionListener = new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Only these three IME actions submit. For any other action the listener
                    // returns false, so the editor's default handling still runs.
                    if ((actionId == EditorInfo.IME_ACTION_SEND)
                            || (actionId == EditorInfo.IME_ACTION_GO)
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        String deviceName = view.getText().toString();

                        // The progress dialog is handed to DeviceNameCallback, which closes it on
                        // both success and error. Nothing in this listener dismisses it.
                        final LoadingDialog progressDialog = new LoadingDialog(getActivity(),
                                getString(R.string.settings_edit_device_name_in_progress));
                        progressDialog.show();

                        PfmManager pfmMngr = PfmManager.getInstance(getActivity().getApplicationContext());
                        // The customer id is read when the user submits, from a newly created auth
                        // client.
                        String cid = MapAccountHelper.newAuthClient(getActivity().getApplicationContext())
                                .getCustomerId();
                        DeviceNameCallback callback = new DeviceNameCallback(SettingsFragment2.this, progressDialog);
                        pfmMngr.renameDevice(cid, deviceName, null, callback);
                        // The edit dialog closes as soon as the request has been handed off. From
                        // then on the user sees only the progress dialog.
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }// end onEditorAction
            };

            dialog.setPositiveButton(getString(R.string.settings_edit_device_name_save),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The text is read from the dialog's own input field here, because a
                            // button click has no editor view to read it from.
                            String deviceName = dialog.inputField.getText().toString();

                            final LoadingDialog progressDialog = new LoadingDialog(getActivity(),
                                    getString(R.string.settings_edit_device_name_in_progress));
                            progressDialog.show();

                            PfmManager pfmMngr = PfmManager.getInstance(getActivity().getApplicationContext());
                            String cid = MapAccountHelper.newAuthClient(getActivity().getApplicationContext())
                                    .getCustomerId();
                            DeviceNameCallback callback = new DeviceNameCallback(SettingsFragment2.this, progressDialog);
                            pfmMngr.renameDevice(cid, deviceName, null, callback);
                            dialog.dismiss();
                        }
                    });

            dialog.setNegativeButton(getString(R.string.settings_edit_device_name_cancel),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                        // end onClick
                    });

            // Not cancelable, so this dialog closes only through save, cancel or an editor submit
            // action.
            dialog.setCancelable(false);

            dialog.show();
            return true;
        }
    };

    /**
     * Preference keys are string resources, so the resource id is turned into its string before
     * the lookup on the root screen.
     */
    private Preference findPreferenceById(int prefResId) {
        return getPreferenceScreen().findPreference(getString(prefResId));
    }

    /**
     * Return a fragment with the given layout id and title.
     */
    public static SettingsFragment2 newInstance(int layoutId, String title) {
        // Layout and title are stored as arguments so that a fragment rebuilt by the platform with
        // the no-argument constructor still knows which page it is. onCreate reads them back.
        SettingsFragment2 fragment = new SettingsFragment2();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_BUNDLE_LAYOUT, layoutId);
        arguments.putString(KEY_BUNDLE_TITLE, title);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Fetches the account e-mail shown under the sign-out item if it is not known yet.
     */
    final void refreshAccountName() {
        // onResume and async callbacks can reach this method while the fragment is detached, and
        // then getActivity would return null.
        if (!isAdded()) {
            return;
        }
        // Fetches only while the e-mail is unknown, so later resumes reuse the first successful
        // result.
        if (!StringUtils2.isEmpty(accountName)) {
            return;
        }
        UserEmailHelper.fetchUserEmail(SettingsFragment2.this.getActivity(),
                new UserEmailHelper.EmailCallback() {

                    @Override
                    public void onEmail(final String email) {
                        // A null or empty result leaves accountName unset, so the next call tries
                        // again. logoutPreference exists only for signed-in users, and onResume
                        // calls this method only for them.
                        if (!StringUtils2.isEmpty(email)) {
                            accountName = email;
                            logoutPreference.setDescription(accountName);
                        }
                    }
                });
    }

    private void setWhispersyncState(boolean state) {
        whispersyncPreference.setToggleState(state);
    }

    /**
     * Unlike refreshAccountName, this method fetches every time it is called.
     */
    final void loadDeviceName() {
        if (!isAdded()) {
            return;
        }
        // Fetched on every call, known or not: DeviceNameCallback calls this to show a new name.
        if (MapAccountHelper.isAnonymousUser(getActivity())) {
            return;
        }
        // Asks the account service for the device-name property. A null value and a failure both
        // fall back to the locally cached user info under the same property key.
        MapAccountHelper.fetchCustomerPfm(getActivity(),
                "com.amazon.dcp.sso.property.devicename",
                new MapAccountHelper.PfmCallback() {

                    @Override
                    public void onResult(String value) {
                        if (value != null) {
                            deviceName = value;
                            deviceNamePreference.setDescription(deviceName);
                        } else {
                            // The attached check guards the fallback path, which calls getActivity
                            // to get the application context.
                            if (!isAdded()) {
                                return;
                            }
                            Log.e(TAG, "Fetching device name from device cache");
                            Context applicationContext = getActivity().getApplicationContext();
                            deviceName = MapAccountHelper.getUserInfo(applicationContext,
                                    "com.amazon.dcp.sso.property.devicename");
                            deviceNamePreference.setDescription(deviceName);
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (!isAdded()) {
                            return;
                        }
                        Log.e(TAG, "Fetching device name from device cache");
                        Context applicationContext = getActivity().getApplicationContext();
                        deviceName = MapAccountHelper.getUserInfo(applicationContext,
                                "com.amazon.dcp.sso.property.devicename");
                        deviceNamePreference.setDescription(deviceName);
                    }
                });

    }

    private void setBuzzState(boolean state) {
        buzzPreference.setToggleState(state);
    }

    /**
     * The theme is read again on each call. onResume calls this method, so after the user returns
     * from the theme screen the description shows the current choice.
     */
    final void updateThemeTitle() {
        if (ThemePreferences.isDarkTheme(getActivity())) {
            themePreference.setDescription(getResources()
                    .getString(R.string.theme_title_dark));
        } else {
            themePreference.setDescription(getResources()
                    .getString(R.string.theme_title_light));
        }
    }

    /**
     * Updates the push notifications toggle.
     */
    private void setPushState(boolean state) {
        pushPreference.setToggleState(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments. For example, after a rotation the values
        // saved in onSaveInstanceState are used. With neither bundle present, layoutId keeps its
        // default of 0 and title stays null.
        Bundle arguments = getArguments();
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(KEY_BUNDLE_TITLE);
            layoutId = savedInstanceState.getInt(KEY_BUNDLE_LAYOUT);

        } else if (arguments != null) {
            title = arguments.getString(KEY_BUNDLE_TITLE);
            layoutId = arguments.getInt(KEY_BUNDLE_LAYOUT);
        }

        // Must run before any findPreferenceById call, because those searches run over the screen
        // that this call inflates.
        addPreferencesFromResource(layoutId);

        // The cast requires the parent fragment to be a SettingsFragment. Every navigation click
        // listener depends on this reference.
        navigator = (SettingsFragment) getParentFragment();

        // Read once here to decide which items exist. onResume reads it again and must reach the
        // same answer, or it would touch fields that are null.
        boolean anonymousUser = MapAccountHelper.isAnonymousUser(getActivity());

        switch (layoutId) {
            case R.xml.main_preferences:
                dataAndStoragePreference = findPreferenceById(R.string.settings_data_and_storage_key);
                dataAndStoragePreference.setOnPreferenceClickListener(dataStorageClickListener);
                accountPreference = findPreferenceById(R.string.settings_your_account_key);
                accountPreference.setOnPreferenceClickListener(accountClickListener);
                infoPreference = findPreferenceById(R.string.settings_info_key);
                infoPreference.setOnPreferenceClickListener(infoClickListener);
                helpPreference = findPreferenceById(R.string.settings_help_and_feedback_key);
                helpPreference.setOnPreferenceClickListener(helpClickListener);
                break;
            case R.xml.info_preferences:
                aboutPreference = findPreferenceById(R.string.settings_about_key);
                aboutPreference.setOnPreferenceClickListener(aboutClickListener);
                termsPreference = findPreferenceById(R.string.settings_terms_of_use_key);
                termsPreference.setOnPreferenceClickListener(termsClickListener);
                privacyPreference = findPreferenceById(R.string.settings_privacy_policy_key);
                privacyPreference.setOnPreferenceClickListener(privacyClickListener);
                legalPreference = findPreferenceById(R.string.settings_legal_notices_key);
                legalPreference.setOnPreferenceClickListener(legalClickListener);
                cookiePreference = findPreferenceById(R.string.settings_cookie_notification_key);
                interestAdsPreference = findPreferenceById(R.string.settings_interest_based_ads_notification_key);
                // The cookie and interest-based-ads items are kept only when the locale's
                // marketplace is BR. Everywhere else they are removed from the screen and their
                // fields are cleared, so their listeners are never attached.
                if (Marketplace.fromLocale(getActivity()).equals(Marketplace.BR)) {
                    cookiePreference.setOnPreferenceClickListener(cookieClickListener);
                    interestAdsPreference.setOnPreferenceClickListener(interestAdsClickListener);
                } else {
                    getPreferenceScreen().removePreference(cookiePreference);
                    getPreferenceScreen().removePreference(interestAdsPreference);
                    cookiePreference = null;
                    interestAdsPreference = null;
                }
                break;
            case R.xml.account_preferences:
                // For anonymous users the device name, sign-out, whispersync and push items are
                // removed and sign-in is kept. For signed-in users only sign-in is removed. The
                // theme item is always kept.
                deviceNamePreference = (KindleLiteIconPreference) findPreferenceById(R.string.settings_your_device_key);
                if (!anonymousUser) {
                    deviceNamePreference.setOnPreferenceClickListener(deviceNameClickListener);
                } else {
                    getPreferenceScreen().removePreference(deviceNamePreference);
                    deviceNamePreference = null;
                }
                logoutPreference = (KindleLiteIconPreference) findPreferenceById(R.string.settings_logout_key);
                if (!anonymousUser) {
                    logoutPreference.setOnPreferenceClickListener(logoutClickListener);
                } else {
                    getPreferenceScreen().removePreference(logoutPreference);
                    logoutPreference = null;
                }
                loginPreference = (KindleLiteIconPreference) findPreferenceById(R.string.settings_login_key);
                if (!anonymousUser) {
                    getPreferenceScreen().removePreference(loginPreference);
                    loginPreference = null;
                } else {
                    loginPreference.setOnPreferenceClickListener(loginClickListener);
                }
                themePreference = (KindleLiteIconPreference) findPreferenceById(R.string.settings_toggle_theme_key);
                themePreference.setOnPreferenceClickListener(themeClickListener);
                whispersyncPreference = (KindleLiteIconPreference) findPreferenceById(R.string.settings_whispersync_key);
                if (!anonymousUser) {
                    whispersyncPreference.setOnPreferenceClickListener(whispersyncClickListener);
                } else {
                    getPreferenceScreen().removePreference(whispersyncPreference);
                    whispersyncPreference = null;
                }

                buzzPreference = (KindleLiteIconPreference) findPreferenceById(R.string.settings_buzz_key);
                // The buzz item is kept only when the current sync version equals VERSION_1 or
                // VERSION_2. onResume repeats this exact test before it touches buzzPreference.
                final int version = BuzzSyncHelper.getCurrentVersion();
                if (version == BuzzSyncHelper.Version.VERSION_1 || version == BuzzSyncHelper.Version.VERSION_2) {
                    buzzPreference.setOnPreferenceClickListener(buzzClickListener);
                } else {
                    getPreferenceScreen().removePreference(buzzPreference);
                    buzzPreference = null;
                }
                pushPreference = (KindleLiteIconPreference) findPreferenceById(R.string.settings_push_notifications_key);
                if (!anonymousUser) {
                    pushPreference.setOnPreferenceClickListener(pushClickListener);
                } else {
                    getPreferenceScreen().removePreference(pushPreference);
                    pushPreference = null;
                }

                break;
            default: // nothing to setup
                break;
        }// end switch
    }// end onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        activity.setActionBarTitle(title);
        // The action bar title comes from the stored title. The home button is shown on every page
        // except the main one.
        activity.setShowHome(layoutId != R.xml.main_preferences);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers the main and info pages, which never register a receiver, and
        // keeps this method from unregistering twice.
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean anonymousUser = MapAccountHelper.isAnonymousUser(getActivity());
        // All refresh work is limited to the account page, because the other layouts have none of
        // these items.
        if (layoutId == R.xml.account_preferences) {
            // Sets the baseline before registering the receiver, so AccountConnectivityReceiver refreshes
            // only on a real change in connectivity.
            networkUnavailable = !NetworkUtils.isOnline(getActivity());
            // The receiver gets this fragment so it can compare against networkUnavailable and
            // trigger refreshes. Each resume registers a new receiver, which the next onPause
            // removes.
            connectivityReceiver = new AccountConnectivityReceiver(this);
            getActivity().registerReceiver(connectivityReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));

            // Every refresh below that touches a user-only item is guarded by the same anonymous
            // test as onCreate. For an anonymous user those fields are null.
            if (!anonymousUser) {
                loadDeviceName();
            }
            updateThemeTitle();
            if (!anonymousUser) {
                refreshAccountName();
            }

            if (!anonymousUser) {
                // The whispersync toggle shows the stored flag, defaulting to true, so a value
                // written in the dialog appears again on the next resume.
                Preferences preferences = Preferences.getInstance(SettingsFragment2.this.getActivity());
                setWhispersyncState(preferences.getBoolean(KEY_PREF_WHISPERSYNC, true));
            }

            // Same version test as onCreate, so buzzPreference is non-null whenever setBuzzState
            // runs here.
            final int version = BuzzSyncHelper.getCurrentVersion();
            if (version == BuzzSyncHelper.Version.VERSION_1 || version == BuzzSyncHelper.Version.VERSION_2) {
                Preferences preferences = Preferences.getInstance(SettingsFragment2.this.getActivity());
                setBuzzState(preferences.getBoolean(KEY_PREF_SHORTFORM_FEATURE, true));
            }

            if (!anonymousUser) {
                // The push toggle mirrors the state held by the registration manager rather than a
                // local preference.
                boolean pushState = PushRegistrationManager.getInstance(getActivity()).isNotificationsEnabled();
                setPushState(pushState);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Title and layout are saved so that onCreate can restore them ahead of the arguments.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(KEY_BUNDLE_TITLE, title);
        savedInstanceState.putInt(KEY_BUNDLE_LAYOUT, layoutId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // remove padding from the list
        View listView = view.findViewById(android.R.id.list);
        // The list is looked up by the platform's standard list id and may be absent from the
        // view, hence the check.
        if (listView != null) {
            listView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Each navigation listener hands the parent a new fragment along with the clicked preference's
     * key.
     */
    private Preference.OnPreferenceClickListener dataStorageClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "data and storage");
                    navigator.showFragment(StorageManagementFragment.newInstance(), preference.getKey());
                    return true;
                }
            };
    private Preference.OnPreferenceClickListener accountClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "your account");
                    // The account and info pages are new instances of this same class, each with a
                    // different layout id and title.
                    navigator.showFragment(newInstance(R.xml.account_preferences,
                            getString(R.string.settings_your_account)), preference.getKey());
                    return true;
                }
            };
    private Preference.OnPreferenceClickListener infoClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "info");
                    navigator.showFragment(newInstance(R.xml.info_preferences,
                            getString(R.string.settings_info)), preference.getKey());
                    return false;
                }
            };
    private Preference.OnPreferenceClickListener helpClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "help and feedback");
                    // Anonymous users who are online start web sign-in with the remember flag set
                    // to true, and anonymous users who are offline get the no-connection dialog.
                    // Signed-in users who are offline get a metric and the generic error dialog.
                    // Only signed-in users who are online reach the feedback page.
                    if (MapAccountHelper.isAnonymousUser(getActivity())) {
                        if (!NetworkUtils.isOnline(getActivity())) {
                            MapAccountHelper.showErrorDialog(getActivity(),
                                    getString(R.string.error_dialog_no_connection_message),
                                    true, 0);
                        } else {
                            Context context = getActivity().getApplicationContext();
                            AuthRequest2 authRequest = AuthRequest2.WebviewSignin;
                            MapAccountHelper.registerAccount(getActivity(), authRequest,
                                    new LoginCallbackImpl(SettingsFragment2.this, true));
                        }
                        return true;
                    } else if (!NetworkUtils.isOnline(getActivity().getApplicationContext())) {
                        Metrics.logAccumulatedEvent(Metrics.Screen.SETTINGS,
                                Metrics.EventName.NO_NETWORK_ERROR_DIALOG, 1d, getActivity());
                        MessageDialog.showErrorDialog(getActivity());
                        return false;
                    }
                    navigator.showFragment(UserFeedbackFragment.newInstance(), preference.getKey());
                    return true;
                }
            };
    private Preference.OnPreferenceClickListener aboutClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "about");
                    navigator.showFragment(InformationAboutFragment.newInstance(), preference
                            .getKey());
                    return true;
                }
            };
    private Preference.OnPreferenceClickListener termsClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "terms of use");
                    String termsTitle = getString(R.string.settings_terms_of_use);
                    // Each link listener builds its URL from the locale's marketplace, passes it
                    // to openLink, and then records a settings-to-page screen pair. The pair is
                    // recorded even when openLink only shows the offline dialog.
                    String url = Marketplace.fromLocale(getActivity()).getHelpUrl();
                    openLink(termsTitle, url, preference.getKey());
                    ReadingStreamsLogger.getInstance(getActivity())
                            .recordScreenPair(ReadingStreamsLogger.Screen.SETTINGS,
                                    ReadingStreamsLogger.Screen.TERMS_OF_USE);
                    return true;
                }
            };
    private Preference.OnPreferenceClickListener legalClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "legal notices");
                    String legalTitle = getString(R.string.settings_legal_notices);
                    Marketplace marketplace = Marketplace.fromLocale(getActivity());
                    // The legal, cookie and interest-ads URLs are built from a marketplace path
                    // field through buildUri, while the terms and privacy URLs come from
                    // ready-made getters.
                    String url = marketplace.buildUri(marketplace.aboutPath).build().toString();
                    openLink(legalTitle, url, preference.getKey());
                    ReadingStreamsLogger.getInstance(getActivity())
                            .recordScreenPair(ReadingStreamsLogger.Screen.SETTINGS,
                                    ReadingStreamsLogger.Screen.LEGAL_NOTICES);
                    return true;
                }
            };
    private Preference.OnPreferenceClickListener privacyClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "privacy policy");
                    String privacyTitle = getString(R.string.settings_privacy_policy);
                    String url = Marketplace.fromLocale(getActivity()).getFeedbackUrl();
                    openLink(privacyTitle, url, preference.getKey());
                    ReadingStreamsLogger.getInstance(getActivity().getBaseContext())
                            .recordScreenPair(ReadingStreamsLogger.Screen.SETTINGS,
                                    ReadingStreamsLogger.Screen.PRIVACY_POLICY);
                    return true;
                }
            };
    private Preference.OnPreferenceClickListener cookieClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "cookie notification");
                    String cookieNotificationTitle = getString(R.string.settings_cookie_notification);
                    Marketplace marketplace = Marketplace.fromLocale(getActivity());
                    String url = marketplace.buildUri(marketplace.accountPath).build().toString();
                    openLink(cookieNotificationTitle, url, preference.getKey());
                    ReadingStreamsLogger.getInstance(getActivity().getBaseContext())
                            .recordScreenPair(ReadingStreamsLogger.Screen.SETTINGS,
                                    ReadingStreamsLogger.Screen.COOKIE_NOTIFICATION);
                    return true;
                }
            };
    private Preference.OnPreferenceClickListener interestAdsClickListener = new
            Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i(TAG, "interest based ads notification");
                    String interestAdsNotificationTitle =
                            getString(R.string.settings_interest_based_ads_notification);
                    Marketplace marketplace = Marketplace.fromLocale(getActivity());
                    String url = marketplace.buildUri(marketplace.bookPath).build().toString();
                    openLink(interestAdsNotificationTitle, url, preference.getKey());
                    ReadingStreamsLogger.getInstance(getActivity().getBaseContext())
                            .recordScreenPair(ReadingStreamsLogger.Screen.SETTINGS,
                                    ReadingStreamsLogger.Screen.INTEREST_BASED_ADS_NOTIFICATION);
                    return true;
                }
            };
    /**
     * Opens the theme selection screen.
     */
    private Preference.OnPreferenceClickListener themeClickListener =
            new ClickThrottledPreferenceListener() {

                @Override
                public boolean onClicked() {
                    Log.i(TAG, "starting theme switch activity");
                    // The current theme goes along as the IsDark extra. Because the activity, not
                    // this fragment, starts the screen, the result for request code 1 is delivered
                    // to the activity.
                    Intent i = new Intent(getActivity(), ThemePreferenceActivity.class);
                    i.putExtra("IsDark", ThemePreferences.isDarkTheme(getActivity()));
                    getActivity().startActivityForResult(i, 1);
                    return true;
                }
            };
    /**
     * The whispersync preference click listener responsible for the dialog.
     */
    private Preference.OnPreferenceClickListener whispersyncClickListener = new ClickThrottledPreferenceListener() {
        @Override
        public boolean onClicked() {
            final MessageDialog dialog = new MessageDialog(getActivity(),
                    R.string.settings_whispersync_dialog_title, R.string.settings_whispersync_dialog_message);
            final Preferences preferences = Preferences.getInstance(getActivity());
            // The stored flag, read once when the dialog opens, decides both the button text and
            // the value written. For example, stored true shows disable, writes false and logs
            // TELEMETRY_TOGGLE_OFF_COUNT.
            final boolean userDataCollectionEnabled = preferences.getBoolean(KEY_PREF_WHISPERSYNC, true);

            int positiveButtonText;
            if (userDataCollectionEnabled) {
                positiveButtonText = R.string.settings_whispersync_dialog_button_disable;
            } else {
                positiveButtonText = R.string.settings_whispersync_dialog_button_enable;
            }

            dialog.setPositiveButtonResource(positiveButtonText, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Set on local storage
                    preferences.setBoolean(KEY_PREF_WHISPERSYNC, !userDataCollectionEnabled);

                    // The toggle on screen is set to the value just written, so it matches storage
                    // without waiting for a resume.
                    setWhispersyncState(!userDataCollectionEnabled);

                    // Log the toggle
                    final Metrics.EventName event = userDataCollectionEnabled ?
                            Metrics.EventName.TELEMETRY_TOGGLE_OFF_COUNT : Metrics.EventName.TELEMETRY_TOGGLE_ON_COUNT;
                    // The toggle event is logged first. After that the reading-streams logger is
                    // flushed, the metrics are reset and the metrics manager is released, in that
                    // order.
                    Metrics.logAccumulatedEvent(Metrics.Screen.SETTINGS, event, 1d, getActivity().getBaseContext());
                    ReadingStreamsLogger.flushInstance();

                    Metrics.reset();
                    final MetricsManager metricsManager = MetricsManager.getInstance(getActivity());
                    metricsManager.release();

                    dialog.dismiss();
                }// end onClick
            });

            dialog.setNegativeButtonResource(R.string.settings_whispersync_dialog_button_cancel,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

            dialog.setCancelable(false);
            dialog.show();

            return true;
        }
    };
    /**
     * The buzz/shortform preference click listener responsible for the dialog.
     */
    private Preference.OnPreferenceClickListener buzzClickListener = new ClickThrottledPreferenceListener() {
        @Override
        public boolean onClicked() {
            final MessageDialog dialog = new MessageDialog(getActivity(),
                    "LITE READS",
                    "Lite Reads is an experimental BETA feature for Kindle Lite customers, this feature can be disabled here.");
            final Preferences preferences = Preferences.getInstance(getActivity());
            // Same pattern as whispersync, under its own key. For example, stored true shows
            // disable, logs FEATURE_DISABLED_LOCALLY and writes false.
            final boolean userDataCollectionEnabled = preferences.getBoolean(KEY_PREF_SHORTFORM_FEATURE, true);

            int positiveButtonText;
            if (userDataCollectionEnabled) {
                positiveButtonText = R.string.settings_whispersync_dialog_button_disable;
            } else {
                positiveButtonText = R.string.settings_whispersync_dialog_button_enable;
            }

            dialog.setPositiveButtonResource(positiveButtonText, new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    final Metrics.EventName event = userDataCollectionEnabled ?
                            Metrics.EventName.FEATURE_DISABLED_LOCALLY : Metrics.EventName.FEATURE_ENABLED_LOCALLY;
                    Metrics.logAccumulatedEvent(Metrics.Screen.SHORT_FORM_CONTENT, event, 1d, getActivity());

                    // Set on local storage
                    preferences.setBoolean(KEY_PREF_SHORTFORM_FEATURE, !userDataCollectionEnabled);

                    // The value is written and the toggle updated before the activity is
                    // recreated, so the rebuilt activity and this page both read the new value.
                    setBuzzState(!userDataCollectionEnabled);

                    // Recreate the activity to apply the change
                    getActivity().recreate();

                    dialog.dismiss();
                }// end onClick
            });

            dialog.setNegativeButtonResource(R.string.settings_whispersync_dialog_button_cancel,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

            dialog.setCancelable(false);
            dialog.show();

            return true;
        }
    };
    private Preference.OnPreferenceClickListener pushClickListener = new Preference
            .OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // When offline, a click shows the error dialog and returns false, leaving the toggle
            // and the registration as they were.
            if (!NetworkUtils.isOnline(getActivity())) {
                MessageDialog.showErrorDialog(getActivity());
                return false;
            }

            // The current state is captured once. It selects the progress text, the requested
            // state (its inverse) and the value restored on failure.
            final boolean enabled = PushRegistrationManager.getInstance(getActivity()).isNotificationsEnabled();

            final LoadingDialog dialog = new LoadingDialog(getActivity(),
                    enabled ? R.string.notifications_disabling_message : R.string.notifications_enabling_message);
            // The toggle flips before the request finishes. For example, enabled true shows the
            // disabling message, sets the toggle off and calls register(false). If that fails, the
            // toggle goes back to true and an error dialog appears.
            setPushState(!enabled);
            dialog.show();
            PushRegistrationManager.getInstance(getActivity()).register(!enabled, new PushRegistrationManager.RegistrationCallback() {
                @Override
                public void onSuccess() {
                    dialog.dismiss();
                }

                @Override
                public void onFailure() {
                    if (!isAdded()) {
                        return; // the fragment may be detached by now
                    }
                    dialog.dismiss();
                    setPushState(enabled);
                    MessageDialog.showDialogWithResources(getActivity(),
                            R.string.notifications_registration_error_title,
                            R.string.notifications_registration_error_message,
                            null);
                }
            });
            return true;
        }
    };

    /**
     * The login preference click listener responsible for the dialog.
     */
    private Preference.OnPreferenceClickListener loginClickListener =
            new ClickThrottledPreferenceListener() {

                @Override
                public boolean onClicked() {
                    Log.i(TAG, "login or register from anonymous access");

                    // The checkbox value is passed through LoginCallbackImpl to routeAfterLogin as
                    // its remember flag.
                    final CheckboxDialog dialog = new CheckboxDialog(getActivity(),
                            getString(R.string.settings_login_from_anonymous_title),
                            getString(R.string.settings_login_from_anonymous_description),
                            getString(R.string.settings_login_from_anonymous_checkbox_label));

                    dialog.setButtons(getString(R.string.settings_login_from_anonymous_button_login),
                            getString(R.string.dialog_cancel_button), new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            boolean save = dialog.checkBox.isChecked();
                            // When offline, the login dialog stays open behind the no-connection
                            // dialog. It is dismissed only after registration has started.
                            if (!NetworkUtils.isOnline(getActivity())) {
                                MapAccountHelper.showErrorDialog(getActivity(),
                                        getString(R.string.error_dialog_no_connection_message),
                                        true, 0);
                                return;
                            }
                            Context context = getActivity().getApplicationContext();
                            AuthRequest2 authRequest = AuthRequest2.WebviewSignin;
                            MapAccountHelper.registerAccount(getActivity(), authRequest,
                                    new LoginCallbackImpl(SettingsFragment2.this, save));
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    return true;
                }
            };

    /**
     * Shows the sign-out confirmation dialog.
     */
    private Preference.OnPreferenceClickListener logoutClickListener =
            new ClickThrottledPreferenceListener() {

                @Override
                public boolean onClicked() {
                    Log.i(TAG, "logout");
                    final Activity activity = getActivity();
                    final MessageDialog dialog = new MessageDialog(
                            activity,
                            activity.getString(R.string.deregister_dialog_title),
                            activity.getString(R.string.deregister_dialog_message));
                    // This dialog is cancelable, unlike the others here. Confirm and cancel are
                    // handled by SignOutConfirmListener and SignOutCancelListener, which both
                    // receive the dialog so they can close it.
                    dialog.setCancelable(true);
                    dialog.setPositiveButton(
                            activity.getString(R.string.deregister_dialog_positive_button),
                            new SignOutConfirmListener(dialog, activity));
                    dialog.setNegativeButton(
                            activity.getString(R.string.deregister_dialog_negative_button),
                            new SignOutCancelListener(dialog));

                    dialog.show();
                    return true;
                }
            };

    /**
     * Opens the link in an external viewer, or shows an error dialog when offline.
     *
     * @param title not used
     * @param url   Link to the webpage
     * @param key   not used
     */
    private void openLink(String title, String url, String key) {
        // When offline, a no-network metric is logged and the error dialog is shown instead of
        // starting a viewer.
        if (!NetworkUtils.isOnline(getActivity())) {
            Metrics.logAccumulatedEvent(Metrics.Screen.SETTINGS,
                    Metrics.EventName.NO_NETWORK_ERROR_DIALOG, 1d, getActivity());
            MessageDialog.showErrorDialog(getActivity());
            return;
        }

        // An ACTION_VIEW intent for the parsed URL lets the system choose which app opens it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
