/*
 * Exactly one of three callbacks reports the outcome. Each carries the transaction id, the
 * merchant's reference, the amount and the remark, then an auth code on success or an error
 * description otherwise.
 */
package com.dorbetor;

import java.io.Serializable;

/**
 * Implemented by the merchant's app and handed to IPayIHActivity in its Intent:
 * hears how the gateway's page ended the payment.
 */
public interface PaymentResultDelegate extends Serializable {

    void onPaymentSucceeded(String transId, String refNo, String amount, String remark, String authCode);

    void onPaymentFailed(String transId, String refNo, String amount, String remark, String errDesc);

    void onPaymentCanceled(String transId, String refNo, String amount, String remark, String errDesc);
}
