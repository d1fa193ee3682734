package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;

import com.solvefen.lib.fuelsdk.fuelpropshim.fuelpropshim;

import java.util.Map;

/**
 * Implements the compete framework and interfaces at the engine level.
 */
public class fuelcompeteimpl implements fuelproduct {
    public fuelcompeteimpl() {
        // Registration makes analytics add a "competeHostVersion" field built from getProductName
        // and getProductVersion.
        fuelimpl.registerProduct(this);
    }

    /**
     * Submits a match result to the compete system.
     *
     * @param matchResult A map structure that describes submission in terms of the Compete product API.
     */
    public boolean submitMatchResult(Map<String, Object> matchResult) {
        return fuelpropshim.sharedInstance().submitMatchResult(matchResult);
    }

    /**
     * Syncs challenge info with fuel services.
     */
    public void syncChallengeCounts() {
        fuelpropshim.sharedInstance().syncChallengeCounts();
    }

    /**
     * Syncs tournament info with fuel services.
     */
    public void syncTournamentInfo() {
        fuelpropshim.sharedInstance().syncTournamentInfo();
    }

    /*
        fuelproduct interface
     */
    @Override
    public String getProductName() {
        return "compete";
    }

    @Override
    public String getProductVersion() {
        // Reads the same environment key as fuelcompeteuiimpl. A null result makes analytics leave
        // the field out.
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
