/*
 * Categories of mix listings, one constant per kind of list.
 */
package com.calnolia.android.mixes;

public enum MixType 
{
	TRENDING,
	POPULAR,
	FOLLOWING,
	LIKES,
	REROCKS,
	UPLOADS,
	RECENT,
	FEATURED;
}
