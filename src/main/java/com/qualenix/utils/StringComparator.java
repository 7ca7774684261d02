package com.qualenix.utils;

import java.util.Comparator;

/**
 * Orders sync paths deepest first: longer paths before shorter ones, equal lengths alphabetically,
 * ignoring case. An entry's files (75 characters) thus come before a folder's data.xfo and data.ord
 * (42), and the top-level /data.ord (9) comes last, so an order file is handled after the entries
 * it lists.
 */
public class StringComparator implements Comparator<String>
{
	@Override
	public int compare(String first, String second)
	{
		if (first.length() != second.length())
		{
			// This cannot overflow: both lengths are non-negative ints.
			return second.length() - first.length();
		}
		// Equal-length paths differing only in case compare as equal, so a sorted set keeps only
		// one of them.
		return first.compareToIgnoreCase(second);
	}
}
