package cn.torribex.utils;

/**
 * Matches a search text against a name's pinyin the way the favourites' LIKE filter does: the
 * query's characters must appear in the pinyin in the same order, with anything between them.
 */
public class PinYinUtil
{
	public PinYinUtil()
	{
	}

	public boolean match(String pinyin, String query)
	{
		int from = 0;
		for (int i = 0; i < query.length(); i++)
		{
			int at = pinyin.indexOf(query.charAt(i), from);
			if (at < 0)
				return false;
			from = at + 1;
		}
		return true;
	}
}
