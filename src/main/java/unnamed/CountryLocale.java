/*
 * Wraps a country code in a Locale with an empty language, so two instances are equal exactly when
 * their locales are equal, and offers a static membership check against a fixed set of codes.
 */
package unnamed;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class CountryLocale {
    /**
     * Filled once at class load through an anonymous HashSet subclass; lookups are exact and
     * case-sensitive, so "cn" or " CN" does not match, and a null code returns false.
     */
    private static final Set<String> restrictedCountries = new HashSet<String>() {{
        add("CN");
        add("CU");
        add("IR");
        add("KP");
        add("SD");
        add("SY");
        add("AE");
        add("AF");
        add("AZ");
        add("BD");
        add("BF");
        add("BH");
        add("BN");
        add("DJ");
        add("DZ");
        add("EG");
        add("ER");
        add("GM");
        add("GN");
        add("ASIN");
        add("IQ");
        add("JO");
        add("KG");
        add("KW");
        add("KZ");
        add("LB");
        add("LY");
        add("MA");
        add("ML");
        add("MR");
        add("MV");
        add("MY");
        add("NE");
        add("NG");
        add("OM");
        add("PK");
        add("PS");
        add("QA");
        add("SA");
        add("SG");
        add("SL");
        add("SN");
        add("SO");
        add("TD");
        add("TJ");
        add("TM");
        add("TN");
        add("TR");
        add("UZ");
        add("YE");
    }};

    public Locale locale;

    public CountryLocale(String countryCode) {
        // The language is empty, so only the country part of the Locale carries information.
        this.locale = new Locale("", countryCode);
    }

    public static boolean isRestrictedCountry(String country) {
        return restrictedCountries.contains(country);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CountryLocale that = (CountryLocale) o;
        // Null-safe: two instances with a null locale are equal, and hashCode below follows the
        // same rule by returning 0 for null.
        return locale != null ? locale.equals(that.locale) : that.locale == null;
    }

    @Override
    public final int hashCode() {
        return this.locale != null ? this.locale.hashCode() : 0;
    }
}
