/*
 * Carries one payment's details from the merchant's app to IPayIHActivity as plain strings, set
 * one at a time through setters. Nothing is checked, trimmed or converted, so a field left unset
 * stays null and a value keeps the exact text it was given. Implementing Serializable lets the
 * whole object travel as a single Intent extra. The screen reads the fields back through the
 * getters to build the request string it signs and posts.
 */
package com.dorbetor;

import java.io.Serializable;

/**
 * The payment a merchant's app hands to IPayIHActivity, filled through its setters.
 */
public class PaymentRequest implements Serializable {

    /**
     * Every field starts null, and any setter accepts null, empty or repeated values; the last
     * call wins.
     */
    private String merchantCode;
    private String paymentId;
    private String refNo;
    /**
     * Kept as text rather than a number, so "25.50" or "1.00" reaches the request with its two
     * decimals exactly as written, with no rounding or locale formatting.
     */
    private String amount;
    private String currency;
    private String prodDesc;
    private String userName;
    private String userEmail;
    private String remark;
    private String lang;
    private String country;
    private String backendUrl;
    private String responseUrl;
    /**
     * The card fields are plain strings like the rest, so a month such as "05" keeps its leading
     * zero; they are serialized with every other field when the object goes into the Intent.
     */
    private String ccHolderName;
    private String ccNo;
    private String ccCvv;
    private String ccMonth;
    private String ccYear;
    private String fixPaymentId;
    private String promoCode;
    private String appDeepLink;

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getProdDesc() {
        return prodDesc;
    }

    public void setProdDesc(String prodDesc) {
        this.prodDesc = prodDesc;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getBackendUrl() {
        return backendUrl;
    }

    public void setBackendUrl(String backendUrl) {
        this.backendUrl = backendUrl;
    }

    public String getResponseUrl() {
        return responseUrl;
    }

    public void setResponseUrl(String responseUrl) {
        this.responseUrl = responseUrl;
    }

    public String getCcHolderName() {
        return ccHolderName;
    }

    public void setCcHolderName(String ccHolderName) {
        this.ccHolderName = ccHolderName;
    }

    public String getCcNo() {
        return ccNo;
    }

    public void setCcNo(String ccNo) {
        this.ccNo = ccNo;
    }

    public String getCcCvv() {
        return ccCvv;
    }

    public void setCcCvv(String ccCvv) {
        this.ccCvv = ccCvv;
    }

    public String getCcMonth() {
        return ccMonth;
    }

    public void setCcMonth(String ccMonth) {
        this.ccMonth = ccMonth;
    }

    public String getCcYear() {
        return ccYear;
    }

    public void setCcYear(String ccYear) {
        this.ccYear = ccYear;
    }

    public String getFixPaymentId() {
        return fixPaymentId;
    }

    public void setFixPaymentId(String fixPaymentId) {
        this.fixPaymentId = fixPaymentId;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getAppDeepLink() {
        return appDeepLink;
    }

    public void setAppDeepLink(String appDeepLink) {
        this.appDeepLink = appDeepLink;
    }
}
