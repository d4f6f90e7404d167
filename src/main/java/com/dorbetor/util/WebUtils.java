/*
 * Static helpers with no state: a pass-through to View's id generator, and UTF-8 URL decoding.
 */
package com.dorbetor.util;

import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class WebUtils {

    private WebUtils() {
    }

    /**
     * A new view id on each call, from the range that View keeps free for generated ids.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }

    public static String decodeUrl(String url) throws UnsupportedEncodingException {
        // URLDecoder also turns '+' into a space, so "a+b%20c" decodes to "a b c"; a malformed %
        // escape throws IllegalArgumentException.
        return URLDecoder.decode(url, "UTF-8");
    }
}
