/*
 * Bus message to MixPlayerService: an action name plus two ints; omitted arguments default to -1.
 */
package com.calnolia.android.mixes;

public class MsgToServiceEvent {
	public String action;
	public int arg1, arg2;

	public MsgToServiceEvent() {

	}

	public MsgToServiceEvent(String action, int arg1, int arg2) {
		this.action = action;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	public MsgToServiceEvent(String action, int arg1) {
		this(action, arg1, -1);
	}

	public MsgToServiceEvent(String action) {
		this(action, -1, -1);
	}
}
