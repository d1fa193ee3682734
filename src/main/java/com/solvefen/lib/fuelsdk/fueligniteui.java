/*
 * Singleton front for the ignite UI, holding one fueligniteuiimpl created by setup() once fuel is
 * set up, and forwarding orientation changes to it.
 */
package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fueligniteuiimpl;

import junit.framework.Assert;

public class fueligniteui
{
    private static fueligniteui sInstance = null;

    private static fueligniteuiimpl sImplementation = null;

    public static fueligniteui instance()
    {
        Assert.assertNotNull("You must init fuelignite ui  first", sInstance);
        return sInstance;
    }

    public static void setup()
    {
        Assert.assertNotNull("You must init fuel first", fuel.instance());
        // A second call keeps the existing objects.
        if (sImplementation == null && sInstance == null)
        {
            sImplementation = new fueligniteuiimpl();
            sInstance = new fueligniteui();
        }
    }

    /**
     * Forwards the enum itself; fuelorientationtype.toString() gives its string form if needed.
     */
    public void setOrientation(fuelorientationtype orientation)
    {
        sImplementation.setOrientation(orientation);
    }

    private fueligniteui()
    {
    }
}
