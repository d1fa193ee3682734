/*
 * Singleton front for compete features: setup() creates one fuelcompeteimpl and one fuelcompete,
 * and each instance method forwards to that implementation. It needs fuel.setup() to have run
 * first.
 */
package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelcompeteimpl;

import java.util.Map;

import junit.framework.Assert;

public class fuelcompete
{
    private static fuelcompete sInstance = null;

    private static fuelcompeteimpl sImplementation = null;

    public static fuelcompete instance()
    {
        Assert.assertNotNull("You must init fuel compete first", sInstance);
        return sInstance;
    }

    public static void setup()
    {
        // fuel.instance() runs its own assertion, so the failure message seen when fuel is not set
        // up comes from there.
        Assert.assertNotNull("You must init fuel first", fuel.instance());
        // Repeat calls are no-ops; the first implementation object is kept.
        if (sImplementation == null && sInstance == null)
        {
            sImplementation = new fuelcompeteimpl();
            sInstance = new fuelcompete();
        }
    }

    public boolean submitMatchResult(Map<String, Object> matchResult)
    {
        return sImplementation.submitMatchResult(matchResult);
    }

    public void syncChallengeCounts()
    {
        sImplementation.syncChallengeCounts();
    }

    public void syncTournamentInfo()
    {
        sImplementation.syncTournamentInfo();
    }

    private fuelcompete()
    {
    }
}
