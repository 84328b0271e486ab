/*
 * Drives the mix player end to end on the Robolectric host, mostly starting from a feed row
 * through the PlayerTestBase helpers and handing every intent the player starts straight to
 * MixPlayerService through onStartCommand. The assertions read the shared MixManager state
 * (current mix, position, player state) alongside the player's views, chiefly the play button's
 * selected flag and the progress SeekBar. Time moves only when tick or waitWhileTimePasses idles
 * the main looper, so progress and mix endings happen only inside those calls. Audio focus, calls,
 * connectivity and notification clicks are simulated through Robolectric shadows, and some service
 * messages go over the app's event bus.
 */
package com.calnolia.android.mixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.calnolia.android.CalnoliaApp;
import com.calnolia.android.R;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.widget.MusicIntentReceiver;
import com.raltaren.superlistview.SuperListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MixPlayerTest extends PlayerTestBase {

    @Test
    public void aFeedRowPlaysItsMixWhichPausesAndSeeksOnTheWaveform() throws Exception {
        // Row 1 is the second feed row; playFromFeed copies the manager's list into queue, so
        // queue.get(1) is the mix that must now be current and playing.
        playFromFeed(1);
        Mix mix = queue.get(1);
        assertEquals(mix, MixManager.with(app).getCurrentMix());
        assertEquals(mix.getTitle(), text(player.getWindow().getDecorView(), R.id.lblTitle));
        assertTrue(isPlaying());

        tick(3);
        SeekBar seeker = (SeekBar) view(R.id.songProgressBar);
        // The delta lets the progress lag the clock by up to a second: after three seconds of
        // looper time it must lie between 2000 and 4000 ms.
        assertEquals(3000, seeker.getProgress(), 1000);
        // Progress is in milliseconds and the mix duration in seconds, so the elapsed part divides
        // by 1000; progress 3000 shows as formatElapsedTime(3), followed by a slash and the whole
        // duration.
        assertEquals(DateUtils.formatElapsedTime(seeker.getProgress() / 1000) + "/"
                + DateUtils.formatElapsedTime(mix.getDuration()),
                text(player.getWindow().getDecorView(), R.id.lblTimer));

        // A click while playing pauses: the button loses its selected flag and the manager reports
        // Paused.
        view(R.id.btnPlayPause).performClick();
        assertFalse(view(R.id.btnPlayPause).isSelected());
        assertEquals(PlayerState.Paused, MixManager.with(app).getPlayerState());
        // Two more seconds of looper time must leave the bar where the pause left it, so progress
        // updates stop while paused.
        int pausedAt = seeker.getProgress();
        tick(2);
        assertEquals(pausedAt, seeker.getProgress());

        view(R.id.btnPlayPause).performClick();
        assertTrue(isPlaying());

        // The listener comes from the shadow so a drag can be replayed in the order a real touch
        // delivers it: start tracking, move to 60000 ms, stop tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seeker).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seeker);
        seeker.setProgress(60000);
        drag.onStopTrackingTouch(seeker);
        tick(2);
        // After the seek to 60000 ms and two seconds of play, progress must be within a second of
        // 62000.
        assertEquals(62000, seeker.getProgress(), 1000);
    }

    @Test
    public void nextAndPreviousWrapAroundTheListAndAMixAdvancesWhenItEnds() throws Exception {
        // Starting at row 0 makes Prev wrap to the last index, queue.size() - 1, and Next from
        // there wrap back to 0.
        playFromFeed(0);
        int last = queue.size() - 1;

        view(R.id.btnPrev).performClick();
        // waitForMix needs both the new title and a selected play button, so each step waits until
        // that mix is actually playing.
        waitForMix(queue.get(last));
        view(R.id.btnNext).performClick();
        waitForMix(queue.get(0));

        // Durations are in seconds, so ticking one second past the first mix's length runs it to
        // its end; completion must start row 1 and move the manager's position to 1.
        tick(queue.get(0).getDuration() + 1);
        waitForMix(queue.get(1));
        assertEquals(1, MixManager.with(app).getCurrentMixPosition());
    }

    @Test
    public void aNotificationsMixCoverOpensThatSingleMix() throws Exception {
        // Only the main screen is needed here; the notification list is reached through its menu
        // button.
        openFeed();
        main.findViewById(R.id.btn_menu_notification).performClick();
        waitUntil(() -> main.findViewById(R.id.notificationList) != null);
        final ListView list = ((SuperListview) main.findViewById(R.id.notificationList)).getList();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // populateItems makes the list create its child rows, without which getChildAt returns
        // nothing to search.
        shadowOf(list).populateItems();
        View cover = null;
        // Takes the first row whose cover is visible, skipping rows with a hidden cover; the loop
        // ends only when such a row is found.
        for (int i = 0; cover == null; i++) {
            View c = list.getChildAt(i).findViewById(R.id.mixImageCover);
            cover = c.getVisibility() == View.VISIBLE ? c : null;
        }
        // The cover's tag holds the mix id, which its click must pass to the player.
        String mixId = (String) cover.getTag();
        cover.performClick();

        Intent playerIntent = shadowOf(main).getNextStartedActivity();
        // The cover's intent carries -2 as the position instead of a queue index, and the mix id;
        // the player built from it must load exactly that one mix.
        assertEquals(-2, playerIntent.getIntExtra("position", 0));
        assertEquals(mixId, playerIntent.getStringExtra("mixId"));
        openPlayer(playerIntent);
        assertEquals(1, MixManager.with(app).getMixArrayList().size());
        Mix mix = MixManager.with(app).getCurrentMix();
        assertEquals(mixId, mix.getId());
        assertEquals(mix.getTitle(), text(player.getWindow().getDecorView(), R.id.lblTitle));

        // A mix the server does not have leaves an empty player with the server's message.
        final MixPlayer missing = Robolectric.buildActivity(MixPlayer.class,
                new Intent(app, MixPlayer.class).putExtra("position", -2).putExtra("mixId", "999"))
                .setup().get();
        // This player is set up directly, without feeding its service; the clock keeps moving
        // until the server's reply appears on screen.
        waitWhileTimePasses(() -> shows(missing, "Mix not found"));
    }

    @Test
    public void theNotificationPausesSkipsReopensThePlayerAndCloses() throws Exception {
        playFromFeed(0);
        // The last foreground notification is inflated into a real view so its buttons can be
        // clicked like the user's.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View bar = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(queue.get(0).getTitle(), text(bar, R.id.title));
        assertEquals(queue.get(0).getUser().getUserName(), text(bar, R.id.artist));

        // Clicking a notification button only records a service start; sendStarted delivers that
        // intent to the service, which is why each click is followed by it.
        bar.findViewById(R.id.play_pause).performClick();
        sendStarted();
        assertFalse(view(R.id.btnPlayPause).isSelected());
        assertEquals(PlayerState.Paused, MixManager.with(app).getPlayerState());

        bar.findViewById(R.id.next).performClick();
        sendStarted();
        waitForMix(queue.get(1));

        // Tapping the notification after leaving the player opens it again on the playing mix.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        // The content intent's last saved intent is the one a tap would open, and it must target
        // MixPlayer.
        Intent reopen = opened[opened.length - 1];
        assertEquals(MixPlayer.class.getName(), reopen.getComponent().getClassName());
        // The old player is torn down completely; service stays set, so openPlayer reuses the
        // running service instead of creating one.
        playerController.pause().stop().destroy();
        openPlayer(reopen);
        waitForMix(queue.get(1));

        // The skip replaced the notification, so the close button is taken from the newest one.
        View updated = shadowOf(service).getLastForegroundNotification().contentView
                .apply(app, new FrameLayout(app));
        updated.findViewById(R.id.close).performClick();
        sendStarted();
        assertFalse(view(R.id.btnPlayPause).isSelected());
        assertEquals(0, ((SeekBar) view(R.id.songProgressBar)).getProgress());
        // Close must stop playback, reset the bar to 0 and make the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Play after close starts the service again.
        view(R.id.btnPlayPause).performClick();
        // With the service stopped, Play must have the player start it again with the toggle
        // action.
        assertEquals(MixPlayerService.ACTION_TOGGLE_PLAYBACK_NOTIFICATION,
                shadowOf(player).getNextStartedService().getAction());
    }

    @Test
    public void focusLossAndCallsPauseDuckingLowersTheVolume() throws Exception {
        playFromFeed(0);
        // The listener is the one from the audio focus request made when playback began; the
        // service's private MediaPlayer is read by reflection to check its volume.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        ShadowMediaPlayer mediaPlayer = shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mPlayer"));

        // Transient loss pauses, and focus coming back leaves the mix paused, which is why the
        // click is needed to resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(view(R.id.btnPlayPause).isSelected());
        assertEquals(PlayerState.Paused, MixManager.with(app).getPlayerState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        view(R.id.btnPlayPause).performClick();
        assertTrue(isPlaying());

        // Ducking keeps the mix playing at DUCK_VOLUME, and GAIN restores the full volume of 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(isPlaying());
        assertEquals(MixPlayerService.DUCK_VOLUME, mediaPlayer.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, mediaPlayer.getLeftVolume(), 0f);

        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses; the idle state resumes because the call caused this pause, unlike the
        // user's pause at the end.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(view(R.id.btnPlayPause).isSelected());
        // Media keys are left to others during the call.
        assertFalse(MusicIntentReceiver.processKey(app,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(isPlaying());

        // Permanent loss pauses as well.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayerState.Paused, MixManager.with(app).getPlayerState());
        // Play asks for the focus again.
        view(R.id.btnPlayPause).performClick();
        assertTrue(isPlaying());

        // A mix the user paused stays paused when a call ends.
        view(R.id.btnPlayPause).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(view(R.id.btnPlayPause).isSelected());
        assertEquals(PlayerState.Paused, MixManager.with(app).getPlayerState());
    }

    /**
     * Sends a MsgToServiceEvent over the app's event bus, reaching the service without an intent.
     */
    private void post(String action, int arg1) {
        CalnoliaApp.getInstance().getEventBus().post(new MsgToServiceEvent(action, arg1));
    }

    /**
     * Reads the service's private player field by reflection.
     */
    private MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(service, "mPlayer");
    }

    @Test
    public void afterAnErrorPlayStartsAgainWithTheLockScreenAndCalls() throws Exception {
        playFromFeed(0);
        // An error report leaves the manager Stopped.
        post(MixPlayerService.MIX_ERROR, 0);
        assertEquals(PlayerState.Stopped, MixManager.with(app).getPlayerState());
        // A seek while stopped is ignored.
        post(MixPlayerService.MIX_SEEK, 5000);
        // Play after an error has to set the stream up again, so this waits until the MediaPlayer
        // itself plays; the lock-screen client must then hold a session.
        view(R.id.btnPlayPause).performClick();
        waitWhileTimePasses(() -> mediaPlayer().isPlaying());
        assertTrue(isPlaying());
        assertNotNull(ReflectionHelpers.getField(lockScreen(), "mSession"));

        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(PlayerState.Paused, MixManager.with(app).getPlayerState());
        // Played again during the call, the mix gets its media keys back when the call ends.
        view(R.id.btnPlayPause).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // true means the app handled the key, in contrast to the false the focus test expects
        // during a call.
        assertTrue(MusicIntentReceiver.processKey(app,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
    }

    @Test
    public void playWhilePreparingWaitsAndAStreamThatCannotBeSetIsAnError() throws Exception {
        playFromFeed(0);
        // Next puts the manager in Preparing at once; a toggle sent while preparing must not stop
        // mix 1 from starting.
        view(R.id.btnNext).performClick();
        assertEquals(PlayerState.Preparing, MixManager.with(app).getPlayerState());
        send(new Intent(MixPlayerService.ACTION_TOGGLE_PLAYBACK_NOTIFICATION));
        waitForMix(queue.get(1));

        // Registering an IOException for row 2's stream makes setting its data source fail, which
        // must leave the manager Stopped and show an alert beginning with "Error playing ".
        ShadowMediaPlayer.addException(DataSource.toDataSource(queue.get(2).getStreamUrl()),
                new IOException("unreachable"));
        view(R.id.btnNext).performClick();
        assertEquals(PlayerState.Stopped, MixManager.with(app).getPlayerState());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Error playing "));
    }

    @Test
    public void aServiceStoppedForWantOfAMixNoLongerTakesCommands() {
        // A service created and started without a mix to play stops itself and is destroyed; a
        // play event posted afterwards must leave the manager Stopped.
        MixPlayerService stopped = Robolectric.buildService(MixPlayerService.class).create()
                .startCommand(0, 1).destroy().get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        post(MixPlayerService.MIX_PLAY, 0);
        assertEquals(PlayerState.Stopped, MixManager.with(app).getPlayerState());
    }

    @Test
    public void losingTheConnectionDisablesNextPrevLikeAndShareWithConnectionLost() throws Exception {
        playFromFeed(0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored; clearing it and broadcasting
        // CONNECTIVITY_ACTION is how the app learns of the loss.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> shows(player, "Connection Lost"));
        for (int id : new int[] {R.id.btnNext, R.id.btnPrev, R.id.btnLikeMix, R.id.btnShareMix}) {
            assertFalse(view(id).isEnabled());
        }
        // A next intent sent while offline must leave the position at 0.
        send(new Intent(MixPlayerService.MIX_NEXT));
        assertEquals(0, MixManager.with(app).getCurrentMixPosition());

        // Restoring the network and broadcasting again must re-enable the buttons.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> view(R.id.btnNext).isEnabled());
        assertTrue(view(R.id.btnShareMix).isEnabled());
    }

    @Test
    public void aPlayerOpenedOnAMissingMixSurvivesLeavingAndComingBack() throws Exception {
        openFeed();
        // Opens the player on a mix id the server lacks; pausing and resuming it afterwards must
        // not throw.
        playerController = Robolectric.buildActivity(MixPlayer.class, new Intent(app, MixPlayer.class)
                .putExtra("position", -2).putExtra("mixId", "999")).setup();
        waitWhileTimePasses(() -> shows(playerController.get(), "Mix not found"));
        playerController.pause().resume();
    }

    @Test
    public void leavingThePlayerBeforeItsWaveformArrivesStartsNoMix() throws Exception {
        // The same steps as openPlayer, except the player is destroyed right after the service
        // receives its intent, without waiting for play.
        ListView list = openFeed();
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        playerController = Robolectric.buildActivity(MixPlayer.class, shadowOf(main).getNextStartedActivity()).setup();
        Mix mix = MixManager.with(app).getCurrentMix();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mix.getStreamUrl()),
                new ShadowMediaPlayer.MediaInfo(mix.getDuration() * 1000, 0));
        Intent started = shadowOf(playerController.get()).getNextStartedService();
        service = Robolectric.buildService(MixPlayerService.class, started).create().get();
        send(started);
        playerController.pause().stop().destroy();
        // Three seconds of wall time, with the looper moving in 10 ms steps, give pending loads
        // time to finish; the mix must still stay Stopped.
        long end = System.currentTimeMillis() + 3000;
        waitWhileTimePasses(() -> System.currentTimeMillis() > end);
        assertEquals(PlayerState.Stopped, MixManager.with(app).getPlayerState());
    }
}
