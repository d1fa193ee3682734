/*
 * Holds the set of debug modes given to the constructor for isEnabled to query; with no modes
 * given, none are enabled.
 */
package com.solvefen.lib.propeller;

import java.util.EnumSet;

/** The debug modes enabled on a build. */
final class PropellerSDKDebug {

	enum Mode {
		DEFAULT,
		ANALYTICS
	}

	private final EnumSet<Mode> mModes = EnumSet.noneOf(Mode.class);

	PropellerSDKDebug(Mode... modes) {
		for (Mode mode : modes) {
			mModes.add(mode);
		}
	}

	boolean isEnabled(Mode mode) {
		return mModes.contains(mode);
	}
}
