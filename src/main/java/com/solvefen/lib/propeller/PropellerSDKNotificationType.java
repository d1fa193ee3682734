package com.solvefen.lib.propeller;

/** Notification kinds; each value is its bit in the stored enabled-notifications mask. */
public enum PropellerSDKNotificationType {
	NONE(0),
	PUSH(1),
	LOCAL(2),
	ALL(3);

	private final int mValue;

	PropellerSDKNotificationType(int value) {
		mValue = value;
	}

	public int value() {
		return mValue;
	}
}
