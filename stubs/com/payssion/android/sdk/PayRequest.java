package com.payssion.android.sdk;

/**
 * Stand-in for the Payssion SDK's payment order (the SDK is not served by any registry here).
 */
public class PayRequest {

    private boolean mLiveMode;
    private String mApiKey;
    private String mSecretKey;
    private double mAmount;
    private String mCurrency;
    private String mOrderId;
    private String mPayerName;
    private String mPayerEmail;

    public PayRequest setLiveMode(boolean liveMode) {
        mLiveMode = liveMode;
        return this;
    }

    public PayRequest setAPIKey(String apiKey) {
        mApiKey = apiKey;
        return this;
    }

    public PayRequest setSecretKey(String secretKey) {
        mSecretKey = secretKey;
        return this;
    }

    public PayRequest setAmount(double amount) {
        mAmount = amount;
        return this;
    }

    public double getAmount() {
        return mAmount;
    }

    public PayRequest setCurrency(String currency) {
        mCurrency = currency;
        return this;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public PayRequest setOrderId(String orderId) {
        mOrderId = orderId;
        return this;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public PayRequest setPayerName(String payerName) {
        mPayerName = payerName;
        return this;
    }

    public PayRequest setPayerEmail(String payerEmail) {
        mPayerEmail = payerEmail;
        return this;
    }
}
