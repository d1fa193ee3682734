package net.selnevel.rainbow.plugin.social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One leaderboard: its name (the board's path name, also its id in the controllers' services), the
 * most entries it asks for, the controllers that fill it, and the entries they found.
 */
public class Leaderboard
{
	public enum EntryType
	{
		Friend,
		Me,
		Max
	}

	public enum EntrySource
	{
		GooglePlay,
		Max
	}

	private final String m_name;
	private int m_maxEntryCount;
	private final List<GooglePlayLeaderboardController> m_controllers = new ArrayList<>();
	private final List<LeaderboardEntry> m_entries = new ArrayList<>();

	Leaderboard(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public int getMaxEntryCount()
	{
		return m_maxEntryCount;
	}

	void setMaxEntryCount(int maxEntryCount)
	{
		m_maxEntryCount = maxEntryCount;
	}

	void addController(GooglePlayLeaderboardController controller)
	{
		m_controllers.add(controller);
	}

	void addEntry(LeaderboardEntry entry)
	{
		m_entries.add(entry);
	}

	/**
	 * Each controller fills the board and then publishes it.
	 */
	void fetch()
	{
		for (GooglePlayLeaderboardController controller : m_controllers)
		{
			controller.refresh();
		}
	}

	/**
	 * What Unity gets: {"name":..., "entries":[{"id", "name", "score", "isMe", "isFriend", "source",
	 * "imageURL"}, ...]} with entries in the order the controllers found them.
	 */
	@Override
	public String toString()
	{
		try
		{
			JSONArray entries = new JSONArray();
			for (LeaderboardEntry entry : m_entries)
			{
				entries.put(new JSONObject()
						.put("id", entry.getPlayerID())
						.put("name", entry.getPlayerName())
						.put("score", entry.getScore())
						.put("isMe", entry.isMe())
						.put("isFriend", entry.isFriend())
						.put("source", entry.getSource().toString())
						.put("imageURL", entry.getImageURL()));
			}
			return new JSONObject().put("name", m_name).put("entries", entries).toString();
		}
		catch (JSONException exception)
		{
			return "";
		}
	}
}
