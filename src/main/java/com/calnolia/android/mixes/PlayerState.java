/*
 * Playback states the service moves through and mirrors into MixManager.
 */
package com.calnolia.android.mixes;

public enum PlayerState{
	Stopped,
	Preparing,
	Playing,
	Paused  
 }
