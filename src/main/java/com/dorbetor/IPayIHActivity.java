/*
 * Runs a payment inside a WebView. It reads a serialized payment request, a result delegate and a
 * pay method from the launching Intent. It then joins the order, card and app details into one
 * query string, passes it through Signer, and POSTs the result to the endpoint the pay method
 * selects. Popup windows the page opens are hosted as child WebViews and removed again when they
 * close. The page reports its outcome through the "cpjs" JavaScript bridge; that text is parsed
 * into the result fields and routed to exactly one delegate callback before the activity finishes.
 */
package com.dorbetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dorbetor.client.PaymentWebViewClient;
import com.dorbetor.config.Endpoints;
import com.dorbetor.util.WebUtils;

import ipay.sdk.res.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;

public class IPayIHActivity extends Activity {

    private static final String TAG = IPayIHActivity.class.getSimpleName();
    /**
     * Filled by readIntent from a serializable extra; it stays null when the Intent lacks that
     * extra, and initViews then shows a dialog instead of posting.
     */
    PaymentRequest payment;
    public static PaymentCallback callback;
    /**
     * Receives exactly one of the cancel, success or failure callbacks per handleResult call.
     */
    private PaymentResultDelegate resultDelegate;
    /**
     * The result fields start empty and only parseResponse overwrites them, so a key missing from
     * a later response keeps the value from an earlier one.
     */
    private String refNo = "";
    private String amount = "";
    private String remark = "";
    private String transId = "";
    private String authCode = "";
    private String status = "";
    private String errDesc = "";
    private String extraValue = "";
    private String extraDetail = "";
    private String ccName = "";
    private String ccNo = "";
    private String bankName = "";
    private String country = "";
    /**
     * Defaults to 0 when the extra is absent, which is the only code resolvePostUrl maps to a URL.
     */
    private int payMethod;
    /**
     * Set only after the POST has been issued successfully; JsBridge checks it for null before
     * acting on a result.
     */
    private PaymentWebViewClient pageClient;

    /**
     * Parses a "key:value;key:value" response string into the result fields.
     */

    private void parseResponse(String result) {
        // Example: "Status:1;TransId:T9;Remark:a:b" splits into three entries, giving status "1",
        // transId "T9" and remark "a:b". An empty input yields one empty entry that matches no
        // key.
        String[] rparam = result.split(";");
        for (int cnt = 0; cnt < rparam.length; cnt++) {
            // The limit of 2 keeps any further colons inside the value. An entry without a colon
            // gives an empty value.
            String[] pvalue = rparam[cnt].split(":", 2);
            String pval = "";
            if (pvalue.length > 1) {
                pval = pvalue[1];
            }
            // Keys are matched case-insensitively and unknown keys are ignored. A key that appears
            // twice takes its last value.
            if (pvalue[0].equalsIgnoreCase("RefNo")) {
                refNo = pval;
            } else if (pvalue[0].equalsIgnoreCase("Amount")) {
                amount = pval;
            } else if (pvalue[0].equalsIgnoreCase("Remark")) {
                remark = pval;
            } else if (pvalue[0].equalsIgnoreCase("TransId")) {
                transId = pval;
            } else if (pvalue[0].equalsIgnoreCase("AuthCode")) {
                authCode = pval;
            } else if (pvalue[0].equalsIgnoreCase("Status")) {
                status = pval;
            } else if (pvalue[0].equalsIgnoreCase("ErrDesc")) {
                errDesc = pval;
            } else if (pvalue[0].equalsIgnoreCase("CCName")) {
                ccName = pval;
            } else if (pvalue[0].equalsIgnoreCase("CCNo")) {
                ccNo = pval;
            } else if (pvalue[0].equalsIgnoreCase("S_bankname")) {
                bankName = pval;
            } else if (pvalue[0].equalsIgnoreCase("S_country")) {
                country = pval;
            }
        }
    }

    private String resolvePostUrl(int code) {
        // Any code other than 0 returns an empty string, which initViews still passes to
        // WebUtils.decodeUrl and then posts to.
        switch (code) {
            case 0:
                return Endpoints.getPaymentUrl(payment.getCountry());
            default:
                return "";
        }
    }

    /**
     * Get all the required data from initialization Intent.
     */

