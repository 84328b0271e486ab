/*
 * Pairs a Mix with an action string; the one-argument constructor uses an empty action, not null.
 */
package com.calnolia.android.mixes;

import com.calnolia.android.entities.Mix;

public class MixEvent {

	public Mix mix;
	public String action;

	public MixEvent(Mix mix, String action) {
		super();
		this.mix = mix;
		this.action = action;
	}

	public MixEvent(Mix mix) {
		super();
		this.mix = mix;
		this.action = "";
	}

	
}
