/*
 * Maps a country code to the gateway URL the screen posts to. The table is filled once in the
 * static initializer and only read afterwards; getPaymentUrl falls back to the default for any
 * code not listed.
 */
package com.dorbetor.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The gateway's payment page for each country.
 * The gateway's real hosts are not known here: these are placeholder hosts under the reserved .example domain.
 */
public final class Endpoints {

    private static final String DEFAULT_PAYMENT_URL = "https://payment.example/epayment/entry";
    private static final Map<String, String> PAYMENT_URLS = new HashMap<>();

    static {
        PAYMENT_URLS.put("MY", "https://my.payment.example/epayment/entry");
        PAYMENT_URLS.put("PH", "https://ph.payment.example/epayment/entry");
        PAYMENT_URLS.put("ID", "https://id.payment.example/epayment/entry");
    }

    private Endpoints() {
    }

    public static String getPaymentUrl(String country) {
        // The lookup is exact and case-sensitive: "my", null or "ZZ" all miss the table and get
        // DEFAULT_PAYMENT_URL.
        String url = PAYMENT_URLS.get(country);
        return url == null ? DEFAULT_PAYMENT_URL : url;
    }
}
