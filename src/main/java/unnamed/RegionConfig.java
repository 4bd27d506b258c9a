/*
 * Per-country configuration. Each constant ties a country code and locale to a Marketplace, an app
 * name, a service host, a survey URL, service and pool regions, an identity pool id, home and info
 * string resources and an onboarding path. fromDevice takes the country from
 * MapAccountHelper.getCor, or from the first system locale when that is blank. fromCountryCode
 * then matches the code case-insensitively and returns US for anything unmatched.
 * serviceUriBuilder and getOnboardingUrl turn the stored host and path into HTTPS addresses.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;

import com.amazon.klite.R;

import java.util.Locale;

public enum RegionConfig {
    US("US", new Locale("en", "US"), Marketplace.US, "amzn_klite_android", "services.example", "https://survey.example/csad/workflow/f29f83ec", "us-east-1", "us-east-1", "us-east-1:YOUR_US_IDENTITY_POOL_ID", R.string.home_welcome_box_title_KE, R.string.home_welcome_box_content_KE, R.string.info_about_text_KE, R.string.info_about_license_text_KE, "/IN/main.html"),
    IN("IN", new Locale("en", "IN"), Marketplace.IN, "amzn_klite_android_in", "services-eu.example", "https://survey-uk.example/csad/workflow/f29f83ec", "ap-southeast-1", "ap-southeast-1", "ap-southeast-1:YOUR_AP_IDENTITY_POOL_ID", R.string.home_welcome_box_title_IN, R.string.home_welcome_box_content_IN, R.string.info_about_text_IN, R.string.info_about_license_text_IN, "/IN/main.html"),
    BR("BR", new Locale("pt", "BR"), Marketplace.BR, "amzn_klite_android_br", "services.example", "https://survey.example/csad/workflow/f29f83ec", "sa-east-1", "us-east-1", "us-east-1:YOUR_US_IDENTITY_POOL_ID", R.string.home_welcome_box_title_BR, R.string.home_welcome_box_content_BR, R.string.info_about_text_BR, R.string.info_about_license_text_BR, "/BR/main.html"),
    /**
     * KE uses Marketplace.US, so a KE device whose marketplace id is unknown falls back to the US
     * marketplace.
     */
    KE("KE", new Locale("en", "KE"), Marketplace.US, "amzn_klite_kn_android_us", "services-eu.example", "https://survey.example/csad/workflow/f29f83ec", "ap-southeast-1", "ap-southeast-1", "ap-southeast-1:YOUR_AP_IDENTITY_POOL_ID", R.string.home_welcome_box_title_KE, R.string.home_welcome_box_content_KE, R.string.info_about_text_KE, R.string.info_about_license_text_KE, "/KE/main.html");
    
    /**
     * Returned when no country code matches, including a null or empty code.
     */
    private static final RegionConfig DEFAULT = US;
    public int aboutTextResId;
    public String appName;
    public String countryCode;
    private String endpointHost;
    public String identityPoolId;
    public int licenseTextResId;
    public Locale locale;
    Marketplace marketplace;
    private int homeContentResId;
    private int homeTitleResId;
    private String onboardingPath;
    public String poolRegion;
    public String serviceRegion;
    public String surveyUrl;

    /**
     * The service and pool regions are separate fields; for BR they differ, with sa-east-1 for the
     * service and us-east-1 for the pool.
     */
    private RegionConfig(String str, Locale locale2, Marketplace marketplace2, String str2, String str3, String str4, String str5, String str6, String str7, int i, int i2, int i3, int i4, String str8) {
        this.countryCode = str;
        this.locale = locale2;
        this.marketplace = marketplace2;
        this.appName = str2;
        this.endpointHost = str3;
        this.surveyUrl = str4;
        this.serviceRegion = str5;
        this.poolRegion = str6;
        this.identityPoolId = str7;
        this.homeTitleResId = i;
        this.homeContentResId = i2;
        this.aboutTextResId = i3;
        this.licenseTextResId = i4;
        this.onboardingPath = str8;
    }

    public static RegionConfig fromDevice(Context context) {
        String cor = MapAccountHelper.getCor(context);
        // A blank country of residence falls back to the system locale.
        if (StringUtils2.isBlank(cor)) {
            // Reads the system configuration so that the device locale is used, not an app
            // override.
            LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            // Takes the first locale in the list. If that locale has an empty country, it matches
            // no constant and gives US.
            cor = locales.get(0).getCountry();
        }
        return fromCountryCode(cor);
    }

    public static RegionConfig fromCountryCode(String str) {
        for (RegionConfig regionConfig : values()) {
            // equalsIgnoreCase lets a lower-case code such as "br" match BR.
            if (regionConfig.countryCode.equalsIgnoreCase(str)) {
                return regionConfig;
            }
        }
        return DEFAULT;
    }

    public static String getBookmarkSnippetsUrl() {
        // Uses a fixed host instead of endpointHost, so the result is the same for every region.
        return new Uri.Builder().scheme("https").authority("services.example").encodedPath("/kindlelite/getBookmarkSnippets").toString();
    }

    public final Uri.Builder serviceUriBuilder(String str) {
        // The authority is the region's service host, for example services-eu.example for IN and
        // KE, not a marketplace domain.
        return new Uri.Builder().scheme("https").authority(this.endpointHost).encodedPath(str);
    }

    public final String getOnboardingUrl() {
        if (this.onboardingPath == null || Build.VERSION.SDK_INT <= 19) {
            return null;
        }
        return "https://onboarding.example" + this.onboardingPath;
    }

    @Override
    public final String toString() {
        // Returns the constant name, such as KE.
        return name();
    }
}