    private void readIntent() {
        // Must run before initViews, which reads payment and payMethod to decide whether to post
        // and where.
        Intent dataIntent = getIntent();
        if (dataIntent != null) {
            payment = (PaymentRequest) dataIntent.getSerializableExtra("com.dorbetor.android.IPAY_PAYMENT");
            resultDelegate = (PaymentResultDelegate) dataIntent.getSerializableExtra("com.paypal.android.RESULT_DELEGATE");
            payMethod = dataIntent.getIntExtra("com.dorbetor.android.IPAY_METHOD", 0);
        }
    }

    /**
     * Title:            initViews()
     * <p/>
     * Description:      Initialize and configure all view.
     */

    private void initViews() {

        // Clears all stored cookies, so every payment session starts without cookies from earlier
        // visits.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        PackageManager packageManager = getPackageManager();
        // The installer name can be null or blank; further down, both cases are sent as "na".
        String strInstallerPackageName = packageManager.getInstallerPackageName(getPackageName());

        //Create the parent LinearLayout
        LinearLayout parentLinear = new LinearLayout(this);
        parentLinear.setOrientation(LinearLayout.VERTICAL);
        parentLinear.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LayoutInflater inflater = LayoutInflater.from(this);
        // The toolbar is inflated from a layout, and its back icon calls closeActivity, which
        // finishes without notifying resultDelegate.
        Toolbar toolbar= (Toolbar) inflater.inflate(R.layout.tool_bar,null,false);
        ImageView ivBack=toolbar.findViewById(R.id.iv_back);
        parentLinear.addView(toolbar);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        //Create a dynamic ProgressBar
        final ProgressBar dynamicProgressBar = new ProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleHorizontal
        );
        // The bar is added but hidden here; it is one of the views handed to PaymentWebViewClient
        // below.
        dynamicProgressBar.setIndeterminate(true);
        dynamicProgressBar.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        parentLinear.addView(dynamicProgressBar);
        dynamicProgressBar.setVisibility(View.GONE);

