/*
 * Checks that a token keeps the first value added and that an unknown one gives null. It also
 * checks that the PNote app id and secret move from dev to prod values once the build type is
 * FinalRelease or Distribution.
 */
package net.selnevel.rainbow.plugin;

import static org.junit.Assert.*;

import org.junit.Test;

public class TokenMapTest extends RainbowTestBase {

    @Test
    public void tokensAndPNoteKeysByBuildType() throws Exception {
        TokenMap.AddToken("tm.store", "play");
        TokenMap.AddToken("tm.store", "other"); // the first value stays
        assertEquals("play", TokenMap.FindToken("tm.store"));
        assertNull(TokenMap.FindToken("tm.missing"));

        assertEquals("YOUR_PNOTE_APP_ID_DEV", TokenMap.GetPNoteAppId());
        assertEquals("YOUR_PNOTE_SECRET_KEY_DEV", TokenMap.GetPNoteSecret());
        SLGlobalTest.setBuildType("FinalRelease");
        assertEquals("YOUR_PNOTE_APP_ID_PROD", TokenMap.GetPNoteAppId());
        SLGlobalTest.setBuildType("Distribution");
        assertEquals("YOUR_PNOTE_SECRET_KEY_PROD", TokenMap.GetPNoteSecret());
    }
}
