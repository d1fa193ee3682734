/*
 * Registers a UI product named igniteui with fuelimpl as soon as it is constructed; it has no
 * engine, reports version 0.0, and its resume, pause and orientation hooks do nothing.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;

import com.solvefen.lib.fuelsdk.fuelorientationtype;

/**
 * <p/>
 * The Fuel Ignite UI implementation of the Fuel product class.
 * <p/>
 */
public class fueligniteuiimpl implements fuelproduct
{
    public fueligniteuiimpl() {
        // Registration is the constructor's only work and happens on the calling thread, whereas
        // the other products register from a UI-thread runnable.
        fuelimpl.registerProduct(this);
    }

    // ========================================================================================================
    // fuelproduct protocol implementations
    // ========================================================================================================
    @Override
    public String getProductName() {
        return "igniteui";
    }

    @Override
    public String getProductVersion() {
        return "0.0";
    }

    @Override
    public void onResume(Activity act)
    {
    }

    @Override
    public void onPause(Activity act)
    {
    }

    public void setOrientation(fuelorientationtype orientation)
    {
        // Method intentionally left empty.
    }
    // ========================================================================================================
}
