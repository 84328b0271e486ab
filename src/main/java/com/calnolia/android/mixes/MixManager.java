/*
 * Holds process-wide playback state: the queue of mixes, the index of the current mix, the player
 * state and a paused position. with() lazily creates a single instance from the application
 * context, using double-checked locking on a volatile field. Current position and player state are
 * read and written under mStateLock, while the list and the paused position are not.
 */
package com.calnolia.android.mixes;

import android.content.Context;

import com.calnolia.android.entities.Mix;

import java.util.ArrayList;
import java.util.List;

public class MixManager {
    final Context context;
    static volatile MixManager singleton = null;
    private List<Mix> mixArrayList;
    /**
     * -1 means no current mix. The setter never restores -1, because it clamps negative values to
     * 0.
     */
    private int currentMixPosition = -1;
    /**
     * Zero-length array used only as a monitor object.
     */
    private final Object[] mStateLock = new Object[0];
    private PlayerState mState;
    private int pausedMixPosition;

    private MixManager(Context context) {
        this.context = context.getApplicationContext();
        mState = PlayerState.Stopped;
        mixArrayList = new ArrayList<>();
    }

    public static MixManager with(Context context) {
        if (singleton == null) {
            synchronized (MixManager.class) {
                if (singleton == null) {
                    singleton = new MixManager(context);
                }
            }
        }
        return singleton;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Mix> getMixArrayList() {
        return mixArrayList;
    }

    /**
     * Copies first, so passing getMixArrayList() itself does not leave the list empty after
     * clear().
     */
    public void setMixArrayList(List<Mix> mixArrayList) {
        List<Mix> mixes = new ArrayList<>(mixArrayList);
        this.mixArrayList.clear();
        this.mixArrayList.addAll(mixes);
    }

    public Mix getCurrentMix() {
        synchronized (mStateLock) {
            // Null when the queue is empty or no position has been set yet.
            return mixArrayList.isEmpty() || currentMixPosition < 0 ? null
                    : mixArrayList.get(currentMixPosition);
        }
    }

    public int getCurrentMixPosition() {
        synchronized (mStateLock) {
            return currentMixPosition;
        }
    }

    /**
     * Clamps negatives, so -3 becomes 0. There is no upper-bound check, so callers must keep the
     * position below the list size for getCurrentMix.
     */
    public void setCurrentMixPosition(int position) {
        synchronized (mStateLock) {
            currentMixPosition = position < 0 ? 0 : position;
        }
    }

    public void setPlayerState(PlayerState state) {
        synchronized (mStateLock) {
            this.mState = state;
        }
    }

    public PlayerState getPlayerState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    public int getPausedMixPosition() {
        return pausedMixPosition;
    }

    public void setPausedMixPosition(int pausedMixPosition) {
        this.pausedMixPosition = pausedMixPosition;
    }
}
