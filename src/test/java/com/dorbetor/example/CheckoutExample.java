/*
 * Walks the whole flow once and prints what comes out. A fully filled request goes into the Intent
 * with a printing delegate, and the screen is started through its lifecycle. A failing result is
 * then fed to the cpjs bridge after a gateway-host page has started. The message has Status:0 and
 * an ordinary ErrDesc, so onPaymentFailed prints the failure and the screen reports that it is
 * finishing.
 */
package com.dorbetor.example;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorbetor.IPayIHActivity;
import com.dorbetor.PaymentRequest;
import com.dorbetor.PaymentResultDelegate;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The checkout example: a merchant's app starts IPayIHActivity with its payment request,
 * then this class plays the gateway's page, which answers unpaid.
 * Runs under Robolectric: mvn -B test -Dtest=CheckoutExample
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutExample {

    /**
     * Prints rather than asserts, so a run shows which callback fired and with which values; the
     * canceled line leaves out the transaction id.
     */
    static class PrintingDelegate implements PaymentResultDelegate {
        public void onPaymentSucceeded(String transId, String refNo, String amount, String remark, String authCode) {
            System.out.println("Paid: " + refNo + " " + amount + ", transaction " + transId + ", auth code " + authCode);
        }

        public void onPaymentFailed(String transId, String refNo, String amount, String remark, String errDesc) {
            System.out.println("Payment failed: " + refNo + " " + amount + ", transaction " + transId + ": " + errDesc);
        }

        public void onPaymentCanceled(String transId, String refNo, String amount, String remark, String errDesc) {
            System.out.println("Payment cancelled: " + refNo + " " + amount + ": " + errDesc);
        }
    }

    @Test
    public void checkout() throws Exception {
        PaymentRequest request = new PaymentRequest();
        request.setMerchantCode("M00001");
        request.setPaymentId("2");
        request.setRefNo("ORDER-1001");
        request.setAmount("25.50");
        request.setCurrency("MYR");
        request.setProdDesc("Two coffees");
        request.setUserName("A. Buyer");
        request.setUserEmail("buyer@shop.example");
        request.setLang("UTF-8");
        request.setCountry("MY");
        request.setAppDeepLink("shop://ipay/return");

        // The same extra keys the screen reads; request and delegate both go in as Serializable
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IPayIHActivity.class)
                .putExtra("com.dorbetor.android.IPAY_PAYMENT", request)
                .putExtra("com.paypal.android.RESULT_DELEGATE", new PrintingDelegate())
                .putExtra("com.dorbetor.android.IPAY_METHOD", 0);
        IPayIHActivity screen = Robolectric.buildActivity(IPayIHActivity.class, intent).setup().get();

        // The gateway's page, played here: it loads, then its script calls the screen's cpjs object with its result.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The web view is taken as the layout's last child, the same view the tests reach at index
        // 4.
        WebView page = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        // Without this start on the gateway's host, the screen would ignore the result sent below.
        Shadows.shadowOf(page).getWebViewClient().onPageStarted(page, "https://my.payment.example/epayment/result", null);
        Object cpjs = Shadows.shadowOf(page).getJavascriptInterface("cpjs");
        // Reflection, because this package gets the bridge only as an Object; setAccessible lets
        // the call through when the bridge's class is not public to this package.
        Method activateNextScreen = cpjs.getClass().getMethod("ActivateNextScreen", String.class);
        activateNextScreen.setAccessible(true);
        // Empty Remark and AuthCode are still sent. Status:0 with ErrDesc "Insufficient funds"
        // makes this a failure, so the delegate prints "Payment failed: ORDER-1001 25.50,
        // transaction T0042: Insufficient funds".
        activateNextScreen.invoke(cpjs, "RefNo:ORDER-1001;Amount:25.50;Remark:;TransId:T0042;AuthCode:;"
                + "Status:0;ErrDesc:Insufficient funds");
        // Prints true, since every result finishes the screen.
        System.out.println("Screen closed: " + screen.isFinishing());
    }
}
