/*
 * Drives IPayIHActivity under Robolectric from end to end. Each test builds the Intent a merchant
 * app would send and starts the screen through its lifecycle. It then plays the gateway's side by
 * calling the web view's clients and the cpjs bridge directly. The WebView shadow captures what
 * the screen posts, and the heard list captures what the delegate is told. Views are found by
 * fixed child positions in the screen's root layout, so reordering that layout breaks screen,
 * webView and every test built on them.
 */
package com.dorbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ipay.sdk.res.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IPayIHActivityTest.PostRecordingWebView.class)
public class IPayIHActivityTest {

    /** ShadowWebView records no postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Every URL handed to postUrl, in call order, so a test can tell one post from several;
         * postData keeps only the latest body.
         */
        final List<String> postedUrls = new ArrayList<>();
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrls.add(url);
            this.postData = postData;
        }
    }

    /** What the delegate heard: the callback, then its arguments. */
    static final List<String> heard = new ArrayList<>();

    /**
     * Writes into the static heard list, so a test can read what was heard without holding the
     * instance the screen ends up calling.
     */
    static class RecordingDelegate implements PaymentResultDelegate {
        public void onPaymentSucceeded(String transId, String refNo, String amount, String remark, String authCode) {
            heard.addAll(Arrays.asList("succeeded", transId, refNo, amount, remark, authCode));
        }

        public void onPaymentFailed(String transId, String refNo, String amount, String remark, String errDesc) {
            heard.addAll(Arrays.asList("failed", transId, refNo, amount, remark, errDesc));
        }

        public void onPaymentCanceled(String transId, String refNo, String amount, String remark, String errDesc) {
            heard.addAll(Arrays.asList("canceled", transId, refNo, amount, remark, errDesc));
        }
    }

    @Before
    public void clearHeard() {
        // heard is static and outlives each test, so without this a result heard in one test would
        // show up in the next.
        heard.clear();
    }

    /**
     * Only the fields the assertions need are set; the rest stay null, which is how PaymentId=null
     * comes to appear in the posted request.
     */
    private static PaymentRequest request(String country) {
        PaymentRequest request = new PaymentRequest();
        request.setMerchantCode("M00001");
        request.setRefNo("REF1");
        request.setAmount("1.00");
        request.setCurrency("MYR");
        request.setCountry(country);
        return request;
    }

    private static Intent intent(PaymentRequest request) {
        // The extra keys are spelled exactly as the screen reads them. intent(null) puts a null
        // request under the same key, which is how the missing-request test gets its alert.
        return new Intent(RuntimeEnvironment.getApplication(), IPayIHActivity.class)
                .putExtra("com.dorbetor.android.IPAY_PAYMENT", request)
                .putExtra("com.paypal.android.RESULT_DELEGATE", new RecordingDelegate())
                .putExtra("com.dorbetor.android.IPAY_METHOD", 0);
    }

    private static IPayIHActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // splash and the post are already in place when a test looks.
        return Robolectric.buildActivity(IPayIHActivity.class, intent).setup().get();
    }

    /** {toolbar, progress bar, splash image, splash text, web view} */
    private static ViewGroup screen(Activity activity) {
        // The first child of android.R.id.content is the layout the screen set as its content.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(Activity activity) {
        return (WebView) screen(activity).getChildAt(4);
    }

    private static IPayIHActivity.JsBridge cpjs(Activity activity) {
        // The bridge is looked up under the name the page's script uses, cpjs, and cast to the
        // screen's nested type so its methods can be called directly.
        return (IPayIHActivity.JsBridge) shadowOf(webView(activity)).getJavascriptInterface("cpjs");
    }

    private static PostRecordingWebView posted(Activity activity) {
        // Shadow.extract returns the PostRecordingWebView registered in @Config for this web view.
        return Shadow.extract(webView(activity));
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work the click posted, such as the listener and the
        // dismissal, run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkoutShowsSplashAndPostsSignedRequestToCountryUrl() throws Exception {
        IPayIHActivity activity = start(intent(request("MY")));
        ViewGroup screen = screen(activity);
        // Child 0 is the toolbar with its back icon shown. The splash image and text are still
        // visible because no page has finished loading.
        assertTrue(screen.getChildAt(0) instanceof Toolbar);
        assertTrue(screen.getChildAt(0).findViewById(R.id.iv_back).isShown());
        assertTrue(((ImageView) screen.getChildAt(2)).getDrawable() != null && screen.getChildAt(2).isShown());
        assertEquals("Your request is in process...", ((TextView) screen.getChildAt(3)).getText().toString());

        PostRecordingWebView web = posted(activity);
        // Exactly one post, to the MY entry of Endpoints.
        assertEquals(Collections.singletonList("https://my.payment.example/epayment/entry"), web.postedUrls);
        String body = new String(web.postData, StandardCharsets.UTF_8);
        // The body is platform=android&key= followed by Signer.enc of Signer.sign's output, so
        // java.util.Base64's URL decoder gets the signed text back.
        assertTrue(body, body.startsWith("platform=android&key="));
        String key = body.substring("platform=android&key=".length());
        String signed = new String(Base64.getUrlDecoder().decode(key), StandardCharsets.UTF_8);
        // lastIndexOf, so a field value that happens to contain "&Signature=" can't cut the
        // request short; the hex digest after the last marker never contains it.
        int at = signed.lastIndexOf("&Signature=");
        String request = signed.substring(0, at);
        // Fields appear in a fixed order, and an unset field is written as the text null, as
        // PaymentId shows.
        assertTrue(request, request.startsWith("MerchantCode=M00001&PaymentId=null&RefNo=REF1&Amount=1.00&Currency=MYR&"));
        assertTrue(request, request.contains("&Country=MY&"));
        assertTrue(request, request.endsWith("&StoreNameStr=na&pname=ipay.sdk.res&pvcode=0&pvname=na"));
        StringBuilder hex = new StringBuilder();
        // Recomputes the digest independently, so the assertion pins Signer's format: two
        // lowercase hex digits per byte, 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), signed.substring(at + "&Signature=".length()));
    }

    @Test
    public void countryMissingFromTableGoesToDefaultUrl() {
        // A code missing from the Endpoints table, here "ZZ", posts to the default URL rather than
        // failing.
        IPayIHActivity activity = start(intent(request("ZZ")));
        assertEquals(Collections.singletonList("https://payment.example/epayment/entry"), posted(activity).postedUrls);
    }

    @Test
    public void noRequestShowsAlertWhoseOkDismissesIt() {
        // A null request puts up an alert instead of posting. Its OK button only dismisses it, and
        // nothing is posted before or after.
        IPayIHActivity activity = start(intent(null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_transition_empty), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.strOK), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        assertTrue(posted(activity).postedUrls.isEmpty());
    }

    @Test
    public void pageResultReachesDelegateThenScreenCloses() {
        // The message is semicolon-separated Key:Value pairs. Status:1 gives succeeded, with
        // AuthCode as the last argument. Status:0 gives failed with ErrDesc, except that the
        // ErrDesc "Customer Cancel Transaction" gives canceled. The delegate always gets TransId,
        // RefNo, Amount and Remark in that order.
        String[][] cases = {
                {"Status:1;ErrDesc:", "succeeded,T1,REF1,1.00,Gift,A77"},
                {"Status:0;ErrDesc:Card declined", "failed,T1,REF1,1.00,Gift,Card declined"},
                {"Status:0;ErrDesc:Customer Cancel Transaction", "canceled,T1,REF1,1.00,Gift,Customer Cancel Transaction"},
        };
        for (String[] c : cases) {
            heard.clear();
            // A fresh screen for each case, since each result finishes the screen it was sent to.
            IPayIHActivity activity = start(intent(request("MY")));
            WebView web = webView(activity);
            // A page on the gateway's host must have started first; the last part of this test
            // shows a result being dropped otherwise.
            shadowOf(web).getWebViewClient().onPageStarted(web, "https://my.payment.example/epayment/result", null);
            cpjs(activity).ActivateNextScreen("RefNo:REF1;Amount:1.00;Remark:Gift;TransId:T1;AuthCode:A77;" + c[0]);
            assertEquals(c[1], String.join(",", heard));
            // Every outcome, failure and cancel included, sets RESULT_OK and finishes the screen;
            // which outcome it was reaches the app only through the delegate.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }

        heard.clear();
        IPayIHActivity activity = start(intent(request("MY")));
        WebView web = webView(activity);
        // From a page on another host, here a bank's, even a Status:1 message is ignored and the
        // screen stays open.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://bank.example/3ds", null);
        cpjs(activity).ActivateNextScreen("RefNo:REF1;Amount:1.00;Status:1");
        assertTrue(heard.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageMessageShowsToast() {
        // Whatever text the page sends through sendToAndroid is shown unchanged as a toast.
        cpjs(start(intent(request("MY")))).sendToAndroid("Please choose a bank");
        assertEquals("Please choose a bank", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backIconClosesScreen() {
        IPayIHActivity activity = start(intent(request("MY")));
        // The toolbar's back icon finishes the screen on its own; no result is checked here.
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadingShowsProgressLiftsSplashAndHandsOtherLinksToAndroid() {
        IPayIHActivity activity = start(intent(request("MY")));
        ViewGroup screen = screen(activity);
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // onPageStarted shows the progress bar. onPageFinished hides it and both splash views,
        // leaving the web view visible.
        client.onPageStarted(web, "https://my.payment.example/epayment/entry", null);
        assertEquals(View.VISIBLE, screen.getChildAt(1).getVisibility());
        client.onPageFinished(web, "https://my.payment.example/epayment/entry");
        assertEquals(View.GONE, screen.getChildAt(1).getVisibility());
        assertEquals(View.GONE, screen.getChildAt(2).getVisibility());
        assertEquals(View.GONE, screen.getChildAt(3).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // A non-web scheme is claimed (true) and handed to Android as ACTION_VIEW with the same
        // URI. An https link to any host is left to the web view (false) and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "wallet://pay?ref=REF1"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("wallet://pay?ref=REF1"), started.getData());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://bank.example/3ds"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageAlertShowsDialogWhoseOkConfirms() {
        WebView web = webView(start(intent(request("MY"))));
        boolean[] confirmed = {false};
        // The lambda is the receiver JsResult reports to; confirmed becomes true only if the OK
        // button calls confirm().
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // Returning true means the screen handles the alert itself, with its own dialog carrying
        // the page's message.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "https://my.payment.example/", "Card expired", result));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Card expired", shadowOf(dialog).getMessage().toString());
        clickOk(dialog);
        assertTrue(confirmed[0]);
    }

    private static WebView openWindow(WebView parent, WebChromeClient chrome) {
        // Asks for a popup the way WebView does, with isDialog false and isUserGesture true.
        // onCreateWindow must put a new WebView into the transport and return true, and the test
        // then reads that view back.
        WebView.WebViewTransport transport = parent.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(parent, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        return transport.getWebView();
    }

    @Test
    public void popupWindowsAreAddedAndRemoved() {
        WebView web = webView(start(intent(request("MY"))));
        WebView popup = openWindow(web, shadowOf(web).getWebChromeClient());
        // The popup is added as a child of the WebView that opened it.
        assertEquals(1, web.getChildCount());
        assertSame(popup, web.getChildAt(0));

        // A popup can open its own popup, so new web views get a chrome client too; closing one
        // removes it from its own parent only.
        WebView popupOfPopup = openWindow(popup, shadowOf(popup).getWebChromeClient());
        assertSame(popupOfPopup, popup.getChildAt(0));
        shadowOf(popupOfPopup).getWebChromeClient().onCloseWindow(popupOfPopup);
        assertEquals(0, popup.getChildCount());

        // Closing a second popup of the main view removes just that one; the first stays at index
        // 0.
        WebView second = openWindow(web, shadowOf(web).getWebChromeClient());
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        assertEquals(1, web.getChildCount());
        assertSame(popup, web.getChildAt(0));
    }

    @Test
    public void deepLinkBackClosesScreen() {
        // Starting the screen with a data URI on the Intent finishes it during setup instead of
        // leaving it open.
        Intent back = intent(request("MY")).setData(Uri.parse("merchantapp://ipay/return"));
        assertTrue(start(back).isFinishing());
    }
}