        //Create ImageView
        LayoutParams imageViewLayout = new LayoutParams(200, 200);
        imageViewLayout.setMargins(0, 300, 0, 0);
        imageViewLayout.gravity = Gravity.CENTER;
        final ImageView dynamicImage = new ImageView(this);
        dynamicImage.setLayoutParams(imageViewLayout);
        dynamicImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_ipay));
        parentLinear.addView(dynamicImage);

        //Create TextView
        LayoutParams tvLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tvLayout.setMargins(0, 20, 0, 0);
        tvLayout.gravity = Gravity.CENTER;
        final TextView dynamicText = new TextView(this);
        dynamicText.setLayoutParams(tvLayout);
        dynamicText.setGravity(Gravity.CENTER);
        dynamicText.setText("Your request is in process...");
        dynamicText.setTextSize(18);
        parentLinear.addView(dynamicText);

        //Create WebView
        WebView webView=new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setId(WebUtils.generateViewId());
        webView.setInitialScale(0);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // JavaScript must be on for the page's alerts, its popups and the "cpjs" bridge calls that
        // deliver the result.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Together with multiple-window support, this makes the engine call onCreateWindow below
        // for popups instead of loading them in place.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);


        parentLinear.addView(webView);
        setContentView(parentLinear);






        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // The guard avoids removing a view when no popup child exists; the last child is
                // taken to be the most recent popup.
                if (webView.getChildCount() > 0) {
                    webView.removeViewAt(webView.getChildCount() - 1);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true means the app shows the alert itself. result.confirm() must be
                // called or the page's script stays blocked, which is why the dialog can't be
                // cancelled and OK always confirms.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Each popup becomes a new WebView added as a child of webView and handed to the
                // engine through the transport in resultMsg.
                final WebView newWebView = new WebView(IPayIHActivity.this);
                newWebView.setInitialScale(0);
                newWebView.setId(WebUtils.generateViewId());
                final WebSettings webSettings = newWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setSupportMultipleWindows(true);

                newWebView.setWebChromeClient(new WebChromeClient() {
                    // Holds only the most recent second-level popup. A later popup replaces the
                    // reference, so only that one is matched in onCloseWindow.
                    WebView newWebView2 = null;

                    @Override
                    public void onCloseWindow(WebView window) {
                        // A close for the second-level popup removes it from newWebView. Any other
                        // close removes webView's last child, which is the first-level popup.
                        if (newWebView2 == window) {
                            newWebView.removeView(newWebView2);
                        } else {
                            webView.removeViewAt(webView.getChildCount() - 1);
                        }
                    }

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        newWebView2 = new WebView(IPayIHActivity.this);
                        newWebView2.setInitialScale(0);
                        newWebView2.setId(WebUtils.generateViewId());
                        final WebSettings webSettings = newWebView2.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                        // Reusing this same client means closes and further popups from the inner
                        // window come back through these callbacks.
                        newWebView2.setWebChromeClient(this);
                        newWebView2.setWebViewClient(new WebViewClient());
                        newWebView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        newWebView.addView(newWebView2); // kept for removing in onCloseWindow
                        // resultMsg.obj carries the WebViewTransport. The new view must be set on
                        // it before sendToTarget, or the engine has no window to load into.
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(newWebView2);
                        newWebView2.requestFocus(View.FOCUS_DOWN);
                        // Requesting focus on touch down and up lets fields in the popup receive
                        // keyboard input. Returning false leaves the event to the WebView's normal
                        // handling.
                        newWebView2.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                    case MotionEvent.ACTION_UP:
                                        if (!v.hasFocus()) {
                                            v.requestFocus();
                                        }
                                        break;
                                }
                                return false;
                            }
                        });

                        // Sending the message completes the window creation that the engine
                        // started; returning true tells it a window was supplied.
                        resultMsg.sendToTarget();
                        return true;
                    }
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        new AlertDialog.Builder(view.getContext())
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                        return true;
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        // Activity.setProgress expects 0 to 10000, so the page's 0 to 100 is
                        // scaled; for example, 45 becomes 4500.
                        setProgress(newProgress*100);
                    }

                });

                newWebView.setWebViewClient(new WebViewClient());
                newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.addView(newWebView); // kept for removing in onCloseWindow
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                newWebView.requestFocus(View.FOCUS_DOWN);
                newWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                                if (!v.hasFocus()) {
                                    v.requestFocus();
                                }
                                break;
                        }
                        return false;
                    }
                });

                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                setProgress(newProgress*100);

            }

        });

        // PaymentWebViewClient receives these views in this fixed order: progress bar, web view,
        // logo, text.
        final View[] views={dynamicProgressBar,webView,dynamicImage,dynamicText};
        // With no payment request, the OK button only dismisses the dialog; nothing is posted and
        // the activity stays on its waiting screen.
        if(payment==null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(IPayIHActivity.this);
            builder.setMessage(getResources().getString(R.string.msg_transition_empty));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.strOK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }else{
            // Values are joined as raw text with no URL encoding, and a null getter result appears
            // as the text "null". The signed form of this string is what gets posted.
            String MerchantCode = "MerchantCode=" + payment.getMerchantCode();
            MerchantCode += "&PaymentId=" + payment.getPaymentId();
            MerchantCode += "&RefNo=" + payment.getRefNo();
            MerchantCode += "&Amount=" + payment.getAmount();
            MerchantCode += "&Currency=" + payment.getCurrency();
            MerchantCode += "&ProdDesc=" + payment.getProdDesc();
            MerchantCode += "&UserName=" + payment.getUserName();
            MerchantCode += "&UserEmail=" + payment.getUserEmail();
            MerchantCode += "&Remark=" + payment.getRemark();
            MerchantCode += "&Lang=" + payment.getLang();
            MerchantCode += "&Country=" + payment.getCountry();
            MerchantCode += "&BackendURL=" + payment.getBackendUrl();
            MerchantCode += "&ResponseURL=" + payment.getResponseUrl();
            MerchantCode += "&CCHolderName=" + payment.getCcHolderName();
            MerchantCode += "&CCNo=" + payment.getCcNo();
            MerchantCode += "&CCCVV=" + payment.getCcCvv();
            MerchantCode += "&CCMonth=" + payment.getCcMonth();
            MerchantCode += "&CCYear=" + payment.getCcYear();
            MerchantCode += "&FixPaymentID=" + payment.getFixPaymentId();
            MerchantCode += "&PromoCode=" + payment.getPromoCode();
            MerchantCode += "&appdeeplink=" + payment.getAppDeepLink();
            // Sideloaded or blank installer names are sent as "na" so the StoreNameStr field is
            // never empty.
            if (strInstallerPackageName == null) {
                strInstallerPackageName = "na";
            }
            MerchantCode += "&StoreNameStr=" + (strInstallerPackageName.trim().equalsIgnoreCase("") ? "na" : strInstallerPackageName);
            String applicationId = "";
            String applicationVersionCode = "";
            String applicationVersionName = "";
            try {
                PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
                applicationId = info.packageName;
                // Appending the int to "" turns it into text; for example, version code 12 becomes
                // "12". If the lookup throws, it stays empty and becomes "na" below.
                applicationVersionCode += info.versionCode;
                applicationVersionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Null checks must come before the trim checks, since trim on a null name would throw.
            applicationId=(applicationId==null)?"na":applicationId;
            applicationVersionName=(applicationVersionName==null)?"na":applicationVersionName;
            applicationId=applicationId.trim().equalsIgnoreCase("")?"na":applicationId;
            applicationVersionCode=applicationVersionCode.trim().equalsIgnoreCase("")?"na":applicationVersionCode;
            applicationVersionName=applicationVersionName.trim().equalsIgnoreCase("")?"na":applicationVersionName;
            MerchantCode += "&pname=" + applicationId;
            MerchantCode += "&pvcode=" + applicationVersionCode;
            MerchantCode += "&pvname=" + applicationVersionName;
            String output = "";
            Signer signerObj = new Signer();
            try {
                // If signing or encoding throws, output stays empty and the POST still goes out
                // with an empty key value.
                output = Signer.enc(signerObj.sign(MerchantCode));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The posted body carries only the platform tag and the signed key; all payment
            // details travel inside the key.
            String postString = "platform=android&key=" + output;
            // EncodingUtils.getBytes converts the body with the named charset and falls back to
            // the platform default when that charset isn't supported.
            byte[] post = EncodingUtils.getBytes(postString, "BASE64");

            //Add JavaScript Interface
            webView.addJavascriptInterface(new JsBridge(), "cpjs");
            webView.clearSslPreferences();
            try {
                // If decoding the URL throws UnsupportedEncodingException, nothing is posted and
                // no page client is set; the dialog's OK button then closes the activity.
                String strPostBackUrl=WebUtils.decodeUrl(resolvePostUrl(payMethod));
                webView.postUrl(strPostBackUrl, post);
                // The client is built with the same decoded URL that was posted, so it can compare
                // later page loads against it.
                pageClient = new PaymentWebViewClient(this,views,strPostBackUrl);
                webView.setWebViewClient(pageClient);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(IPayIHActivity.this);
                builder.setMessage(getResources().getString(R.string.msg_decode_error));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.strOK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        closeActivity();
                    }
                });
                builder.show();
            }
        }
    }


    /**
     * Finishes without setting a result. Only handleResult sets RESULT_OK before calling this.
     */
    public void closeActivity() {

        finish();
    }

    /**
     * Example: "Status:1;ErrDesc:" calls onPaymentSucceeded with authCode.
     * "Status:0;ErrDesc:Customer cancel transaction" calls onPaymentCanceled. Anything else calls
     * onPaymentFailed with errDesc.
     */
    public void handleResult(String result) {
        parseResponse(result);
        Intent resultIntent = new Intent();
        // The cancel check runs first and matches the phrase anywhere in errDesc, ignoring case,
        // so a cancel wins even when status is "1".
        if (errDesc.toLowerCase().indexOf("customer cancel transaction") > -1) {
            resultDelegate.onPaymentCanceled(transId, refNo, amount, remark, errDesc);
        } else if (status.equalsIgnoreCase("1")) {
            resultDelegate.onPaymentSucceeded(transId, refNo, amount, remark, authCode);
        } else {
            resultDelegate.onPaymentFailed(transId, refNo, amount, remark, errDesc);
        }
        // When the activity is embedded in a parent activity, the result has to be set on the
        // parent for the caller to receive it. The result is always RESULT_OK with an empty
        // Intent; the outcome is reported only through resultDelegate.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, resultIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, resultIntent);
        }
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: initViews reads payment and payMethod, which readIntent fills.
        readIntent();
        initViews();
        Log.d(TAG, "onCreate:>>>>>>>>>>> ");
        // When started with a data URI, the activity logs it and finishes right away, even though
        // initViews has already issued the POST.
        if (getIntent().getData() != null) {
            Log.d(TAG, "onCreate: " + getIntent().getDataString());
            finish();
        }
    }

    class JsBridge {
        @JavascriptInterface
        public void sendToAndroid(String strMessage) {
            // Shows whatever text the page sends as a long toast.
            Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
        }
        @JavascriptInterface
        public void ActivateNextScreen(final String result) {
            // Page results are acted on only once the POST has started and
            // pageClient.isGatewayPage() returns true; otherwise the call does nothing.
            if (pageClient != null && pageClient.isGatewayPage()) {
                handleResult(result);
            }
        }
    }





}
