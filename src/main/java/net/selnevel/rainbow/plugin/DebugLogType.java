package net.selnevel.rainbow.plugin;

/**
 * The constant's name is the log tag.
 */
public enum DebugLogType
{
	Log_General,
	Log_Unity,
	Log_SaveGame,
	Log_Social,
}
