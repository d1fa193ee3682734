/*
 * Holds one leaderboard row: player ID, name, avatar image URL, score, entry type and entry
 * source. Only code in this package can construct entries. The type is fixed at construction,
 * while the source and the score can be replaced later.
 */
package net.selnevel.rainbow.plugin.social;

public class LeaderboardEntry
{	
	private final String m_playerID;
	private final String m_playerName;
	private String m_score;
	private final Leaderboard.EntryType m_entryType;
	private Leaderboard.EntrySource m_entrySource;
	private final String m_imageURL;
	
	/**
	 * Placeholder entry with empty strings, score "0" and both enums at Max, so isFriend and isMe
	 * both return false.
	 */
	LeaderboardEntry()
	{
		m_playerID = "";
		m_playerName = "";
		m_score = "0";
		m_entryType = Leaderboard.EntryType.Max;
		m_entrySource = Leaderboard.EntrySource.Max;
		m_imageURL = "";
	}
	
	LeaderboardEntry(String id, String name, long score,
						Leaderboard.EntryType entryType, Leaderboard.EntrySource entrySource, String imageURL)
	{
		m_playerID = id;
		m_playerName = name;
		// The score is kept as text, so 1500 becomes "1500". setScore later accepts any string, so
		// getScore need not return a number.
		m_score = String.valueOf(score);
		m_entryType = entryType;
		m_entrySource = entrySource;
		m_imageURL = imageURL;
	}
	
	public final boolean isFriend()
	{
		return m_entryType.equals(Leaderboard.EntryType.Friend);		
	}
	
	public final boolean isMe()
	{
		return m_entryType.equals(Leaderboard.EntryType.Me);		
	}
	
	public Leaderboard.EntrySource getSource()
	{
		return m_entrySource;
	}
	
	public void setSource(Leaderboard.EntrySource entrySource)
	{
		m_entrySource = entrySource;
	}
	
	public String getPlayerID()
	{
		return m_playerID;
	}
	
	public String getPlayerName()
	{
		return m_playerName;
	}
	
	public String getScore()
	{
		return m_score;
	}
	
	public String getImageURL()
	{
		return m_imageURL;
	}
	
	public void setScore(String score)
	{
		this.m_score = score;
	}
}
