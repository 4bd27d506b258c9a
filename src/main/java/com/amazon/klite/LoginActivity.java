/*
 * Shows the sign-in screen as one of two panels: a welcome form with sign-in, create-account and
 * continue-without-account actions, or an account-linked panel that greets a known user. onCreate
 * configures SisRegistration, binds views, resolves country of residence and preferred marketplace
 * (stored account info first, intent extras second) and fills the legal lines with links picked by
 * marketplace. onResume picks the panel on every return to the screen, and showLoginForm wires the
 * form's buttons. A successful sign-in goes through routeAfterLogin; an error goes through
 * showLoginError, which shows a dialog and re-shows the form. Static fields shared by all
 * instances decide when the deprecation notice is shown.
 */
package com.amazon.klite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.klite.common.SVGPathImageView;

import unnamed.AccessibilityUtils;
import unnamed.AppUtils;
import unnamed.AuthRequest2;
import unnamed.DeprecationNotice;
import unnamed.LoginNavigator;
import unnamed.MapAccountHelper;
import unnamed.Marketplace;
import unnamed.NetworkUtils;
import unnamed.ReadingStreamsLogger;
import unnamed.RegionConfig;
import unnamed.SisRegistration;
import unnamed.StringUtils2;
import unnamed.UserEmailHelper;
import unnamed.ViewUtils;

public class LoginActivity extends Activity {

    /**
     * Font scale seen on the last resume, shared by all instances. It starts at 0, so the first
     * resume always counts as a change for any nonzero scale.
     */
    private static float lastFontScale;
    /**
     * True once the deprecation notice has been shown. It is cleared when the font scale changes
     * or by resetRefreshFlag, and while it is false onResume shows the notice again.
     */
    private static boolean needsRefresh = false;

    /**
     * Setting this to the current font scale stops the next onResume from treating that scale as a
     * change.
     */
    public static void setLastFontScale(float lastFontScale) {
        LoginActivity.lastFontScale = lastFontScale;
    }

    /**
     * Makes the next onResume show the deprecation notice again, even if the font scale is
     * unchanged.
     */
    public static void resetRefreshFlag() {
        LoginActivity.needsRefresh = false;
    }

    /**
     * Layout elements
     */
    private RelativeLayout welcomeLayout;
    private Button loginButton;
    private Button registerButton;
    private TextView anonymousButton;
    private RelativeLayout ssoLayout;
    private Button mSSOContinueButton;
    TextView mSSOUserWelcomeText;
    TextView mSSOEmailTextView;

    /**
     * App Logo
     */
    private SVGPathImageView ssoLogo;

    /**
     * If the user is signed in with SSO, this allows them to switch accounts
     */
    private TextView mSwitchAccountsTextView;

    /**
     * Legal disclaimer lines
     */
    TextView legalTermsLine1, legalTermsLine2, legalTermsLine3, legalTermsLine4;

    /**
     * Holds the stored COR value, or the "cor" intent extra when that is empty; it may end up
     * null. It is passed to routeAfterLogin and startUserInitialization.
     */
    String countryOfResidence;
    /**
     * Holds the stored PFM value, or the "pfm" intent extra when that is empty. It chooses the
     * marketplace for the legal text and is passed to startUserInitialization.
     */
    private String preferredMarketplace;
    /**
     * Read fresh in each onResume and compared with the shared lastFontScale.
     */
    private float fontScale;

    /**
     * Shows the login error after a short delay and returns to the login form.
     */
    private void showLoginError(final String err, final int sisStatusCode) {
        // Runs 50 ms later through AppUtils. The dialog's boolean is true only when sisStatusCode
        // is 200; for example, 500 gives false. The form is then reset to the welcome panel with
        // fresh listeners.
        AppUtils.postDelayed(50L, new Runnable() {
            @Override
            public void run() {
                MapAccountHelper.showErrorDialog(LoginActivity.this, err, sisStatusCode == 200, 0);
                showLoginForm();
            }
        });
    }

