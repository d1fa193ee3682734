/*
 * Holds an API's name and the URL prefix that tells which requests belong to it; both are fixed at
 * construction.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

public class fuelserverapi {

    private String mName;
    private String mEndPointPrefix;

    public fuelserverapi(String name, String endPointPrefix) {
        mName = name;
        mEndPointPrefix = endPointPrefix;
    }

    public String name() {
        return mName;
    }

    public String endPointPrefix() {
        return mEndPointPrefix;
    }
}
