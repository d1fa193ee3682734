/*
 * Holds a process-wide string lookup table and picks the PNote app ID and secret key for the
 * current build. Tokens live in one static map shared by every caller; AddToken stores a key only
 * once, and FindToken reads it back.
 */
package net.selnevel.rainbow.plugin;

import java.util.HashMap;
import java.util.Map;

public final class TokenMap {

    protected static final String PNOTE_APP_ID_DEV = "YOUR_PNOTE_APP_ID_DEV";
    protected static final String PNOTE_APP_ID_PROD = "YOUR_PNOTE_APP_ID_PROD";
    protected static final String PNOTE_SECRET_KEY_DEV = "YOUR_PNOTE_SECRET_KEY_DEV";
    protected static final String PNOTE_SECRET_KEY_PROD = "YOUR_PNOTE_SECRET_KEY_PROD";

    // Data member storage goes here.
    private static Map<String, String> m_tokenMap = new HashMap<String, String>(32);

    /**
     * Private and empty, so only the static members are used.
     */
    private TokenMap() {

    }

    // External methods go here.
    public static String FindToken(String tokenToFind) {
        // Returns null both for a key never added and for a key added with a null value.
        return m_tokenMap.get(tokenToFind);
    }

    /**
     * The first value stored for a key wins: AddToken("a","x") then AddToken("a","y") leaves "x".
     */
    public static void AddToken(String key, String value) {
        if(!m_tokenMap.containsKey(key)) {
            m_tokenMap.put(key, value);
        }
    }

    public static String GetPNoteAppId() {
        // Every build type other than FinalRelease and Distribution gets the dev values.
        if ((BuildInfo.GetBuildType() != BuildInfo.Build.FinalRelease) && (BuildInfo.GetBuildType() != BuildInfo.Build.Distribution)) {
            return PNOTE_APP_ID_DEV;
        } else {
            return PNOTE_APP_ID_PROD;
        }
    }

    public static String GetPNoteSecret() {
        if ((BuildInfo.GetBuildType() != BuildInfo.Build.FinalRelease) && (BuildInfo.GetBuildType() != BuildInfo.Build.Distribution)) {
            return PNOTE_SECRET_KEY_DEV;
        } else {
            return PNOTE_SECRET_KEY_PROD;
        }
    }
}
