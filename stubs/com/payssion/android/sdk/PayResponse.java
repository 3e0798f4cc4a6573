package com.payssion.android.sdk;

/**
 * Stand-in for the Payssion SDK's answer to an order.
 */
public class PayResponse {

    public static final String STATE_COMPLETED = "completed";
    public static final String STATE_UNPAID = "unpaid";

    private final PayRequest mRequest;
    private final String mState;
    private final String mTransactionId;

    public PayResponse(PayRequest request, String state, String transactionId) {
        mRequest = request;
        mState = state;
        mTransactionId = transactionId;
    }

    public boolean isCompleted() {
        return STATE_COMPLETED.equals(mState);
    }

    public String getState() {
        return mState;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public PayRequest getRequest() {
        return mRequest;
    }
}
