/*
 * Lists storefront marketplaces. Each constant bundles a marketplace id, a merchant id, a domain
 * and a set of help, about, feedback, order, account and book paths. URLs are built on the HTTPS
 * www host of that domain. fromMarketplaceId matches an id exactly against the constants and
 * otherwise falls back to the marketplace of the device's RegionConfig. fromLocale supplies the id
 * from MapAccountHelper.getPfm. Every URL getter goes through buildUri, which sets the scheme, the
 * authority and an already-encoded path.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

public enum Marketplace {
    US("ATVPDKIKX0DER", "A2R2RITDJNW1Q6", "shop.example", "/gp/help/customer/display.html/?nodeId=201014950", "/gp/help/customer/display.html/?nodeId=202189280", "/gp/help/customer/display.html?nodeId=468496", "/gp/help/customer/display.html/?nodeId=201014950", null, null),
    CA("A2EUQ1WTGCTBG2", "A3DWYIK6Y9EEQB", "shop-ca.example", "/gp/help/customer/display.html/?nodeId=201014950", null, "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    UK("A1F83G8C2ARO7P", "A3P5ROKL5A1OLE", "shop-uk.example", "/gp/help/customer/display.html/?nodeId=201014950", null, "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    DE("A1PA6795UKMFR9", "A3JWKAKR8XB7XF", "shop-de.example", "/gp/help/customer/display.html/?nodeId=201014950", null, "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    FR("A13V1IB3VIYZZH", "A1X6FK5RDHNB96", "shop-fr.example", "/gp/help/customer/display.html/?nodeId=201014950", null, "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    IT("APJ6JRA9NG5V4", "A11IL2PNWYJU7H", "shop-it.example", "/gp/help/customer/display.html/?nodeId=201014950", null, "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    ES("A1RKKUPIHCS9HS", "A1AT7YVPFBWXBL", "shop-es.example", "/gp/help/customer/display.html/?nodeId=201014950", null, "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    JP("A1VC38T7YXB528", "AN1VRQENFRJN5", "shop-jp.example", "/gp/help/customer/display.html/?nodeId=201014950", "", "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    CN("AAHKV2X7AFYLW", "A1AJ19PSB66TGU", "shop-cn.example", "/gp/help/customer/display.html/?nodeId=201014950", null, "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    IN("A21TJRUUN4KGV", "A1VBAL9TL5WCBF", "shop-in.example", "/gp/help/customer/display.html/?nodeId=201014950", "/gp/help/customer/display.html/?nodeId=202189280", "/gp/help/customer/display.html/?nodeId=200534380", "/gp/help/customer/display.html/?nodeId=201014950", null, null),
    BR("A2Q3Y263D00KWC", "A1ZZFT5FULY4LN", "shop-br.example", "/gp/help/customer/display.html?nodeId=200699130", "/gp/help/customer/display.html?nodeId=200144520", "/gp/help/customer/display.html?nodeId=201283950", "/b?node=9384964011", "/gp/help/customer/display.html?nodeId=201890250", "/gp/help/customer/display.html?nodeId=201283970"),
    MX("A1AM78C64UM0Y8", "AVDBXBAVVSXLQ", "shop-mx.example", "/gp/help/customer/display.html/?nodeId=201014950", "", "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    AU("A39IBJ37TRP1C6", "ANEGB3WVEVKZB", "shop-au.example", "/gp/help/customer/display.html/?nodeId=201014950", null, "/gp/help/customer/display.html/?nodeId=201909010", null, null, null),
    NL("A1805IZSGTT6HS", "A17D2BRD4YMT0X", "shop-nl.example", "/gp/help/customer/display.html/?nodeId=201014950", null, "/gp/help/customer/display.html/?nodeId=201909010", null, null, null);
    
    public String aboutPath;
    public String accountPath;
    public String bookPath;
    public String domain;
    public String marketplaceId;
    public String merchantId;
    private String feedbackPath;
    private String helpPath;
    public String ordersPath;

    /**
     * Arguments are stored in order: marketplace id, merchant id, domain, then the help, about,
     * feedback, orders, account and book paths. Many constants pass null for the last three.
     */
    private Marketplace(String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8, String str9) {
        this.marketplaceId = str;
        this.merchantId = str2;
        this.domain = str3;
        this.helpPath = str4;
        this.aboutPath = str5;
        this.feedbackPath = str6;
        this.ordersPath = str7;
        this.accountPath = str8;
        this.bookPath = str9;
    }

    public static Marketplace fromLocale(Context context) {
        return fromMarketplaceId(context, MapAccountHelper.getPfm(context));
    }

    public static Marketplace fromMarketplaceId(Context context, String str) {
        for (Marketplace marketplace : values()) {
            // The comparison is exact and case-sensitive; a null or unknown id matches no constant
            // and reaches the fallback.
            if (marketplace.marketplaceId.equals(str)) {
                return marketplace;
            }
        }
        // An unknown id yields the marketplace of the device's region, and US when the region is
        // unmatched too, because RegionConfig defaults to US.
        return RegionConfig.fromDevice(context).marketplace;
    }

    public final String getWwwHost() {
        return "www." + this.domain;
    }

    public final String getClpUrl(String str) {
        // The node id is added as a query parameter and encoded by the builder, so an id of 123
        // ends the URL with ?nodeId=123.
        return buildUri("/kindle-dbs/clp").appendQueryParameter("nodeId", str).build().toString();
    }

    public final String getBaseUrl() {
        return "https://" + getWwwHost();
    }

    public final String getDeviceUrl(String str) {
        // appendEncodedPath adds the argument as further path text without escaping, so the caller
        // must pass it already encoded.
        return buildUri("/gp/aw/d").appendEncodedPath(str).build().toString();
    }

    public final Uri.Builder buildUri(String str) {
        // encodedPath keeps the path exactly as given, so the path constants must already be in
        // URL-encoded form.
        return new Uri.Builder().scheme("https").authority(getWwwHost()).encodedPath(str);
    }

    public final String getCookieDomain() {
        // The leading dot gives a cookie domain that covers subdomains, such as .shop.example for
        // the www host.
        return "." + this.domain;
    }

    public final String getHelpUrl() {
        // Every constant sets a help path, so this always yields a URL with a path.
        return buildUri(this.helpPath).build().toString();
    }

    public final String getFeedbackUrl() {
        // Every constant also sets a feedback path.
        return buildUri(this.feedbackPath).build().toString();
    }

    public final String getStorefrontUrl() {
        return buildUri("/kindle-dbs/storefront?storeType=ebooks").build().toString();
    }

    @Override
    public final String toString() {
        // Returns the constant name, such as US, not any of its fields.
        return name();
    }
}
