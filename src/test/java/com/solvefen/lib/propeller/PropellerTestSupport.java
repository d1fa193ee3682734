package com.solvefen.lib.propeller;

import static com.solvefen.lib.fuelsdk.FuelTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solvefen.lib.fuelsdk.FuelTestSupport;
import com.solvefen.lib.fuelsdk.fuelcompete;
import com.solvefen.lib.fuelsdk.fuelcompeteui;

import java.util.List;

/** Starts Fuel with compete (FuelTestSupport does the rest) and waits for broadcasts. */
final class PropellerTestSupport {

    static final String STATUS = "fuelSDKServerAPIStatusUpdated";

    private PropellerTestSupport() {
    }

    static Activity startCompete() {
        Activity activity = FuelTestSupport.start();
        fuelcompete.setup();
        fuelcompeteui.setup();
        return activity;
    }

    /** The first broadcast with the action received after 'from' (an index into the list). */
    static Intent await(List<Intent> got, int from, String action) {
        waitFor(action, () -> find(got, from, action) != null);
        return find(got, from, action);
    }

    static Intent await(List<Intent> got, String action) {
        return await(got, 0, action);
    }

    private static Intent find(List<Intent> got, int from, String action) {
        for (int i = from; i < got.size(); i++) {
            if (action.equals(got.get(i).getAction())) {
                return got.get(i);
            }
        }
        return null;
    }

    /** Runs a call and waits until the Fuel API answered it (its status report). */
    static void answered(Activity activity, Runnable call) {
        List<Intent> status = FuelTestSupport.listen(activity, STATUS);
        call.run();
        await(status, STATUS);
    }
}
