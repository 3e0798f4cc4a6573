package com.payssion.android.sdk;

/**
 * Stand-in for the Payssion payment service, which is not rebuilt here: it takes an order and
 * always answers unpaid. Only test code replaces it.
 */
public class PayssionService {

    public interface PayListener {
        void onPayResult(PayResponse response);
    }

    private static PayssionService sService = new PayssionService();

    public static void setService(PayssionService service) {
        sService = service;
    }

    public static void pay(PayRequest request, PayListener listener) {
        listener.onPayResult(sService.process(request));
    }

    protected PayResponse process(PayRequest request) {
        return new PayResponse(request, PayResponse.STATE_UNPAID, null);
    }
}
