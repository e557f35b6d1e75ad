package com.ralnevan.android.social;

/**
 * Which page of a list to ask for: the 1-based index of the first entry, and how many entries.
 */
public class PagingOption {
	/**
	 * The defaults ask for the first page of 20: entries 1 to 20.
	 */
	public int start = 1;
	public int count = 20;
}
