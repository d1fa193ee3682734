/*
 * Singleton front for the dynamics feature, forwarding user conditions and value syncs to one
 * fueldynamicsimpl. fuel.setup() already calls setup() here, so the host app rarely needs to.
 */
package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fueldynamicsimpl;

import java.util.Map;

import junit.framework.Assert;

public class fueldynamics
{
    private static fueldynamics sInstance = null;

    private static fueldynamicsimpl sImplementation = null;

    public static fueldynamics instance()
    {
        Assert.assertNotNull("You must init fuel dynamics first", sInstance);
        return sInstance;
    }

    public static void setup()
    {
        Assert.assertNotNull("You must init fuel first", fuel.instance());
        // Because fuel.setup() has already created the objects, an explicit later call finds them
        // non-null and does nothing.
        if (sImplementation == null && sInstance == null)
        {
            sImplementation = new fueldynamicsimpl();
            sInstance = new fueldynamics();
        }
    }

    public boolean setUserConditions(Map<String, Object> userConditons)
    {
        return sImplementation.setUserConditions(userConditons);
    }

    public boolean syncUserValues()
    {
        return sImplementation.syncUserValues();
    }

    private fueldynamics()
    {
    }
}
