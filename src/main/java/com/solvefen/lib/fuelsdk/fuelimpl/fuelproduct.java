/*
 * Product hooks registered with fuelimpl, whose onResume and onPause call every registered
 * product.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;

public interface fuelproduct {

    public abstract String getProductName();

    public abstract String getProductVersion();

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);
}
