/*
 * Checks that playback answers to media keys, to the lock screen's remote control client and to
 * the app widget, on a player set up by PlayerTestBase. A mix from the feed is played, then
 * paused, resumed, skipped and sent back through these routes. After each step the player's
 * play/pause button, isPlaying or the current mix is checked. press broadcasts a key the way a
 * headset does and then calls sendStarted, just as each widget click here is followed by it.
 */
package com.calnolia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.view.KeyEvent;
import android.view.View;

import com.calnolia.android.R;
import com.calnolia.android.mixes.PlayerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest extends PlayerTestBase {

    /** A headset or Bluetooth key press, as the system broadcasts it. */
    private void press(int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        sendStarted();
    }

    private int lockScreenState() {
        // RemoteControlClient keeps its state in a private field, read here by reflection.
        return ReflectionHelpers.getField(lockScreen(), "mPlaybackState");
    }

    @Test
    public void mediaKeysLockScreenAndWidgetControlThePlayer() throws Exception {
        playFromFeed(0);
        tick(2);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // An unselected play/pause button means the player is paused.
        assertFalse(view(R.id.btnPlayPause).isSelected());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(isPlaying());

        // What the lock screen shows, and its play/pause button, which fires the client's media
        // button intent.
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, lockScreenState());
        MediaMetadata shown = ReflectionHelpers.getField(lockScreen(), "mMediaMetadata");
        assertEquals(queue.get(0).getTitle(), shown.getString(MediaMetadata.METADATA_KEY_TITLE));
        // Fires the client's own media-button PendingIntent, with the key event added as a fill-in
        // extra.
        lockScreen().getRcMediaIntent().send(app, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        sendStarted();
        assertFalse(view(R.id.btnPlayPause).isSelected());
        assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, lockScreenState());
        // A second press of play/pause within 400 ms skips to the next mix.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitForMix(queue.get(1));
        // Previous goes back to the first mix in the queue.
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitForMix(queue.get(0));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric builds the widget's view from the lockscreen_player layout so that its
        // buttons can be clicked.
        View widget = widgets.getViewFor(widgets.createWidget(LockscreenWidget.class,
                R.layout.lockscreen_player));
        // The first click pauses, the second resumes, and next then moves to the second mix.
        widget.findViewById(R.id.play_pause).performClick();
        sendStarted();
        assertFalse(view(R.id.btnPlayPause).isSelected());
        widget.findViewById(R.id.play_pause).performClick();
        sendStarted();
        assertTrue(isPlaying());
        widget.findViewById(R.id.next).performClick();
        sendStarted();
        waitForMix(queue.get(1));
    }
}
