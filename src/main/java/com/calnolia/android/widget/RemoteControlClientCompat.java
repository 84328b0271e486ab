package com.calnolia.android.widget;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Thin wrapper around RemoteControlClient (lock screen controls and metadata). The media button
 * PendingIntent is what the lock screen buttons fire.
 */
public class RemoteControlClientCompat {

	private final RemoteControlClient mActualRemoteControlClient;

	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
	}

	/**
	 * One of the RemoteControlClient.PLAYSTATE_* values.
	 */
	public void setPlaybackState(int state) {
		mActualRemoteControlClient.setPlaybackState(state);
	}

	/**
	 * A combination of the RemoteControlClient.FLAG_KEY_MEDIA_* flags.
	 */
	public void setTransportControlFlags(int transportControlFlags) {
		mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
	}

	/**
	 * Starts a metadata edit; nothing is shown until apply() is called on the editor.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
	}

	public RemoteControlClient getActualRemoteControlClientObject() {
		return mActualRemoteControlClient;
	}

	/**
	 * Chainable editor for the title, artist, duration and artwork shown with the controls.
	 */
	public class MetadataEditorCompat {

		private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

		private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
			mActualMetadataEditor = actualMetadataEditor;
		}

		public MetadataEditorCompat putString(int key, String value) {
			mActualMetadataEditor.putString(key, value);
			return this;
		}

		public MetadataEditorCompat putLong(int key, long value) {
			mActualMetadataEditor.putLong(key, value);
			return this;
		}

		/**
		 * key is RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK.
		 */
		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			mActualMetadataEditor.putBitmap(key, bitmap);
			return this;
		}

		public void apply() {
			mActualMetadataEditor.apply();
		}
	}
}