    private void showNetworkDialog() {
        // Used in place of starting any sign-in flow when NetworkUtils reports the device offline.
        MapAccountHelper.showErrorDialog(this, getString(R.string.error_dialog_no_connection_message), true, 0);
    }

    /**
     * Hides the account-linked panel and logo, shows the welcome panel and binds the three form
     * buttons. Because setOnClickListener replaces any earlier listener, repeated calls do not
     * stack handlers. It needs the views bound in onCreate.
     */
    public final void showLoginForm() {
        /*
         * Metrics event for displaying login screen
         */
        ReadingStreamsLogger.getInstance(LoginActivity.this).recordEventFlush(ReadingStreamsLogger.Screen.LOGIN);

        ssoLayout.setVisibility(View.GONE);
        ssoLogo.setVisibility(View.GONE);
        welcomeLayout.setVisibility(View.VISIBLE);
        // Starts the web sign-in flow, but only when online; otherwise it shows the no-connection
        // dialog.
        loginButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Starts the sign-in flow when the sign in button is tapped
             */
            @Override
            public final void onClick(View v) {
                if (NetworkUtils.isOnline(LoginActivity.this)) {
                    MapAccountHelper.registerAccount(LoginActivity.this, AuthRequest2.WebviewSignin,
                            new MapAccountHelper.LoginCallback() {
                                @Override
                                public final void onCancel() {
                                    // User canceled sign in
                                }

                                @Override
                                public final void onError(int sisStatusCode, String err) {
                                    showLoginError(err, sisStatusCode);
                                }

                                @Override
                                public final void onSuccess(String cor, boolean showUJW) {
                                    // Routes on with the country returned by sign-in and the one
                                    // resolved in onCreate. On cancel the form stays as it is.
                                    MapAccountHelper.routeAfterLogin(LoginActivity.this, cor, null, showUJW, false, false, countryOfResidence);
                                }
                            });
                } else {
                    showNetworkDialog();
                }
                // The LOGIN-to-LOGIN screen pair is recorded on every tap, online or not, after
                // the flow is started or the dialog is shown.
                ReadingStreamsLogger.getInstance(getBaseContext()).recordScreenPair(ReadingStreamsLogger.Screen.LOGIN, ReadingStreamsLogger.Screen.LOGIN);
            }
        });

        // Same steps as the sign-in button, but this starts the create-account flow.
        registerButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Starts the account creation flow when the sign up button is tapped
             */
            @Override
            public final void onClick(View v) {
                if (NetworkUtils.isOnline(LoginActivity.this)) {
                    MapAccountHelper.registerAccount(LoginActivity.this, AuthRequest2.WebviewCreateAccount,
                            new MapAccountHelper.LoginCallback() {
                                @Override
                                // User canceled sign in
                                public final void onCancel() {
                                }

                                @Override
                                public final void onError(int sisStatusCode, String err) {
                                    showLoginError(err, sisStatusCode);
                                }

                                @Override
                                public final void onSuccess(String cor, boolean showUJW) {
                                    MapAccountHelper.routeAfterLogin(LoginActivity.this, cor, null, showUJW, false, false, countryOfResidence);
                                }
                            });
                } else {
                    showNetworkDialog();
                }
                ReadingStreamsLogger.getInstance(getBaseContext()).recordScreenPair(ReadingStreamsLogger.Screen.LOGIN, ReadingStreamsLogger.Screen.LOGIN);
            }
        });

        // Continues without an account and with no connectivity check, passing both resolved
        // values even when they are null.
        anonymousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LoginNavigator.startUserInitialization(LoginActivity.this, null, true, true, false, false, countryOfResidence, preferredMarketplace);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find anything.
        setContentView(R.layout.activity_login);

        AppUtils.doNothing();

        /**
         * Configure the SIS registration on launch of Login activity
         */
        SisRegistration.setSecondaryKey(getString(R.string.app_name_sis));
        // Keys, user identifier and the logging switch are all set before startNetworkTask runs.
        // The identifier is the country code of the device's region.
        SisRegistration.setApplicationKey(getString(R.string.app_key));
        SisRegistration.setUserIdentifier(RegionConfig.fromDevice(this).countryCode);
        SisRegistration.disableLogging();
        SisRegistration.startNetworkTask(this);

        /**
         * Initialize layout views
         */
        welcomeLayout = findViewById(R.id.activity_login_welcome_layout);
        loginButton = findViewById(R.id.activity_login_login_button);
        registerButton = findViewById(R.id.activity_login_register_button);
        anonymousButton = findViewById(R.id.activity_login_anonymous_access_button);
        ssoLogo = findViewById(R.id.app_logo_sso);
        ssoLayout = findViewById(R.id.activity_login_sso_layout);
        mSSOUserWelcomeText = findViewById(R.id.activity_login_sso_user_welcome_text);
        mSSOEmailTextView = findViewById(R.id.activity_login_sso_email);
        mSSOContinueButton = findViewById(R.id.activity_login_sso_continue_button);
        mSwitchAccountsTextView = findViewById(R.id.activity_login_sso_switch_accounts);
        legalTermsLine1 = findViewById(R.id.activity_login_legal_terms_line_1);
        legalTermsLine2 = findViewById(R.id.activity_login_legal_terms_line_2);
        legalTermsLine3 = findViewById(R.id.activity_login_legal_terms_line_3);
        legalTermsLine4 = findViewById(R.id.activity_login_legal_terms_line_4);

        countryOfResidence = MapAccountHelper.getUserInfo(this, "COR");
        // Stored account info takes priority; the intent extra is read only when StringUtils2
        // reports the stored value empty, and it may be null too.
        if (StringUtils2.isEmpty(countryOfResidence)) {
            Intent intent = getIntent();
            countryOfResidence = intent.getStringExtra("cor");
        }

        preferredMarketplace = MapAccountHelper.getUserInfo(this, "PFM");
        if (StringUtils2.isEmpty(preferredMarketplace)) {
            Intent intent = getIntent();
            preferredMarketplace = intent.getStringExtra("pfm");
        }

        // For BR, four lines are filled with fixed Portuguese text and four links. Every other
        // marketplace gets three lines from string resources, with two links built from the
        // marketplace's own URLs.
        final Marketplace marketplace = Marketplace.fromMarketplaceId(this, preferredMarketplace);
        if (marketplace == Marketplace.BR) {
            String premiumText = "Termos de Uso da Loja Livros";

            final URLSpan termsSpan = AppUtils.createLinkSpan(this, "https://www.store.example/gp/help/customer/display.html?nodeId=201014950");
            SpannableString premiumStringBuilder = AppUtils.createColoredLink(premiumText, getResources().getColor(R.color.textLinksLight), termsSpan);

            String detailsText = "Notificação de Privacidade";
            final URLSpan privacySpan = AppUtils.createLinkSpan(this, "https://www.store.example/gp/help/customer/display.html/ref=ap_signin_notification_privacy_notice?ie=UTF8&nodeId=201283950");
            SpannableString detailsStringBuilder = AppUtils.createColoredLink(detailsText, getResources().getColor(R.color.textLinksLight), privacySpan);

            String cookieText = "Notificação de Cookies";
            final URLSpan cookiesSpan = AppUtils.createLinkSpan(this, "https://www.store.example/gp/help/customer/display.html/?nodeId=201890250");
            SpannableString cookieStringBuilder = AppUtils.createColoredLink(cookieText, getResources().getColor(R.color.textLinksLight), cookiesSpan);

            String audibleText = "Notificação de Anúncios Baseados em Interesse";
            final URLSpan audibleSpan = AppUtils.createLinkSpan(this, "https://www.store.example/gp/help/customer/display.html?nodeId=201283970");
            SpannableString audibleStringBuilder = AppUtils.createColoredLink(audibleText, getResources().getColor(R.color.textLinksLight), audibleSpan);

            legalTermsLine1.setText(TextUtils.concat("Ao fazer login, você concorda com os ", premiumStringBuilder, "."));
            legalTermsLine2.setText(TextUtils.concat("Por favor verifique a ", detailsStringBuilder, ","));
            legalTermsLine3.setText(TextUtils.concat(cookieStringBuilder));
            legalTermsLine4.setText(TextUtils.concat(" e a ", audibleStringBuilder, "."));

            // LinkMovementMethod makes the link spans inside each line respond to taps.
            legalTermsLine1.setMovementMethod(LinkMovementMethod.getInstance());
            legalTermsLine2.setMovementMethod(LinkMovementMethod.getInstance());
            legalTermsLine3.setMovementMethod(LinkMovementMethod.getInstance());
            legalTermsLine4.setMovementMethod(LinkMovementMethod.getInstance());
            // With accessibility reported as enabled, a tap anywhere on the line fires its span
            // directly. Otherwise this listener does nothing, and only a tap on the span text
            // opens the link.
            legalTermsLine1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccessibilityUtils.isAccessibilityEnabled(LoginActivity.this)) {
                        termsSpan.onClick(legalTermsLine1);
                    }
                }
            });

            legalTermsLine2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccessibilityUtils.isAccessibilityEnabled(LoginActivity.this)) {
                        privacySpan.onClick(legalTermsLine2);
                    }
                }
            });
            legalTermsLine3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccessibilityUtils.isAccessibilityEnabled(LoginActivity.this)) {
                        cookiesSpan.onClick(legalTermsLine3);
                    }
                }
            });
            legalTermsLine4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccessibilityUtils.isAccessibilityEnabled(LoginActivity.this)) {
                        audibleSpan.onClick(legalTermsLine4);
                    }
                }
            });
        } else {
            //we need to populate each legal disclaimer line
            String premiumText = getString(R.string.terms_of_use);
            // Link targets come from the resolved marketplace's help and feedback URLs, so each
            // region links to its own pages.
            final URLSpan termsSpan = AppUtils.createLinkSpan(this, marketplace.getHelpUrl());
            SpannableString premiumStringBuilder = AppUtils.createColoredLink(premiumText, getResources().getColor(R.color.textLinksLight), termsSpan);

            // The privacy text is a resource format filled with the marketplace domain after
            // StringUtils2.formatDomain.
            String detailsText = String.format(getString(R.string.privacy_policy), StringUtils2.formatDomain(marketplace.domain));
            final URLSpan privacySpan = AppUtils.createLinkSpan(this, marketplace.getFeedbackUrl());
            SpannableString detailsStringBuilder = AppUtils.createColoredLink(detailsText, getResources().getColor(R.color.textLinksLight), privacySpan);

            legalTermsLine1.setText(getString(R.string.login_legal_description_1));
            legalTermsLine2.setText(TextUtils.concat(getString(R.string.login_legal_description_2), premiumStringBuilder));
            legalTermsLine3.setText(TextUtils.concat(getString(R.string.login_legal_description_3), detailsStringBuilder));

            legalTermsLine2.setMovementMethod(LinkMovementMethod.getInstance());
            legalTermsLine3.setMovementMethod(LinkMovementMethod.getInstance());
            // Same accessibility rule as in the BR branch: whole-line taps fire the link only when
            // accessibility is enabled.
            legalTermsLine2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccessibilityUtils.isAccessibilityEnabled(LoginActivity.this)) {
                        termsSpan.onClick(legalTermsLine2);
                    }
                }
            });
            legalTermsLine3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccessibilityUtils.isAccessibilityEnabled(LoginActivity.this)) {
                        privacySpan.onClick(legalTermsLine3);
                    }
                }
            });
        }

        // Both listeners stay registered and run on every layout pass. Focus moves to the main
        // button of whichever panel is visible, so it follows each switch made by onResume or
        // showLoginForm.
        welcomeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                if (welcomeLayout.getVisibility() == View.VISIBLE) {
                    ViewUtils.focusView(loginButton);
                }
            }
        });
        ssoLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                if (ssoLayout.getVisibility() == View.VISIBLE) {
                    ViewUtils.focusView(mSSOContinueButton);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        fontScale = getResources().getConfiguration().fontScale;
        // A changed scale clears needsRefresh so the notice shows below. For example, scale 1.0
        // then 1.3 shows it on both resumes, while 1.0 then 1.0 shows it only once.
        if (Float.compare(lastFontScale, fontScale) != 0) {
            lastFontScale = fontScale;
            needsRefresh = false;
        }
        if (!needsRefresh) {
            DeprecationNotice.show(this);
            needsRefresh = true;
        }
        // Decided afresh on each resume, so coming back to this screen can switch between the two
        // panels.
        if (LoginNavigator.shouldShowCountryPicker(this)) {
            //if this is linked to SSO setup the SSO page
            Log.i("LoginActivity", "SSO account detected");

            welcomeLayout.setVisibility(View.GONE);
            ssoLayout.setVisibility(View.VISIBLE);
            ssoLogo.setVisibility(View.VISIBLE);

            //Set the correct email address
            UserEmailHelper.fetchUserEmail(LoginActivity.this, new UserEmailHelper.EmailCallback() {
                @Override
                public final void onEmail(String email) {
                    if (isFinishing()) {
                        return;
                    }
                    if (StringUtils2.isEmpty(email)) {
                        return;
                    }
                    mSSOEmailTextView.setVisibility(View.VISIBLE);
                    mSSOEmailTextView.setText(email);
                }
            });

            // The default greeting stays unless a first name is found below.
            mSSOUserWelcomeText.setText(getString(R.string.sso_hello_default_text));
            // An empty result or a failure both fall back to the first name stored on the account.
            // In that fallback the value is checked only for null before it replaces the greeting.
            MapAccountHelper.fetchCustomerPfm(getApplicationContext(), "com.amazon.dcp.sso.property.firstname",
                    new MapAccountHelper.PfmCallback() {
                        @Override
                        public final void onResult(String value) {
                            if (StringUtils2.isEmpty(value)) {
                                // Fall back to retrieving first name from MAP
                                value = MapAccountHelper.getUserInfo(LoginActivity.this,
                                        "com.amazon.dcp.sso.property.firstname");
                                if (value != null) {
                                    mSSOUserWelcomeText.setText(getString(R.string.sso_hello_text, value));
                                }
                            } else {
                                mSSOUserWelcomeText.setText(getString(R.string.sso_hello_text, value));
                            }
                        }

                        @Override
                        public final void onFailure() {
                            // Fall back to retrieving first name from MAP
                            String firstName = MapAccountHelper.getUserInfo(LoginActivity.this,
                                    "com.amazon.dcp.sso.property.firstname");
                            if (firstName != null) {
                                mSSOUserWelcomeText.setText(getString(R.string.sso_hello_text, firstName));
                            }
                        }
                    });

            //give the option to switch accounts
            mSwitchAccountsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (NetworkUtils.isOnline(LoginActivity.this)) {
                        MapAccountHelper.registerAccount(LoginActivity.this, AuthRequest2.WebviewSignin,
                                new MapAccountHelper.LoginCallback() {
                                    @Override
                                    public final void onCancel() {
                                        // Canceled
                                    }

                                    @Override
                                    public final void onError(int sisStatusCode, String err) {
                                        showLoginError(err, sisStatusCode);
                                    }

                                    @Override
                                    public final void onSuccess(String cor, boolean showUJW) {
                                        MapAccountHelper.routeAfterLogin(
                                                LoginActivity.this, cor, null, showUJW, false, false, countryOfResidence);
                                    }
                                }
                        );
                    } else {
                        showNetworkDialog();
                    }
                    // Unlike the form buttons, this records the pair LOGIN to SSO_LOGIN.
                    ReadingStreamsLogger.getInstance(getBaseContext()).recordScreenPair(ReadingStreamsLogger.Screen.LOGIN, ReadingStreamsLogger.Screen.SSO_LOGIN);
                }
            });

            //continue the user experience
            mSSOContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Continues as the already-linked account, without opening any sign-in flow.
                    LoginNavigator.startLoginFlow(LoginActivity.this, false);
                }
            });
        } else {
            // No linked account was detected, so the welcome form is shown and its buttons are
            // wired.
            showLoginForm();
        }
    }
}
