package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;

import com.solvefen.lib.fuelsdk.fuelorientationtype;
import com.solvefen.lib.fuelsdk.fuelpropshim.fuelpropshim;

/**
 * Implements the compete ui framework and interfaces at the engine level.
 */
public class fuelcompeteuiimpl implements fuelproduct {
    public fuelcompeteuiimpl() {
        // Registration makes analytics add a "competeuiHostVersion" field for this product.
        fuelimpl.registerProduct(this);
    }

    /**
     * Sets the orientation of compete view.
     */
    public void setOrientation(fuelorientationtype orientationType) {
        fuelpropshim.sharedInstance().setOrientation(orientationType);
    }


    /**
     * Launches compete view.
     */
    public boolean launch() {
        return fuelpropshim.sharedInstance().launch();
    }

    /*
        fuelproduct interface
     */
    @Override
    public String getProductName() {
        return "competeui";
    }

    @Override
    public String getProductVersion() {
        // Reports the compete host version from the environment, the same value fuelcompeteimpl
        // reports.
        String version = (String)fuelimpl.globalFuelCore().getEnvironmentData().get("competeHostVersion");
        return version;
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }
}
