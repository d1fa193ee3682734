package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.text.TextUtils;

/**
 * This enum lists all available local notifications.
 */
public enum fuellocalmessage {

    TOURNAMENT_START("tournamentStart"),
    TOURNAMENT_START_WARN("tournamentStartWarn"),
    TOURNAMENT_END("tournamentEnd"),
    TOURNAMENT_END_WARN("tournamentEndWarn");

    /**
     * The literal local notification value string.
     */
    private String mValue = null;

    /**
     * Enum constructor.
     * @param value The local message name.
     */
    private fuellocalmessage(String value) {
        mValue = value;
    }

    /**
     * Gets the literal value.
     */
    public String value() {
        return mValue;
    }

    /**
     * Gets the notification ID for the local notification message.
     *
     * @param identifier The optional notification identifier.
     * @return The notification ID.
     */
    public String notificationId(String identifier) {
        // The ID joins the enum class name and value, e.g. TOURNAMENT_END with identifier "42"
        // gives "com.solvefen.lib.fuelsdk.fuelmessaging.fuellocalmessage_tournamentEnd_42"; a
        // null or empty identifier adds no suffix.
        String notificationId = this.getClass().getName() + "_" + value();
        if (!TextUtils.isEmpty(identifier)) {
            notificationId += "_" + identifier;
        }

        return notificationId;
    }

}
