/*
 * Carries no fields; an instance signals only through its type.
 */
package com.calnolia.android.mixes;

public class MixClosedEvent {

	public MixClosedEvent() {
		super();
	}

}
