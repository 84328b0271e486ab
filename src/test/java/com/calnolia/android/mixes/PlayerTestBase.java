package com.calnolia.android.mixes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RemoteControlClient;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.helpers.AppPrefs;
import com.raltaren.superlistview.SuperListview;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Logs alice in, opens the player from a row of her following feed and runs the service the
 * player starts, the way the system would. The host's MediaPlayer knows each mix's stream, with
 * the mix's duration.
 */
public abstract class PlayerTestBase extends StandInTest {

    protected MainLoggedInActivity main;
    protected ActivityController<MixPlayer> playerController;
    protected MixPlayer player;
    protected MixPlayerService service;
    /** The feed rows, in order: the play queue. */
    protected List<Mix> queue;
    private int startId;

    /** Logs alice in and shows the main screen, on the following feed, once its rows are in. */
    protected ListView openFeed() throws Exception {
        AppPrefs.get().setStartSocialLogin(false);
        main = Robolectric.buildActivity(MainLoggedInActivity.class, logIn("alice", "alice123"))
                .setup().get();
        final ListView list = ((SuperListview) main.findViewById(R.id.mixList)).getList();
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the feed row and opens the player it starts; waits until the mix plays. */
    protected void playFromFeed(int position) throws Exception {
        ListView list = openFeed();
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        queue = new ArrayList<>(MixManager.with(app).getMixArrayList());
        openPlayer(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Opens the player with the intent, hands the service the intent the player starts it with
     * (creating the service if it does not run yet) and waits until the mix plays.
     */
    protected void openPlayer(Intent playerIntent) throws Exception {
        playerController = Robolectric.buildActivity(MixPlayer.class, playerIntent).setup();
        player = playerController.get();
        waitUntil(() -> shadowOf(player).peekNextStartedService() != null);
        for (Mix m : MixManager.with(app).getMixArrayList()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.getStreamUrl()),
                    new ShadowMediaPlayer.MediaInfo(m.getDuration() * 1000, 0));
        }
        Intent started = shadowOf(player).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(MixPlayerService.class, started).create().get();
        }
        send(started);
        waitWhileTimePasses(() -> view(R.id.btnPlayPause).isSelected());
    }

    /** Hands an intent to the service as the system does for startService. */
    protected void send(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Hands the service the intent last sent to it by anyone (a receiver, a PendingIntent). */
    protected void sendStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        send(shadowOf(app).getNextStartedService());
    }

    /**
     * waitUntil while the clock moves on too, no faster than real time: Picasso hands over loaded
     * images in batches after a delay, which the host's paused clock otherwise never reaches, and
     * a faster clock would play a mix to its end while a slow machine waits.
     */
    protected static void waitWhileTimePasses(Callable<Boolean> condition)
            throws Exception {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.call();
        });
    }

    /** Waits until the player shows the mix and plays it. */
    protected void waitForMix(final Mix mix) throws Exception {
        waitWhileTimePasses(() -> view(R.id.btnPlayPause).isSelected()
                && mix.getTitle().equals(text(player.getWindow().getDecorView(), R.id.lblTitle)));
    }

    protected boolean isPlaying() {
        return view(R.id.btnPlayPause).isSelected()
                && MixManager.with(app).getPlayerState() == PlayerState.Playing;
    }

    /** The service's lock-screen client. */
    protected RemoteControlClient lockScreen() {
        return service.mRemoteControlClientCompat.getActualRemoteControlClientObject();
    }

    protected void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected View view(int id) {
        return player.findViewById(id);
    }
}
