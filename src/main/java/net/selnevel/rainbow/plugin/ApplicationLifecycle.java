package net.selnevel.rainbow.plugin;

/**
 * Marks that the game itself sent the player to another activity (a browser, say), so that the
 * pause that follows is known not to be the player leaving the game.
 */
public final class ApplicationLifecycle
{
	static boolean s_activityLaunched = false;

	public static void RegisterActivityLaunch()
	{
		s_activityLaunched = true;
	}
}
