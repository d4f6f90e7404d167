package com.dorbetor;

/**
 * The type of IPayIHActivity.callback.
 */
public interface PaymentCallback {
}
