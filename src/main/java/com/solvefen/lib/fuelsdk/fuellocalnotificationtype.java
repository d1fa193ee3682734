/*
 * Lists the local notification kinds, each with an alias, a key and a default active flag. Two
 * static maps built at class load allow reverse lookup by constant name or by alias.
 */
package com.solvefen.lib.fuelsdk;

import java.util.HashMap;
import java.util.Map;

public enum fuellocalnotificationtype
{
    /**
     * Arguments are alias, key and default active state; only the tournament start-warn and
     * end-now kinds default to false.
     */
    COMPETE_TOURNAMENT_START_NOW("competetournamentstartnow","compete_tournament_start_now",true),
    COMPETE_TOURNAMENT_START_WARN("competetournamentstartwarn","compete_tournament_start_warn",false),
    COMPETE_TOURNAMENT_END_NOW("competetournamentendnow","compete_tournament_end_now",false),
    COMPETE_TOURNAMENT_END_WARN("competetournamentendwarn","compete_tournament_end_warn",true),
    IGNITE_EVENT_MISSION_START_NOW("igniteeventmissionstartnow","ignite_event_mission_start_now",true),
    IGNITE_EVENT_MISSION_END_WARN("igniteeventmissionendwarn","ignite_event_mission_end_warn",true),
    IGNITE_EVENT_LEADERBOARD_START_NOW("igniteeventleaderboardstartnow","ignite_event_leaderboard_start_now",true),
    IGNITE_EVENT_LEADERBOARD_END_WARN("igniteeventleaderboardendwarn","ignite_event_leaderboard_end_warn",true),
    IGNITE_EVENT_OFFER_START_NOW("igniteeventofferstartnow","ignite_event_offer_start_now",true),
    /**
     * Lookups are exact, so findByAlias needs "igniteeventoffsetendwarn" as written here.
     */
    IGNITE_EVENT_OFFER_END_WARN("igniteeventoffsetendwarn","ignite_event_offset_end_warn",true),
    IGNITE_EVENT_DEFAULT_START_NOW("igniteeventdefaultstartnow","ignite_event_default_start_now",true),
    IGNITE_EVENT_DEFAULT_END_WARN("igniteeventdefaultendwarn","ignite_event_default_end_warn",true);

    /**
     * Both maps are filled once in the static block and never changed afterwards.
     */
    private static Map<String, fuellocalnotificationtype> sNameEnumMap = new HashMap<String, fuellocalnotificationtype>();
    private static Map<String, fuellocalnotificationtype> sAliasEnumMap = new HashMap<String, fuellocalnotificationtype>();

    private String mAlias;
    private String mKey;
    private boolean mActive;

    /**
     * Enum constants are constructed before this block runs and the maps above are initialised
     * before it, so values() is complete and both maps exist. A duplicate alias would overwrite
     * the earlier entry, but every alias here is distinct.
     */
    static
    {
        fuellocalnotificationtype[] types = values();
        for (fuellocalnotificationtype value: types)
        {
            sNameEnumMap.put(value.name(), value);
            sAliasEnumMap.put(value.alias(), value);
        }
    }

    private fuellocalnotificationtype(String alias, String key, boolean active)
    {
        mAlias = alias;
        mKey = key;
        mActive = active;
    }

    public String alias()
    {
        return mAlias;
    }

    public String key()
    {
        return mKey;
    }

    public boolean defaultActiveState()
    {
        return mActive;
    }

    /**
     * Returns null for an unknown or null name; the name must match case exactly, for example
     * "COMPETE_TOURNAMENT_END_WARN".
     */
    public static fuellocalnotificationtype findByName(String name)
    {
        return sNameEnumMap.get(name);
    }

    /**
     * Returns null for an unknown or null alias, such as "competetournamentendwarn" in upper case.
     */
    public static fuellocalnotificationtype findByAlias(String alias)
    {
        return sAliasEnumMap.get(alias);
    }
}
