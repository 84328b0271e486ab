package com.calnolia.android.widget;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the headset and media keys.
 */
public class MediaButtonHelper {

	private MediaButtonHelper() {
	}

	/**
	 * The component must be a receiver declared for ACTION_MEDIA_BUTTON in the manifest.
	 */
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
