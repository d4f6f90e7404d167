/*
 * Reacts to WebView's page callbacks through a shared views array whose order the caller must
 * keep: index 0 is the progress bar, and 2 and 3 are the splash parts. onPageStarted is the only
 * writer of pageUrl, and isGatewayPage compares that address with the post URL given at
 * construction.
 */
package com.dorbetor.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Feedback while the gateway's pages load: the progress bar shows while a page loads,
 * the splash gives way to the page once one has loaded, and links that a web view
 * can't open go to Android. It keeps the address of the page now loaded, so that the
 * screen hears a result only from a page on the gateway's host, where the request was posted.
 */
public class PaymentWebViewClient extends WebViewClient {

    private final Activity activity;
    /** {progress bar, web view, splash image, splash text} */
    private final View[] views;
    private final String postUrl;
    /**
     * volatile, so a read from another thread, such as a JavaScript bridge thread, sees the latest
     * address written on the UI thread.
     */
    private volatile String pageUrl;

    public PaymentWebViewClient(Activity activity, View[] views, String postUrl) {
        this.activity = activity;
        this.views = views;
        this.postUrl = postUrl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Set at the start of each load, redirects included, so isGatewayPage reflects the page
        // being loaded and not only the last finished one.
        pageUrl = url;
        views[0].setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // views[1], the web view, is not touched; hiding the splash image and text uncovers it.
        views[0].setVisibility(View.GONE);
        views[2].setVisibility(View.GONE);
        views[3].setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }

    /** Whether the page now loaded has the scheme, host and port of the post URL. */
    public boolean isGatewayPage() {
        // Before any page has started, pageUrl is null; it parses as an empty Uri whose host is
        // null, so the check answers false.
        Uri page = Uri.parse(pageUrl == null ? "" : pageUrl);
        Uri post = Uri.parse(postUrl);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(post.getHost())
                && String.valueOf(page.getScheme()).equalsIgnoreCase(post.getScheme())
                && page.getPort() == post.getPort();
    }
}
