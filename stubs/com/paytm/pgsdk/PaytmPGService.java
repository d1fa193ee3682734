package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

// Stand-in for the Paytm payment SDK's service: no payment can be made here, so every transaction
// answers unpaid (TXN_FAILURE) for the order it was given, on the main thread.
public class PaytmPGService {
    private static PaytmPGService sProduction, sStaging;
    private final String mEnvironment;
    private PaytmOrder mOrder;

    private PaytmPGService(String environment) {
        mEnvironment = environment;
    }

    public static synchronized PaytmPGService getProductionService() {
        if (sProduction == null) sProduction = new PaytmPGService("production");
        return sProduction;
    }

    public static synchronized PaytmPGService getStagingService() {
        if (sStaging == null) sStaging = new PaytmPGService("staging");
        return sStaging;
    }

    public synchronized void initialize(PaytmOrder order, PaytmClientCertificate certificate) {
        mOrder = order;
    }

    public synchronized void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksum,
            final PaytmPaymentTransactionCallback callback) {
        final PaytmOrder order = mOrder;
        mOrder = null;
        // No payment page is shown here, while the Paytm SDK opens its own payment screen before
        // it calls back.
        Handler main = new Handler(Looper.getMainLooper());
        if (order == null) {
            main.post(new Runnable() {
                public void run() {
                    callback.someUIErrorOccurred("Service not initialized (" + mEnvironment + ")");
                }
            });
            return;
        }
        Map<String, String> params = order.getRequestParamMap();
        final Bundle response = new Bundle();
        response.putString("MID", params.get("MID"));
        response.putString("ORDER_ID", params.get("ORDER_ID"));
        response.putString("TXNAMOUNT", params.get("TXN_AMOUNT"));
        response.putString("STATUS", "TXN_FAILURE");
        response.putString("RESPCODE", "227");
        response.putString("RESPMSG", "Payment not made: no payment service available");
        main.post(new Runnable() {
            public void run() {
                callback.onTransactionResponse(response);
            }
        });
    }
}
