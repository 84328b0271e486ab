/*
 * Streams the current mix from MixManager through one MediaPlayer and keeps the notification, the
 * lock-screen remote control client, audio focus, a wifi lock and call-state handling in step with
 * playback. Commands arrive as start intents, such as the notification buttons handled in
 * onStartCommand, and as MsgToServiceEvent posts on the app event bus handled in
 * handleServiceAction. Replies go out on the same bus in one reused ServiceToFragmentEvent.
 * Playback runs startMix, prepareMix, an async prepare, onPrepared and then
 * configureMediaPlayerAndStart, which starts the player only when audio focus allows. Each change
 * of mState is copied into MixManager, and while playing a handler reports the position every
 * second.
 */
package com.calnolia.android.mixes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.calnolia.android.CalnoliaApp;
import com.calnolia.android.R;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.helpers.AudioFocusHelper;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.widget.MediaButtonHelper;
import com.calnolia.android.widget.MusicIntentReceiver;
import com.calnolia.android.widget.RemoteControlClientCompat;
import com.calnolia.android.widget.RemoteControlHelper;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class MixPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, 
															MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, AudioFocusHelper.MusicFocusable {
	/**
	 * Action sent by the notification's play/pause button back to this service and handled in
	 * onStartCommand.
	 */
	public static final String ACTION_TOGGLE_PLAYBACK_NOTIFICATION 		= "com.stradigi.calnolia.android.action.TOGGLE_PLAYBACK_NOTIFICATION";
	/**
	 * One id is shared by startForeground, notify and the Picasso cover load, so they all update
	 * the same notification.
	 */
	private static final int NOTIFICATION_ID = 2;
	/**
	 * Action names are shared by start intents and both event classes; handleServiceAction reacts
	 * to MIX_SEEK, MIX_PLAY, MIX_GET_STATE, MIX_SET_SONG, MIX_ERROR and CHANGE_MIX, and all other
	 * actions are ignored there.
	 */
	public static final String MIX_SEEK = "com.stradigi.calnolia.android.action.SEEK";
	public static final String MIX_PAUSE = "com.stradigi.calnolia.android.action.PAUSE";
	public static final String MIX_PLAY = "com.stradigi.calnolia.android.action.PLAY";
	public static final String MIX_NEXT = "com.stradigi.calnolia.android.action.NEXT";
	public static final String MIX_CLOSE = "com.stradigi.calnolia.android.action.CLOSE";
	public static final String MIX_PREV = "com.stradigi.calnolia.android.action.PREV";
	public static final String MIX_BUFFER = "com.stradigi.calnolia.android.action.BUFFER";
	public static final String MIX_ERROR = "com.stradigi.calnolia.android.action.ERROR";
	public static final String MIX_PLAY_RELOAD = "com.stradigi.calnolia.android.action.RELOAD";
	public static final String MIX_PROGRESS = "com.stradigi.calnolia.android.action.PROGRESS";
	public static final String MIX_GET_STATE = "com.stradigi.calnolia.android.action.GETSTATE";
	public static final String MIX_SET_SONG = "com.stradigi.calnolia.android.action.SETSONG";
	public static final String SHOW_NOTIFICATION = "com.stradigi.calnolia.android.action.SHOW_NOTIFICATION";
	public static final String HIDE_NOTIFICATION = "com.stradigi.calnolia.android.action.HIDE_NOTIFICATION";
	public static final String CONNECTION_CHANGE = "com.stradigi.calnolia.android.action.CONNECTION_CHANGE";
	public static final String CHANGE_MIX = "com.stradigi.calnolia.android.action.CHANGE";
	public static final String SERVICE_STARTED = "com.stradigi.calnolia.android.action.STARTED";
	
	private NotificationManager mNotificationManager;
	
	/**
	 * Handler() binds to the looper of the thread that creates the service, so the progress task
	 * runs on that thread.
	 */
	private final Handler mSeekHandler 		= new Handler();
	
	// our media player
    private MediaPlayer mPlayer;
    
    //remote control client
    RemoteControlClientCompat mRemoteControlClientCompat;
    
    // Our current state
    private PlayerState mState 				= PlayerState.Stopped;
    // while we're playing, we need to use a wifi lock to prevent the Wifi radio from going to sleep
    private WifiManager.WifiLock mWifiLock;
    
    /**
     * Used both to register for media button events and as the target of the remote control
     * client's broadcast intent, so it is set in onCreate before either of those.
     */
    ComponentName mMediaButtonReceiverComponent;
	/**
	 * When true, a successful start reports MIX_PLAY_RELOAD instead of MIX_PLAY. startMix and
	 * changeMix set it, and resumeMix clears it.
	 */
	private boolean reloadMixInfo;
	/** Set when a call pauses playing, so only that pause is undone when the call ends. */
	private boolean pausedByCall;
	
	/**
	 * One instance is reused for every outgoing post, and each send overwrites its fields.
	 */
	private ServiceToFragmentEvent event;
	/**
	 * Volume applied to both channels while another app lets us duck.
	 */
	public static final float DUCK_VOLUME = 0.1f;
	
	// Audio focus
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
                          // ("ducking")
        Focused           // we have full audio focus
    }
    
    private AudioFocusHelper mAudioFocusHelper;
    private AudioManager mAudioManager;
    /**
     * Starts unfocused, so configureMediaPlayerAndStart pauses rather than plays until a focus
     * request succeeds.
     */
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    private Runnable mUpdateSeekTask;
    
    /**
     * Assumed online until mConnReceiver reports otherwise. While offline, prepareMix does
     * nothing, and next, previous and track completion are skipped.
     */
    private boolean isConnectedToNetwork = true;
    
          
    private NotificationCompat.Builder mBuilder;
    private PendingIntent mNotificationAction;
    Notification notification;
    /**
     * Created once in setupAsForeground and then updated in place on each rebuild.
     */
    private RemoteViews views;
    
	
	 @Override
    public void onCreate() {
        super.onCreate();
        // Registers so that Otto delivers MsgToServiceEvent posts to handleServiceAction.
        // onDestroy unregisters.
        CalnoliaApp.getInstance().getEventBus().register(this);
        event = new ServiceToFragmentEvent();
        mAudioManager =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        WifiManager wMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full-mode wifi lock is acquired only when playback starts, and released on pause or
        // stop.
        mWifiLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "myLock");
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        mBuilder = new NotificationCompat.Builder(this);
        mNotificationAction = createNotificationIntent();
        mState = PlayerState.Stopped;
		
		 TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		 if (mgr != null) {
			 mgr.listen(phoneStateListener,  
						PhoneStateListener.LISTEN_CALL_STATE);
		 }
		 
		 // Must be set before initMusicPlayer and setupClient, because both use it.
		 mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
	    initMusicPlayer();
		setupClient();
		
		// Posts MIX_PROGRESS with the current position in ms and reschedules itself every 1000 ms.
		// The loop ends only when stopSeekHandler removes it, and stopResources does that before
		// it nulls mPlayer.
		mUpdateSeekTask = new Runnable()
		{
			@Override
			public void run() 
			{
				sendMsgToPlayer(MIX_PROGRESS, mPlayer.getCurrentPosition());
				mSeekHandler.postDelayed(this, 1000);
			}
		}; 
		
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
	 
	 /**
	  * On each connectivity broadcast, treats the device as online only if an active network
	  * exists and is both available and connected. Otherwise it reports offline.
	  */
	 private final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    	    if (conMgr.getActiveNetworkInfo() != null
	    	        && conMgr.getActiveNetworkInfo().isAvailable()
	    	        && conMgr.getActiveNetworkInfo().isConnected()) {
	    	    	handleNetwork(true);
	    	    }
	    	    else {
	    	    	handleNetwork(false);
	    	    }
	        }
	 };
	 
	/**
	 * With no current mix, the service stops itself and returns START_NOT_STICKY so the system
	 * does not restart it. Otherwise a null intent from a sticky restart just keeps it running.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
        int retval = START_STICKY;
        
        if (MixManager.with(this).getCurrentMix() == null) {
        	stopSelf();
        	retval = START_NOT_STICKY;
        }
        else if (intent != null)
        {
	        String action = intent.getAction();
	        if(ACTION_TOGGLE_PLAYBACK_NOTIFICATION.equals(action))
	        {
	            togglePlayback();
	        }
	        else if(MIX_NEXT.equals(action))
	        {
	        	// Offline, the position is left alone. changeMix would move it, but prepareMix
	        	// would then load nothing.
	        	if (isConnectedToNetwork) {
	        		changeMix(1);
	        	}
	        }
	        else if(MIX_CLOSE.equals(action))
	        {
	        	sendMsgToPlayer(MIX_CLOSE);
	        	// onDestroy unregisters from the bus.
	        	stopSelf();
	        }
	        else if(SERVICE_STARTED.equals(action))
	        {
	        	sendMsgToPlayer(SERVICE_STARTED);
	        }
	        else if(MIX_PREV.equals(action))
	        {
	        	if (isConnectedToNetwork) {
	        		changeMix(-1);
	        	}
	        }
	        else if(MIX_PAUSE.equals(action))
	        {
	        	pauseMix();
	        }
	        else if(MIX_PLAY.equals(action))
	        {
	        	// Unlike the notification toggle, a play intent never pauses. It resumes only when
	        	// there is no player or it is not playing.
	        	if (mPlayer == null || !mPlayer.isPlaying())
	        		resumeMix();
	        }
	        
	    }
        return retval;
    }

    @Override
    public void onDestroy() 
    {
        // Releases the player, leaves the foreground and stops call-state listening before the
        // receiver and bus registrations are dropped.
        stopResources(true, true);
        unregisterReceiver(mConnReceiver);
        CalnoliaApp.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }
    
    @Override
	public IBinder onBind(Intent intent) 
    {
		// Start-only service; it cannot be bound.
		return null;
	}
    
    @Subscribe
    public void handleServiceAction(MsgToServiceEvent event)
    {
    	int arg1 = event.arg1;
    	String action = event.action;
    	
    	switch (action)
    	{
	    	case MIX_SEEK :
	    	{
	    		// Seeks are ignored while preparing or stopped. An arg1 of -1 only stops progress
	    		// reports; any other value is a target position in ms and restarts them.
	    		if(mState != PlayerState.Preparing && mState != PlayerState.Stopped)
	    		{
	    			if (arg1 == -1)
	    			{
	    				stopSeekHandler();
	    			}
	    			else
	    			{
	    				setupHandler();
	    				mPlayer.seekTo(arg1);
	    			}
	    		}
	    		break;
	    	}    		
	    	// A bus MIX_PLAY toggles playback, whereas the MIX_PLAY start intent only resumes.
	    	case MIX_PLAY :
	    		togglePlayback();
	    		break;    
			case MIX_GET_STATE :
				sendPlayerState();
				break;
			case MIX_SET_SONG :
				// MIX_SET_SONG starts without reloading info; CHANGE_MIX below starts with
				// reloadMixInfo set.
				startMix(false);
				break;
			case MIX_ERROR :
				stopResources(true, true);
				break;
			case CHANGE_MIX :
				startMix(true);
				break;
	        }
    }
    
    /**
     * Removes any pending run before posting, so only one progress loop exists and the first
     * report goes out right away.
     */
    private void setupHandler()
	{
    	mSeekHandler.removeCallbacks(mUpdateSeekTask);
    	mSeekHandler.post(mUpdateSeekTask);
	}
	
	private void stopSeekHandler()
	{	
		mSeekHandler.removeCallbacks(mUpdateSeekTask);
	}
    
    /**
     * Builds a back stack from MixPlayer's declared parents. The flags reuse an existing MixPlayer
     * at the top rather than stacking another, and FLAG_UPDATE_CURRENT refreshes the same
     * request-code-0 PendingIntent.
     */
    private PendingIntent createNotificationIntent()
	{
		Intent intent = new Intent(this, MixPlayer.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MixPlayer.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stackBuilder.addNextIntent(intent);
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}
    
    private void stopResources(boolean releaseMediaPlayer, boolean stopForground) 
    {  
    	
    	if (stopForground) 
    	{
    		// Removes the notification along with foreground status, and stops call-state
    		// listening so calls no longer pause or resume anything.
    		stopForeground(true);
    	    TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			 if (mgr != null) {
				 mgr.listen(phoneStateListener,  
							PhoneStateListener.LISTEN_NONE);
			 }
    	}
    	
    	
    	// Must run before mPlayer is nulled, because the progress task reads the player's
    	// position.
    	stopSeekHandler();
    	
    	mState = PlayerState.Stopped;
    	MixManager.with(this).setPlayerState(mState);
    	
    	// The remote control client is unregistered along with the player. startMix registers both
    	// again on the next start.
    	if (releaseMediaPlayer && mPlayer != null) {
    		RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
    		mPlayer.stop();
    		mPlayer.reset();
    		mPlayer.release();
    		mPlayer = null;
    		giveUpAudioFocus();
    	}

    	if (mWifiLock.isHeld()) mWifiLock.release();
    }
    
	/**
	 * Registers for media button events, then creates a player with this service as every
	 * listener. The partial wake lock keeps the CPU running during playback with the screen off.
	 */
	private void initMusicPlayer() 
    {
		MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
		mPlayer = new MediaPlayer();
    	mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
	
	// called once we have a successful command and we're in the Prepared state. Starts playback.
    private void configureMediaPlayerAndStart() 
    {
        
        // configure the MediaPlayer according to the audio focus settings
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) 
        {
            // if we don't have audio focus and can't duck, we have to pause, even if mState says we should be playing
            pauseMix();
        }
        else 
        {
            // Ducking plays at DUCK_VOLUME; full focus restores volume 1 on both channels.
            if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we may only play at a low volume
            }
            else {
				mPlayer.setVolume(1,1);
            }
            
            // if we were playing when we lost focus, we need to resume playing
            if (!mPlayer.isPlaying()) 
            {
                // Progress reports, the wifi lock, the lock-screen playing state, the foreground
                // notification and the play message are tied to an actual start. When the player
                // is already playing, only the volume above changes.
                setupHandler();
            	mPlayer.start();
				if (!mWifiLock.isHeld())  mWifiLock.acquire();
                if (mRemoteControlClientCompat != null) mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                startForeground(NOTIFICATION_ID, setupAsForeground());
                sendMsgToPlayer(reloadMixInfo ? MIX_PLAY_RELOAD : MIX_PLAY);
            }
        }
    }
	
	/**
	 * Decides from whether the player is actually playing, not from mState. With no player it goes
	 * to resumeMix, which starts from Stopped.
	 */
	private void togglePlayback() 
	{
	    if (mPlayer != null && mPlayer.isPlaying())
	    	pauseMix();
	    else
	        resumeMix();
	}
	
	/**
	 * A stopped player has no prepared source, so it goes through a full prepare. A paused one
	 * restarts in place; a preparing one starts by itself once prepared.
	 */
	private void resumeMix(){
		if (mState.equals(PlayerState.Stopped)) {
			startMix(false);
		} else if (!mState.equals(PlayerState.Preparing)) {
			mState = PlayerState.Playing;
        	MixManager.with(this).setPlayerState(mState);
			// Cleared so a resume reports MIX_PLAY rather than a reload.
			reloadMixInfo = false;
			gainAudioFocus();
			configureMediaPlayerAndStart();
		}
	}
	
	public void startMix(boolean reloadInfo){
		if (mPlayer == null) {
			// stopResources released the player with the lock-screen client and call-state
			// listening, so those come back with the new player.
			initMusicPlayer();
			RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
			TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (mgr != null) {
				mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
		// Focus is requested before the prepare begins. If it is refused, onPrepared meets
		// NoFocusNoDuck and pauseMix leaves the mix Paused instead of playing.
		reloadMixInfo = reloadInfo;
		gainAudioFocus();
		prepareMix();
    }
	
	/**
	 * Offline, nothing happens and mState is unchanged.
	 */
	private void prepareMix()
	{
		if (isConnectedToNetwork) {
			// setDataSource is accepted only on an idle player, so reset comes first; reset also
			// clears an earlier error state.
			mPlayer.reset();
			mState = PlayerState.Preparing;
			// Pushes the new mix's metadata to the lock screen without artwork.
			setLockScreenPlayerInfo(null);
			MixManager.with(this).setPlayerState(mState);
			try {
				mPlayer.setDataSource(MixManager.with(this).getCurrentMix().getStreamUrl());
				mPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed setDataSource takes the same path as a player error: Stopped state and
				// a MIX_ERROR message.
				onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			}
		}
	}
	
	
	/**
	 * Acts only from Playing, so calls from focus loss, phone calls or a Preparing player change
	 * nothing in other states.
	 */
	private void pauseMix() 
	{
		// Check if we are playing.
		if (mState.equals(PlayerState.Playing))
		{
			stopSeekHandler();
			
			mState = PlayerState.Paused;
        	MixManager.with(this).setPlayerState(mState);
			
			mPlayer.pause();
			// Reposts the notification with the play icon while the service stays in the
			// foreground.
			updateNotification();

			
			if(mWifiLock.isHeld()) mWifiLock.release();
            if(mRemoteControlClientCompat != null) mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
	
			// Send the event that we must stop playing.
			sendMsgToPlayer(MIX_PAUSE);
		}
	}
	
	/**
	 * Ignored while a prepare is in flight. The position wraps at both ends: with 5 mixes, -1 from
	 * position 0 gives 4, and +1 from position 4 gives 0. Any other order keeps the position but
	 * still reloads it. This method does not request audio focus itself.
	 */
	private void changeMix(final int order) 
	{
		if (!mState.equals(PlayerState.Preparing))
		{
			int currentPosition = MixManager.with(this).getCurrentMixPosition();
			int arrayListSize = MixManager.with(this).getMixArrayList().size();
			
			switch(order) {
				case -1: {
					currentPosition--;
					
					if (currentPosition < 0)
					{
						currentPosition = arrayListSize - 1;
					}
					MixManager.with(this).setCurrentMixPosition(currentPosition);
					break;
				}
				case 1: {
					
					currentPosition++;
					
					if (currentPosition >= arrayListSize)
					{
						currentPosition = 0;
					}
					MixManager.with(this).setCurrentMixPosition(currentPosition);
					break;
				}
				
			}
			reloadMixInfo = true;
			prepareMix();
		}
	}
	
	/**
	 * Encodes the state as 1 for playing and -1 for paused, with the paused position in ms as the
	 * second argument. Stopped and preparing both report 0 with position 0.
	 */
	private void sendPlayerState()
	{
		int state = 0;
		int updatedPosition = 0;
		switch (mState)
		{
			case Playing:
				state = 1;
				break;
			case Paused:
				state = -1;
				updatedPosition = mPlayer.getCurrentPosition();
				break;
		}
		sendMsgToPlayer(MIX_GET_STATE, state, updatedPosition);
	}
	
	/** Requests audio focus if we don't already hold it. */
    private void gainAudioFocus() 
    {
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }
    
    /** Abandons audio focus if we hold it. */
    private void giveUpAudioFocus() 
    {
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) 
    {
    }
    
    /**
     * Advances to the next mix, wrapping to the first, while online. Offline, playback just ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) 
    {
    	if (isConnectedToNetwork) {
    		changeMix(1);
    	}
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) 
    {
        // The player is not released here; the next prepareMix resets it.
        mState = PlayerState.Stopped;
        MixManager.with(this).setPlayerState(mState);
        sendMsgToPlayer(MIX_ERROR);
        if (mRemoteControlClientCompat != null)	mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) 
    {
    	// Set to Playing before configuring, so that when focus is missing, pauseMix sees Playing
    	// and moves the mix to Paused.
    	mState = PlayerState.Playing;
    	MixManager.with(this).setPlayerState(mState);
        configureMediaPlayerAndStart();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) 
    {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) 
    {
    }

    /**
     * Restarts only when mState is Playing. A mix that pauseMix paused on focus loss is Paused, so
     * regaining focus does not restart it.
     */
    @Override
    public void onGainedAudioFocus() 
    {
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings
        if (mState == PlayerState.Playing)
            configureMediaPlayerAndStart();
    }

    /**
     * When playing, the no-duck case pauses through configureMediaPlayerAndStart and the duck case
     * lowers the volume.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) 
    {
        // update the audio focus state
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // if we are playing, we need to reset media player by calling configureMediaPlayerAndStart with current focus settings
        if (mPlayer != null && mPlayer.isPlaying())
        {
            configureMediaPlayerAndStart();
        }
    }
    
    private void sendMsgToPlayer(String action, int arg1)
    {
    	sendMsgToPlayer(action, arg1, 0);
    }
    
    /**
     * Fills the shared event and posts it. Arguments left out default to 0 here, not the -1 the
     * event's own constructors use.
     */
    private void sendMsgToPlayer(String action, int arg1, int arg2)
    {
    	event.action = action;
    	event.arg1 = arg1;
    	event.arg2 = arg2;

    	CalnoliaApp.getInstance().getEventBus().post(event);
    }
    
    private void sendMsgToPlayer(String action)
	{
    	sendMsgToPlayer(action, 0, 0);
	}
    
    /**
     * Rebuilds the notification: the play/pause icon follows mState, and the three buttons are
     * service PendingIntents told apart by their actions even though all use request code 0.
     */
    private Notification setupAsForeground() 
    {
    	boolean isPlaying = (mState == PlayerState.Playing);
    	Mix m = MixManager.with(this).getCurrentMix();
    	
    	if (views == null) {
    		views = new RemoteViews(getPackageName(), R.layout.notification_player);
    	}
		
        String title = m.getTitle();
        int img = isPlaying ? R.drawable.btn_music_pause : R.drawable.btn_music_play;
        
        views.setImageViewResource(R.id.play_pause, img);
        
        ComponentName service = new ComponentName(this, MixPlayerService.class);
        
        Intent playIntent = new Intent(ACTION_TOGGLE_PLAYBACK_NOTIFICATION);
        playIntent.setComponent(service);
        views.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(this, 0, playIntent, 0));
        
        Intent nextIntent = new Intent(MIX_NEXT);
        nextIntent.setComponent(service);
        views.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, 0, nextIntent, 0));
        
        Intent closeIntent = new Intent(MIX_CLOSE);
        closeIntent.setComponent(service);
        views.setOnClickPendingIntent(R.id.close, PendingIntent.getService(this, 0, closeIntent, 0));
        
        views.setTextViewText(R.id.title, title);
        views.setTextViewText(R.id.artist, m.getUser().getUserName());
        
    	notification = mBuilder.setContent(views)
    	.setOnlyAlertOnce(true)
		.setSmallIcon(R.drawable.ic_stat_app_notif)
		.setOngoing(true)
		.setContentIntent(createNotificationIntent())
		.build();
		
		
		// Picasso loads the cover asynchronously into the remote view and then reposts the
		// notification under NOTIFICATION_ID.
		if(!TextUtils.isEmpty(m.getCoverUrl()))
			Picasso.with(this)
			.load(Utilities.getSizedCoverUrl(m.getCoverUrl(), "medium"))
			.into(views, R.id.cover, NOTIFICATION_ID, notification);
	
		return notification;  
    }
    /**
     * Reposts under the same id, so the existing notification changes in place.
     */
    private void updateNotification(){
    	mNotificationManager.notify(NOTIFICATION_ID, setupAsForeground());
    }
    PhoneStateListener phoneStateListener = new PhoneStateListener() 
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) 
        {
        	// Ringing or off-hook pauses playback and marks a call in progress. Idle ends the call
        	// in any state, and resumes only a mix that the call paused.
        	if (state == TelephonyManager.CALL_STATE_RINGING) 
              {
               //called when someone is ringing to this phone
        		MusicIntentReceiver.setInCall(true);
        		// Uses |= so the flag survives ringing followed by off-hook, since by off-hook
        		// mState is already Paused.
        		pausedByCall |= mState == PlayerState.Playing;
              	pauseMix();
              } else if(state == TelephonyManager.CALL_STATE_IDLE) 
              {
            	  MusicIntentReceiver.setInCall(false);
            	  // A mix the user paused before the call stays paused.
            	  if(pausedByCall && mState == PlayerState.Paused) 
            		  resumeMix();
            	  // Cleared after every call so a later manual pause is never undone by the next
            	  // call's end.
            	  pausedByCall = false;
              } else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
              {
            	  MusicIntentReceiver.setInCall(true);
            	  pausedByCall |= mState == PlayerState.Playing;
            	  pauseMix();
              }
        	super.onCallStateChanged(state, incomingNumber);
        }
   };   
   
   /**
    * The client is created and registered once; startMix registers it again after a release. Later
    * calls only reset it to buffering and set the transport buttons.
    */
   private void setupClient()
   {
	   if (mRemoteControlClientCompat == null) {
		   Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		   intent.setComponent(mMediaButtonReceiverComponent);
		   // Media buttons pressed on the lock screen are broadcast as ACTION_MEDIA_BUTTON to
		   // MusicIntentReceiver.
		   mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, intent, 0));
		   RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
	   }
	   
	   mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
	   mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | 
		   											RemoteControlClient.FLAG_KEY_MEDIA_PLAY | 
		   											RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | 
		   											RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
   }
   
   private void setLockScreenPlayerInfo(Bitmap artwork){
	   Mix m = MixManager.with(this).getCurrentMix();
	   // editMetadata(true) starts from empty metadata, so a null artwork also clears any previous
	   // cover.
	   RemoteControlClientCompat.MetadataEditorCompat metadataEditorCompat = mRemoteControlClientCompat.editMetadata(true);
	   
	   // getDuration is scaled by 1000 to give the milliseconds the duration key takes, so 3600
	   // becomes 3600000.
	   metadataEditorCompat.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, m.getUser().getUserName())
	   						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, m.getTitle())
	   						.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, m.getDuration() * 1000);
						
	   if (artwork != null){
		   metadataEditorCompat.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
	   }

	   
	   metadataEditorCompat.apply();
   }
   
/**
 * Records reachability and reports it as CONNECTION_CHANGE with 1 or 0. It does not stop or
 * restart playback.
 */
private void handleNetwork(boolean connection){
	isConnectedToNetwork = connection;
	sendMsgToPlayer(CONNECTION_CHANGE, connection ? 1 : 0);
  }
}
