/*
 * Singleton front for ignite events, forwarding each request to one fueligniteimpl created by
 * setup(). Methods return the implementation's boolean result unchanged. Event-specific calls take
 * an event id string, and the list-based calls take recorder tags.
 */
package com.solvefen.lib.fuelsdk;

import com.solvefen.lib.fuelsdk.fuelimpl.fueligniteimpl;

import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class fuelignite
{
    private static fuelignite sInstance = null;

    private static fueligniteimpl sImplementation = null;

    public static fuelignite instance()
    {
        Assert.assertNotNull("You must init fuel ignite first", sInstance);
        return sInstance;
    }

    public static void setup()
    {
        // Requires fuel.setup() first; fuel.instance() fails its assertion otherwise.
        Assert.assertNotNull("You must init fuel first", fuel.instance());
        // Guards against replacing the implementation on repeat calls.
        if (sImplementation == null && sInstance == null)
        {
            sImplementation = new fueligniteimpl();
            sInstance = new fuelignite();
        }
    }

    /**
     * Generic pass-through: the method name and parameter list are handed to the implementation as
     * is, with no validation here.
     */
    public boolean execMethod(String method, List<Object> parameters)
    {
        return sImplementation.execMethod(method, parameters);
    }

    /**
     * Passes the progress map and the recorder tags list to the implementation without copying or
     * checking them.
     */
    public boolean sendProgress(Map<String, Object> progressInfo, List<Object> recorderTags)
    {
        return sImplementation.sendProgress(progressInfo, recorderTags);
    }

    public boolean getEvents(List<Object> recorderTags)
    {
        return sImplementation.getEvents(recorderTags);
    }

    public boolean getSampleEvents(List<Object> recorderTags)
    {
        return sImplementation.getSampleEvents(recorderTags);
    }

    /**
     * This and the event-id methods below pass the id through unchanged; null or empty ids are not
     * checked here.
     */
    public boolean joinEvent(String eventId)
    {
        return sImplementation.joinEvent(eventId);
    }

    public boolean getLeaderBoard(String eventId)
    {
        return sImplementation.getLeaderBoard(eventId);
    }

    public boolean getMission(String eventId)
    {
        return sImplementation.getMission(eventId);
    }

    public boolean getQuest(String eventId)
    {
        return sImplementation.getQuest(eventId);
    }

    public boolean getOffer(String eventId)
    {
        return sImplementation.getOffer(eventId);
    }

    public boolean acceptOffer(String eventId)
    {
        return sImplementation.acceptOffer(eventId);
    }

    private fuelignite()
    {
    }
}
