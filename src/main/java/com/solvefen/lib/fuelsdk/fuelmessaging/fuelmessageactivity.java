package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;

public class fuelmessageactivity extends Activity
{
    /**
     * Set only after a successful lookup; a failed lookup leaves it null, so the next call tries
     * again.
     */
    private static Class<?> mLaunchActivityClass;
    //----------------------------------------------------------------------------------------------
    //
    // Activity overrides
    //
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getExtras();
        // True when no other activity sits below this one in its task. The same value is passed to
        // handleMessage, so it can tell a cold start from a running app.
        Boolean newLaunch = isTaskRoot();
        fuelimpl.handleMessage(this, data, newLaunch);

        if (newLaunch) {
            // If this activity is the first in its task, then the activity was not launched
            // by notification from an active app; instead, it was launched by the system when a
            // notification was clicked. So we now need to explicitly start the app's launch activity.
            // Without a stored launch activity that loads, the package's own launch intent names it.
            Class<?> launchActivityClass = getLaunchActivityClass(this);
            Intent intent = launchActivityClass != null ? new Intent(this, launchActivityClass) : getPackageManager().getLaunchIntentForPackage(getPackageName());
            // NEW_TASK together with MULTIPLE_TASK starts the launch activity in a new task of its
            // own rather than in this task, which is about to finish.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(data);
            startActivity(intent);
        }

        // Reached on every path, so this activity never stays on screen.
        finish();
    }

    /**
     * Returns null if the context is null, no launch activity name is stored, or that class cannot
     * be loaded.
     */
    private static Class<?> getLaunchActivityClass(Context context)
    {
        if (mLaunchActivityClass == null)
        {
            String activityClassName;

            if (context == null)
            {
                return null;
            }

            activityClassName = fuelstorage.sharedInstance().loadApplicationLaunchActivityData(context);
            if (activityClassName == null)
            {
                Log.d("FuelIgniteEngine", "No launch activity class set");
                return null;
            }

            try
            {
                mLaunchActivityClass = Class.forName(activityClassName);
            } catch (ClassNotFoundException e)
            {
                Log.d("FuelIgniteEngine", "No launch activity class found for " + activityClassName);
                return null;
            }
        }

        return mLaunchActivityClass;
    }
}
