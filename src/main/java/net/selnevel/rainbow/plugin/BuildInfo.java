package net.selnevel.rainbow.plugin;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The build type is the Build constant named by the manifest setting BUILD_TYPE_KEY. A missing or
 * unknown name counts as Distribution.
 */
public final class BuildInfo
{
	public enum Build
	{
		Development,
		FinalRelease,
		Distribution,
	}

	public static final String BUILD_TYPE_KEY = "net.selnevel.rainbow.plugin.BUILD_TYPE";

	public static Build GetBuildType()
	{
		try
		{
			Bundle metaData = RainbowActivity.s_appContext.getPackageManager().getApplicationInfo(
					RainbowActivity.s_appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return Build.valueOf(metaData.getString(BUILD_TYPE_KEY));
		}
		catch(Exception unknownBuildType)
		{
			return Build.Distribution;
		}
	}
}
