/*
 * Bus message from the service to its listeners: an action name and two ints; constructor defaults
 * are -1.
 */
package com.calnolia.android.mixes;

public class ServiceToFragmentEvent
{
	public String action;
	public int arg1, arg2;
	
	public ServiceToFragmentEvent()
	{
		
	}
	
	public ServiceToFragmentEvent(String action, int arg1, int arg2)
	{
		this.action = action;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}
	
	public ServiceToFragmentEvent(String action, int arg1)
	{
		this(action, arg1, -1);
	}
	
	public ServiceToFragmentEvent(String action)
	{
		this(action, -1, -1);
	}
}
