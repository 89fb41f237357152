/*
 * Plain data node for a tree of tag entries with a blacklist flag.
 */
package com.selretro.sdk.model;

public class BlacklistItem {
	public BlacklistItem[] children;
	public boolean isSeparator;
	public String tag;
	public String description;
	public boolean isBlacklisted;
}
