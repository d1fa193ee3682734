package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Paytm payment SDK's order: the request parameters of one payment.
public class PaytmOrder {
    private final Map<String, String> mParams;

    public PaytmOrder(Map<String, String> params) {
        mParams = new HashMap<String, String>(params);
    }

    public Map<String, String> getRequestParamMap() {
        return mParams;
    }
}
