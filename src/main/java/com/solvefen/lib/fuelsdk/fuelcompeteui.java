/*
 * Singleton front for the compete UI. setup() creates one fuelcompeteuiimpl after checking that
 * fuel is set up, and setOrientation and launch forward to it.
 */
package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelcompeteuiimpl;

import junit.framework.Assert;

public class fuelcompeteui
{
    private static fuelcompeteui sInstance = null;

    private static fuelcompeteuiimpl sImplementation = null;

    public static fuelcompeteui instance()
    {
        Assert.assertNotNull("You must init fuel compete ui first", sInstance);
        return sInstance;
    }

    public static void setup()
    {
        // Fails through fuel.instance()'s assertion when fuel.setup() has not run.
        Assert.assertNotNull("You must init fuel first", fuel.instance());
        // Only the first call creates objects; later calls are ignored.
        if (sImplementation == null && sInstance == null)
        {
            sImplementation = new fuelcompeteuiimpl();
            sInstance = new fuelcompeteui();
        }
    }

    public void setOrientation(fuelorientationtype orientation)
    {
        sImplementation.setOrientation(orientation);
    }

    public boolean launch()
    {
        return sImplementation.launch();
    }

    private fuelcompeteui()
    {
    }
}
