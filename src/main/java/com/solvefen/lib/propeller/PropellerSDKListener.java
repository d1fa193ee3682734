package com.solvefen.lib.propeller;

import java.util.Map;

/** Receives the outcome of a compete page launched with PropellerSDK.launch, and its social requests. */
public abstract class PropellerSDKListener {

	public abstract void sdkCompletedWithExit();

	public abstract void sdkCompletedWithMatch(Map<String, Object> data);

	public abstract void sdkFailed(String reason, Map<String, Object> data);

	public abstract boolean sdkSocialLogin(boolean allowCache);

	public abstract boolean sdkSocialInvite(Map<String, Object> data);

	public abstract boolean sdkSocialShare(Map<String, Object> data);
}
