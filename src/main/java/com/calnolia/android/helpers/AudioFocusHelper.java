package com.calnolia.android.helpers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Convenience class to deal with audio focus. This class deals
 * with everything related to audio focus: it can request and
 * abandon focus, and will intercept focus change events and
 * deliver them to a MusicFocusable interface.
 *
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager mAM;
    private final MusicFocusable mFocusable;

    public interface MusicFocusable {
        /** Signals that audio focus was gained. */
        public void onGainedAudioFocus();
        /** Signals that audio focus was lost. */
        public void onLostAudioFocus(boolean canDuck);
    }

    /**
     * Constructs an AudioFocusHelper object with the given context, which will
     * be used to obtain the Android audio manager. Constructing the object
     * does not immediately gain audio focus. After constructing this object,
     * call {@link #requestFocus()} when you plan to play sound and
     * {@link #abandonFocus()} after you are done.
     *
     * @param context The application context.
     * @param focusable The MusicFocusable interface to notify when focus
     *                  events happen.
     */
    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /** Wrapper for {@link AudioManager#requestAudioFocus}. */
    public boolean requestFocus() {
        // True only when focus is granted right away. This asks for long-term focus on the music
        // stream.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }
    /** Wrapper for {@link AudioManager#abandonAudioFocus}. */
    public boolean abandonFocus() {
        // True only if the system reports the release as granted.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.abandonAudioFocus(this);
    }

    /** Callback from AudioManager indicating a change in audio focus.
     * you can distinguish transient loss (where you should pause
     * your audio) from permanent loss (where you should stop your audio)...
     * */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no listener, focus changes are dropped.
        if (this.mFocusable == null) {
            // not ready to deliver focus events
        } else {
            switch (focusChange) {
                // Only AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK reports canDuck as true. Any change
                // value not listed here is ignored.
                case (AudioManager.AUDIOFOCUS_GAIN): { mFocusable.onGainedAudioFocus(); break;}

                case (AudioManager.AUDIOFOCUS_LOSS): {mFocusable.onLostAudioFocus(false); break;}

                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT): {mFocusable.onLostAudioFocus(false); break;}

                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK): {mFocusable.onLostAudioFocus(true); break;}

                default:
            }
        }
    }
}
