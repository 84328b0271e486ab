/*
 * Registers and unregisters the lock screen remote control client with the AudioManager. Both
 * calls unwrap the RemoteControlClientCompat to the platform client it holds, so unregistering
 * with the same wrapper removes what registering added.
 */
package com.calnolia.android.widget;

import android.media.AudioManager;

/**
 * Registers and unregisters a RemoteControlClientCompat with the AudioManager.
 */
public class RemoteControlHelper {

	private RemoteControlHelper() {
	}

	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
	}

	public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
	}
}
