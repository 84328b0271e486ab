/*
 * Shows and controls playback of the current mix, with the audio itself handled by
 * MixPlayerService. Commands go to the service as MsgToServiceEvent posts on the app event bus,
 * and replies come back through handleServiceMsg, but only between onResume and onPause while the
 * activity is registered. The service's SERVICE_STARTED reply triggers setupView, which loads the
 * waveform bitmap into this activity as a Picasso Target. That waveform callback then fetches
 * comments and either asks the service to load the song or restores the saved position. MixManager
 * holds the shared queue, current position, player state and paused position.
 */
package com.calnolia.android.mixes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calnolia.android.CalnoliaApp;
import com.calnolia.android.R;
import com.calnolia.android.customviews.BlurredBackgroundLayout;
import com.calnolia.android.customviews.WaveHolder;
import com.calnolia.android.customviews.WaveSeeker;
import com.calnolia.android.customviews.WaveformImageView;
import com.calnolia.android.entities.Comment;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.helpers.FullsizeImageDialog;
import com.calnolia.android.helpers.RoundedTransform;
import com.calnolia.android.helpers.Share;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.CommentsDownloader;
import com.calnolia.android.webcalls.MixService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the callbacks of its comment, mix-action, dialog and image-loading helpers itself, so
 * each result arrives back on this activity.
 */
public class MixPlayer extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener, CommentsDownloader.OnCommentsDownloaded,
		MixService.OnMixActionsListener, AddCommentDialog.AddCommentListener,
		CommentsDownloader.OnCommentAddedListener,
		CommentDialog.DeleteCommentListener, Target, WaveHolder.CommentImageClickListener,
		CommentsDownloader.CommentFlagCallback, TagsListDialog.TagSelectedListener {
	/**
	 * Style for the connection-lost banner; with CONFIGURATION_INFINITE it stays visible until
	 * handleConnectionChange hides it.
	 */
	private static final Style INFINITE = new Style.Builder()
			.setBackgroundColorValue(0xff33b5e5).build();

	private static final Configuration CONFIGURATION_INFINITE = new Configuration.Builder()
			.setDuration(Configuration.DURATION_INFINITE).build();

	/**
	 * RESUME_PLAYING and PREV_MIX are both -1, but they never meet: the first is compared with the
	 * "position" intent extra and the second with a direction passed to setMix and changeMix.
	 */
	private static final int RESUME_PLAYING = -1, PREV_MIX = -1, NEXT_MIX = 1;
	private static final int LOAD_FROM_WEBSERVICE = -2;

	/**
	 * False until the first onPause, so onResume restores playback only on a return to the screen,
	 * not on the first start.
	 */
	private boolean fromScreenSleep;
	/**
	 * firstLoad stays true until comments have been downloaded or added, and until then the
	 * auto-comments switch listener ignores changes; hasComments gates every start and stop of the
	 * comment task.
	 */
	private boolean firstLoad = true, hasComments;
	/**
	 * Set while a rerock request is in flight so repeated taps send only one; cleared by the
	 * success callbacks or onMixActionError.
	 */
	private boolean doingRerockAction = false;
	/**
	 * loadNewMix decides whether the waveform callback asks the service to load the song or only
	 * restores the UI; serviceStopped is set after MIX_CLOSE so the play button restarts the
	 * service instead of posting to it.
	 */
	private boolean serviceStopped, loadNewMix = true, isTablet;

	private LoggedUser user;
	private String totalDuration;
	private WaveSeeker seeker;
	private ViewSwitcher playSwitcher;
	/**
	 * Reused buffer for DateUtils.formatElapsedTime, so the timer text is built without a new
	 * builder on each progress tick.
	 */
	private StringBuilder elapsedTimeString;
	private WaveHolder waveHolder;

	private WaveformImageView waveformImage;

	private Share shareHelper;
	private Handler commentHandler = new Handler();
	/**
	 * Single event instance that setEvent rewrites and returns for every message to the service.
	 */
	private MsgToServiceEvent event;

	private ProgressBar waveLoading;
	private Mix currentMix;
	private ImageView mixCover, isFeaturedIcon;
	private ImageButton btnLikeMix, btnShowComments, btnPlay, btnNext, btnPrev,
			btnShare;
	private TextView lblTitle, lblTimer, lblAuthor, lblMixPlays, lblMixLikes,
			lblMixComments, lblMixDate, lblMixDesc, lblRerocks, lblMixTagLists;
	private Switch autoComments;
	private CommentsDownloader commentDownloader;
	private CommentDialog commentDialog;
	private MixService mixService;
	private Crouton infiniteCrouton;
	private boolean hasConnection;
	/**
	 * Shared with BlurredBackgroundLayout.runAnimations and read by onBackPressed to decide
	 * whether back closes the cover overlay or the activity.
	 */
	private AtomicBoolean isShowingDetails = new AtomicBoolean(false);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Drops the window's background drawable, so only the layout's own background is drawn.
		getWindow().setBackgroundDrawable(null);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mix_player2);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A "position" of -2 means the mix must be fetched by id; -1 (the default) resumes what is
		// playing; any other value means a new mix was chosen.
		int START_ACTION = getIntent().getIntExtra("position", RESUME_PLAYING);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		playSwitcher = (ViewSwitcher) findViewById(R.id.playSwitcher);
		waveformImage = (WaveformImageView) findViewById(R.id.imgWaveformLoaded);

		seeker = (WaveSeeker) findViewById(R.id.songProgressBar);
		lblAuthor = (TextView) findViewById(R.id.lblAuthor);
		lblTitle = (TextView) findViewById(R.id.lblTitle);

		lblMixPlays = (TextView) findViewById(R.id.lblMixPlays);
		lblMixLikes = (TextView) findViewById(R.id.lblMixLikes);
		lblMixComments = (TextView) findViewById(R.id.lblMixComments);

		lblMixDate = (TextView) findViewById(R.id.lblMixDate);
		lblMixDesc = (TextView) findViewById(R.id.lblMixDesc);
		lblRerocks = (TextView) findViewById(R.id.lblMixRerocks);

		mixCover = (ImageView) findViewById(R.id.mixImg);
		waveHolder = (WaveHolder) findViewById(R.id.waveHolder);
		waveLoading = (ProgressBar) waveHolder.findViewById(R.id.progressBar);

		autoComments = (Switch) findViewById(R.id.autoComments);
		lblMixTagLists = (TextView) findViewById(R.id.lblMixTagLists);

		isFeaturedIcon = (ImageView) findViewById(R.id.isFeaturedIcon);

		btnPlay = (ImageButton) findViewById(R.id.btnPlayPause);
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnPrev = (ImageButton) findViewById(R.id.btnPrev);

		btnLikeMix = (ImageButton) findViewById(R.id.btnLikeMix);
		btnShare = (ImageButton) findViewById(R.id.btnShareMix);
		btnShowComments = (ImageButton) findViewById(R.id.btnShowComments);

		lblTimer = (TextView) findViewById(R.id.lblTimer);

		seeker.setOnSeekBarChangeListener(this);

		shareHelper = new Share(this);

		isTablet = Utilities.isTablet(this);
		//Initialize downloader for comments
		commentDownloader = new CommentsDownloader(this);
		commentDownloader.setOnCommentsDownloaded(this);
		commentDownloader.setOnCommentsAdded(this);
		commentDownloader.setCommentFlagListener(this);

		mixService = new MixService(this);
		mixService.setOnMixActionListener(this);

		user = UserManager.with(this).getUser();

		event = new MsgToServiceEvent();
		waveformImage.setSmoothAnimation(true);
		waveHolder.setCommentImageClickListener(this);

		hasConnection = true;
		// Built once here and reused for every disconnect, so show and hide in
		// handleConnectionChange act on the same banner.
		infiniteCrouton = Crouton.makeText(this, "Connection Lost", INFINITE).setConfiguration(
				CONFIGURATION_INFINITE);
		elapsedTimeString = new StringBuilder(8);

		// In the by-id path currentMix stays null until onSingleMixDownloaded, and the service is
		// started only there.
		if (START_ACTION == LOAD_FROM_WEBSERVICE) {
			String id = getIntent().getStringExtra("mixId");
			downloadMixInfo(id);
		}
		else {
			// Any position other than -1 sets loadNewMix, so the waveform callback later sends
			// MIX_SET_SONG rather than resuming.
			loadNewMix = !(START_ACTION == RESUME_PLAYING);
			currentMix = MixManager.with(this).getCurrentMix();
			// The service answers with a SERVICE_STARTED event, which runs setupView and begins
			// the waveform, comments and playback chain.
			startService(MixPlayerService.SERVICE_STARTED);
		}

		// setupView calls setChecked on this switch, so this listener also runs from code; the
		// firstLoad check keeps that call from starting the comment task before comments exist.
		autoComments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!firstLoad) {
					if (isChecked) {
						startCommentHandler();
					}
					else {
						stopCommentHandler();
					}
				}
			}
		});
		btnPlay.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnPrev.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnLikeMix.setOnClickListener(this);
		btnShowComments.setOnClickListener(this);
		mixCover.setOnClickListener(this);
		lblAuthor.setOnClickListener(this);
		lblMixTagLists.setOnClickListener(this);
	}

	@Override protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	private void downloadMixInfo(String mixId) {
		// The result arrives in onSingleMixDownloaded, or in onMixActionError on failure.
		mixService.getSingleMix(mixId, user.getToken().auth_token);
	}

	/**
	 * Restores the screen from MixManager instead of the service: play state, saved position and
	 * the visible controls. Example: a saved position of 150000 ms on a 300000 ms seeker puts the
	 * waveform at 0.5.
	 */
	private void resumePlayback() {
		// Reset first so a paused or stopped player shows the play icon; only the Playing state
		// selects it again.
		btnPlay.setSelected(false);
		if (MixManager.with(this).getPlayerState().equals(PlayerState.Playing)) {
			startCommentHandler();
			btnPlay.setSelected(true);
			waveformImage.startSmoothAnimation();
		}
		seeker.setEnabled(true);
		seeker.setProgress(MixManager.with(this).getPausedMixPosition());
		waveformImage.updatePercentSmooth((float) MixManager.with(this).getPausedMixPosition()
				/ (float) seeker.getMax());

		// Child 1 of the switcher holds the playback controls; child 0 is shown while a mix is
		// loading.
		playSwitcher.setDisplayedChild(1);
	}

	/**
	 * Copies the four counters from currentMix into their labels; every like, rerock and comment
	 * change calls this after adjusting the Mix.
	 */
	private void setUpCounts() {
		lblMixComments.setText(String.valueOf(currentMix.getCommentsCount()));
		lblMixLikes.setText(String.valueOf(currentMix.getFavoritersCount()));
		lblMixPlays.setText(String.valueOf(currentMix.getListensCount()));
		lblRerocks.setText(String.valueOf(currentMix.getRerocksCount()));
	}

	@Override
	public void onResume() {
		super.onResume();
		CalnoliaApp.getInstance().getEventBus().register(this);
		// The flag is false on the first resume, so the first restore happens in the waveform
		// callback instead. It is set again in every onPause. A mix opened by id has nothing to
		// restore until it has downloaded.
		if (fromScreenSleep && currentMix != null) {
			resumePlayback();
			// The service may have moved to another mix while the screen was away, for example
			// from its notification, so the view is rebuilt when the ids differ.
			if (!currentMix.getId().equalsIgnoreCase(
					MixManager.with(this).getCurrentMix().getId())) {
				loadNewMix();
			}
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks that the next onResume is a return to the screen, and the position saved below is
		// what resumePlayback restores.
		fromScreenSleep = true;
		stopCommentHandler();
		MixManager.with(this).setPausedMixPosition(seeker.getProgress());
		// From here until the next onResume, service events are not delivered to this activity.
		CalnoliaApp.getInstance().getEventBus().unregister(this);
	}

	/**
	 * Takes the mix from MixManager, stops the comment loop and waveform animation of the old one,
	 * then rebuilds every view for the new one.
	 */
	private void loadNewMix() {
		currentMix = MixManager.with(this).getCurrentMix();
		stopCommentHandler();
		waveformImage.stopAnimation();
		setupView();
	}

	/**
	 * Resets the views for currentMix with playback at zero and the seeker disabled until the
	 * waveform callback or a play event enables it. Durations are seconds in Mix and milliseconds
	 * in the seeker: a 300 s mix gives a maximum of 300000.
	 */
	private void setupView() {
		totalDuration = DateUtils.formatElapsedTime(currentMix.getDuration());
		hasComments = currentMix.getCommentsCount() > 0;
		btnShowComments.setEnabled(hasComments);
		waveHolder.setMixDuration(currentMix.getDuration());
		seeker.setMax(currentMix.getDuration() * 1000);
		seeker.setProgress(0);
		seeker.setEnabled(false);
		waveformImage.setDuration(seeker.getMax());
		waveformImage.updatePercentSmooth(0f);
		// Hides the tag label when the mix has an empty tag string, so its click never opens an
		// empty tag dialog.
		lblMixTagLists.setVisibility(currentMix.getTags().length() > 0 ? View.VISIBLE : View.GONE);

		isFeaturedIcon.setVisibility(!currentMix.isFeatured() ? View.GONE : View.VISIBLE);
		btnLikeMix.setSelected(currentMix.isFavorite());

		lblTitle.setText(currentMix.getTitle());
		lblAuthor.setText(currentMix.getUser().getUserName());
		// Progress was just set to 0, so this shows a zero elapsed time before the total.
		lblTimer.setText(DateUtils.formatElapsedTime(seeker.getProgress()) + "/"
				+ totalDuration);
		lblMixDate.setText(Utilities.getTimeAgo(currentMix.getDateCreated()));
		lblMixDesc.setText(currentMix.getDesc());
		autoComments.setEnabled(hasComments);
		// With comments the auto-comments switch starts checked; with none it is unchecked and
		// disabled.
		autoComments.setChecked(hasComments);
		waveHolder.clearComments();
		setUpCounts();
		// The waveform load calls back into this activity, and that callback continues the setup.
		loadImages();
		// Rebuilds the menu so the rerock icon matches the new mix.
		invalidateOptionsMenu();
	}

	private void startCommentHandler() {
		if (hasComments) {
			// Removing first keeps only one one-second loop running when this is called again
			// while the task is already scheduled.
			commentHandler.removeCallbacks(mCommentTask);
			commentHandler.post(mCommentTask);
		}
	}

	private void stopCommentHandler() {
		if (hasComments) {
			commentHandler.removeCallbacks(mCommentTask);
		}
	}

	private void pauseMusic() {
		stopCommentHandler();
		waveformImage.pauseAnimation();
	}

	private void playMusic() {
		waveformImage.startSmoothAnimation();
		startCommentHandler();
	}

	// Shows the comment at the current second, once per second
	private Runnable mCommentTask = new Runnable() {
		public void run() {
			if (autoComments.isChecked()) {
				// Seeker progress is in milliseconds; 61500 ms gives second 61, the key used by
				// the comments map.
				long sec = seeker.getProgress() / 1000;
				getCommentAtSecond(sec);
			}
			// Reschedules itself even when the switch is off, so the loop keeps running until
			// stopCommentHandler removes it.
			commentHandler.postDelayed(this, 1000);
		}
	};

	private void loadImages() {
		// Loads into this activity as a Target rather than into a view, so onBitmapLoaded or
		// onBitmapFailed can continue setup with the bitmap.
		Picasso.with(this).load(Utilities.getWaveformUrl(currentMix.getWaveFormUrl())).into(this);
		Picasso.with(this).load(currentMix.getCoverUrl()).transform(new RoundedTransform())
				.placeholder(R.drawable.img_photo_big).error(R.drawable.img_photo_big)
				.into(mixCover);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no mix yet, as while a mix is fetched by id, no menu is inflated; setupView later
		// invalidates the menu so it is built with the mix.
		if (currentMix != null) {
			getMenuInflater().inflate(R.menu.now_playing, menu);
			MenuItem rerock = menu.findItem(R.id.menu_np_rerock);
			// The icon reflects the current rerock state; the rerock callbacks invalidate the menu
			// so this runs again.
			rerock.setIcon(currentMix.iRerocked() ? R.drawable.btn_rerocked : R.drawable.btn_rerock);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menu_np_rerock:
				// Rerock and add-comment do nothing while offline, and fall through to the default
				// handling.
				if (hasConnection) {
					rerock();
				}
				break;
			case R.id.menu_np_addcomment:
				if (hasConnection) {
					addComment();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// An open cover overlay is closed first; only a second back press leaves the activity.
		if (isShowingDetails.get()) {
			isShowingDetails.set(false);
			BlurredBackgroundLayout v = (BlurredBackgroundLayout) findViewById(R.id.np_holder);
			v.forceCloseDetailsView();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Ignored while the player is Preparing. The queue position is moved here and the service is
	 * told with CHANGE_MIX.
	 */
	private void setMix(int direction) {
		if (!MixManager.with(this).getPlayerState().equals(PlayerState.Preparing)) {
			// Cleared because CHANGE_MIX already tells the service to switch, so when the view is
			// rebuilt the waveform callback only restores the UI and sends no MIX_SET_SONG.
			loadNewMix = false;
			setWaveLoading(true);
			playSwitcher.setDisplayedChild(0);
			seeker.setProgress(0);
			waveformImage.stopAnimation();
			waveHolder.clearComments();
			// Cancels any comment download for the previous mix before the queue position moves.
			commentDownloader.cancelDownloadRequest();
			changeMix(direction);
			sendServiceMsg(setEvent(MixPlayerService.CHANGE_MIX, 0, 0));
		}
	}

	/**
	 * Called for each play or pause event from the service; the first one also reveals the
	 * controls and enables seeking.
	 */
	private void setPlayPause(boolean isPlaying) {
		if (playSwitcher.getDisplayedChild() != 1) {
			playSwitcher.setDisplayedChild(1);
			seeker.setEnabled(true);
		}
		btnPlay.setSelected(isPlaying);
		if (isPlaying) {
			playMusic();
		}
		else {
			pauseMusic();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 125000 ms becomes 125 s and shows as 02:05, followed by the total formatted in
		// setupView.
		String timeText = DateUtils.formatElapsedTime(elapsedTimeString, progress / 1000)
				+ "/" + totalDuration;
		lblTimer.setText(timeText);
		waveformImage.updatePercent((float) progress / (float) seekBar.getMax());
		// User drags also move the smooth position, so the waveform follows the finger as well as
		// the service's progress updates.
		if (fromUser) {
			waveformImage.updatePercentSmooth((float) progress / (float) seekBar.getMax());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		waveformImage.setUserTouch(true);
		// Sent with -1 in place of a position when a drag starts; the real position follows when
		// the touch ends.
		sendServiceMsg(setEvent(MixPlayerService.MIX_SEEK, -1, 0));
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		waveformImage.setUserTouch(false);
		sendServiceMsg(setEvent(MixPlayerService.MIX_SEEK, seekBar.getProgress(), 0));
	}

	@Override
	public void onStop() {
		cancelResources();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * Run from onStop, so the once-per-second comment loop is not left running while the screen is
	 * hidden.
	 */
	private void cancelResources() {
		stopCommentHandler();
		if (commentDialog != null) {
			if (commentDialog.isVisible()) {
				commentDialog.dismiss();
			}
			getSupportFragmentManager().beginTransaction().remove(commentDialog).commit();
			commentDialog = null;
		}
		Picasso.with(this).cancelRequest(waveformImage);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mixImg:
				if (Utilities.hasAndroid42()) {
					showBigImage();
				}
				else {
					showFullsizeImage();
				}
				break;
			case R.id.lblAuthor:
				goToUserProfile();
				break;
			case R.id.btnShareMix:
				shareMix();
				break;
			case R.id.lblMixTagLists:
				showTagsList();
				break;
			case R.id.btnLikeMix:
				likeMix();
				break;
			case R.id.btnPrev:
				setMix(PREV_MIX);
				break;
			case R.id.btnPlayPause:

				// After MIX_CLOSE the service no longer receives bus posts, so it is started again
				// with the toggle action.
				if (serviceStopped) {
					startService(MixPlayerService.ACTION_TOGGLE_PLAYBACK_NOTIFICATION);
				}
				else {
					sendServiceMsg(setEvent(MixPlayerService.MIX_PLAY, 0, 0));
				}
				break;
			case R.id.btnNext:
				setMix(NEXT_MIX);
				break;
			case R.id.btnShowComments:
				showAllComments();
				break;
		}
	}

	/**
	 * Shows the cover full size inside the blurred layout rather than as a dialog; back press
	 * closes it through isShowingDetails.
	 */
	void showBigImage() {
		BlurredBackgroundLayout bluredBackgroundLayout = (BlurredBackgroundLayout) findViewById(R.id.np_holder);
		View detailsView = getLayoutInflater().inflate(R.layout.big_imgview, bluredBackgroundLayout,
				false);

		Picasso.with(this).load(currentMix.getCoverUrl()).placeholder(R.drawable.img_photo_big)
				.into(((ImageView) detailsView.findViewById(R.id.fullImageView)));

		bluredBackgroundLayout.setInnerView(this, detailsView, mixCover);
		bluredBackgroundLayout.runAnimations(this, isShowingDetails);
		isShowingDetails.set(true);
	}

	/**
	 * Returns to the calling screen with action 0 and the author's id in the result, then
	 * finishes.
	 */
	private void goToUserProfile() {
		Intent profile = new Intent();
		profile.putExtra("action", 0);
		profile.putExtra("userId", currentMix.getUser().getId());
		setResult(RESULT_OK, profile);
		finish();
	}

	/**
	 * Removing any earlier fragment with the same tag before showing keeps at most one tags dialog
	 * open.
	 */
	private void showTagsList() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("tagsDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		TagsListDialog tagsDialogFragment = TagsListDialog.newInstance(currentMix.getTags());
		tagsDialogFragment.setTagSelectedListener(this);
		tagsDialogFragment.show(ft, "tagsDialog");
	}

	private void showFullsizeImage() {
		String url = currentMix.getCoverUrl();
		DialogFragment imageDialog = FullsizeImageDialog.newInstance(url);
		imageDialog.show(getSupportFragmentManager(), "IMAGE-DIALOG");
	}

	private void showAllComments() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("commentdialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		// Passes the comments currently held by the wave holder, so it lists only what has been
		// downloaded or added here.
		DialogFragment dialogFragment = AllCommentsDialog.newInstance(waveHolder.getComments());
		dialogFragment.show(ft, "commentdialog");
	}

	private void closeComments() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment singleComment = getSupportFragmentManager().findFragmentByTag(
				"singlecommentdialog");
		Fragment addComment = getSupportFragmentManager().findFragmentByTag("AddCommentDialog");
		if ((singleComment != null) && (singleComment.isVisible())) {
			ft.remove(singleComment);
		}
		if ((addComment != null) && (addComment.isVisible())) {
			ft.remove(addComment);
		}
	}

	@Override
	public void gotComments(List<Comment> comments, String msg) {
		if (comments != null) {
			firstLoad = false;
			waveHolder.setComments(comments, isTablet);
		}
		else {
			Crouton.makeText(this, msg, Style.ALERT).show();
		}
	}

	/**
	 * Opened from a tap on a comment avatar in the wave holder; a previous single-comment dialog
	 * is replaced.
	 */
	private void showCommentPopup(Comment c) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("singlecommentdialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		CommentDialog commentDialog = CommentDialog.newInstance(c);
		commentDialog.show(ft, "singlecommentdialog");
	}

	private void getCommentAtSecond(long second) {
		// Seconds with no comment show an empty string, which replaces the comment from the
		// previous second.
		if (waveHolder.getCommentsMap().containsKey(second)) {
			waveformImage.showComment(waveHolder.getCommentsMap().get(second));
		}
		else {
			waveformImage.showComment("");
		}
	}

	private void rerock() {
		if (!doingRerockAction) {
			doingRerockAction = true;

			// The request is chosen from the current state, and the state changes only when
			// onMixRerock or onMixUnRerock reports success.
			if (currentMix.iRerocked()) {
				mixService.unRerockMix(user, currentMix.getId());
			}
			else {
				mixService.rerockMix(user, currentMix.getId());
			}
		}
	}

	private void likeMix() {
		// Disabled until a like callback or onMixActionError enables it, so one tap sends one
		// request.
		btnLikeMix.setEnabled(false);
		if (currentMix.isFavorite()) {
			mixService.unLikeMix(user, currentMix.getId());
		}
		else {
			mixService.likeMix(user, currentMix.getId());
		}
	}

	@Override
	public void onMixRerock() {
		currentMix.setIRerocked(1);
		invalidateOptionsMenu();
		doingRerockAction = false;
		// Counts change only after the server confirms: 4 rerocks become 5 here and drop back to 4
		// on an unrerock.
		currentMix.setRerocksCount(currentMix.getRerocksCount() + 1);
		setUpCounts();
	}

	@Override
	public void onMixUnRerock() {
		currentMix.setIRerocked(0);
		invalidateOptionsMenu();
		doingRerockAction = false;
		currentMix.setRerocksCount(currentMix.getRerocksCount() - 1);
		setUpCounts();
	}

	@Override
	public void onLikeMix() {
		currentMix.setFavorite(true);
		btnLikeMix.setSelected(true);
		btnLikeMix.setEnabled(true);
		currentMix.setFavoritersCount(currentMix.getFavoritersCount() + 1);
		setUpCounts();
	}

	@Override
	public void onUnlikeMix() {
		currentMix.setFavorite(false);
		btnLikeMix.setSelected(false);
		btnLikeMix.setEnabled(true);
		currentMix.setFavoritersCount(currentMix.getFavoritersCount() - 1);
		setUpCounts();
	}

	@Override
	public void onSingleMixDownloaded(Mix mix) {
		List<Mix> singleMix = new ArrayList<Mix>();
		singleMix.add(mix);
		MixManager.with(this).setCurrentMixPosition(0);
		MixManager.with(this).setMixArrayList(singleMix);
		currentMix = mix;
		// Started only now, so SERVICE_STARTED and setupView never run with a null currentMix in
		// this path.
		startService(MixPlayerService.SERVICE_STARTED);
	}

	@Override
	public void onMixActionError(String msg) {
		Crouton.makeText(this, msg, Style.ALERT).show();

		doingRerockAction = false;
		btnLikeMix.setEnabled(true);
	}

	private void startService(String action) {
		Intent msgIntent = new Intent(this, MixPlayerService.class);
		msgIntent.setAction(action);
		startService(msgIntent);
	}

	/**
	 * Runs only while registered on the bus between onResume and onPause; events with an empty
	 * action are ignored.
	 */
	@Subscribe
	public void handleServiceMsg(ServiceToFragmentEvent event) {
		final String action = event.action;
		if (!TextUtils.isEmpty(action)) {
			switch (action) {
				case MixPlayerService.MIX_GET_STATE:
					break;
				case MixPlayerService.MIX_PLAY:
					setPlayPause(true);
					break;
				case MixPlayerService.MIX_PAUSE:
					setPlayPause(false);
					break;
				case MixPlayerService.MIX_PROGRESS:
					seeker.setProgress(event.arg1);
					break;
				case MixPlayerService.MIX_PLAY_RELOAD:
					loadNewMix();
					break;
				case MixPlayerService.MIX_CLOSE:
					stopMix();
					break;
				case MixPlayerService.MIX_ERROR:
					errorPlayingMixDialog();
					break;
				case MixPlayerService.SERVICE_STARTED:
					// After a restart from the stopped state the views still hold the mix, so
					// setupView is skipped and only the flag is cleared.
					if (!serviceStopped) {
						setupView();
					}
					serviceStopped = false;
					break;
				case MixPlayerService.CONNECTION_CHANGE:
					handleConnectionChange(event.arg1);
			}
		}
	}

	private void handleConnectionChange(int arg1) {
		// An arg1 of 1 means connected; any other value is treated as disconnected.
		hasConnection = arg1 == 1;

		btnLikeMix.setEnabled(hasConnection);
		btnNext.setEnabled(hasConnection);
		btnPrev.setEnabled(hasConnection);
		btnShare.setEnabled(hasConnection);
		if (hasConnection) {
			Crouton.hide(infiniteCrouton);
		}
		else {
			infiniteCrouton.show();
		}
	}

	/**
	 * Also clears the saved position, so a later resumePlayback starts from zero.
	 */
	private void stopMix() {
		serviceStopped = true;
		seeker.setProgress(0);
		waveformImage.stopAnimation();
		MixManager.with(this).setPausedMixPosition(0);
		btnPlay.setSelected(false);
	}

	private void errorPlayingMixDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		// The dialog offers two ways out: move to the next mix in the queue, or notify the service
		// with MIX_ERROR and leave.
		builder.setMessage("Error playing " + currentMix.getTitle());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("Play next mix", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setMix(NEXT_MIX);
			}
		});

		builder.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendServiceMsg(setEvent(MixPlayerService.MIX_ERROR, 0, 0));
				finish();
			}
		});
		builder.create().show();
	}

	private void addComment() {
		// Seeker progress in milliseconds is the time the new comment is attached to.
		int time = seeker.getProgress();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("AddCommentDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		AddCommentDialog ad = AddCommentDialog.newInstance(time, currentMix.getId());
		ad.show(ft, "AddCommentDialog");
	}

	/**
	 * Rewrites and returns the one shared event, so its fields always hold only the values of the
	 * latest call.
	 */
	private MsgToServiceEvent setEvent(String action, int arg1, int arg2) {
		event.action = action;
		event.arg1 = arg1;
		event.arg2 = arg2;
		return event;
	}

	public void sendServiceMsg(MsgToServiceEvent event) {
		CalnoliaApp.getInstance().getEventBus().post(event);
	}

	@Override
	public void onAddComment(String mixId, String comment, int time) {
		// The result comes back in onCommentAdded.
		commentDownloader.addComment(user, mixId, comment, time);
	}

	private void shareMix() {
		StringBuilder sb = new StringBuilder();
		sb.append("Now listening to mix ").append(currentMix.getTitle()).append(" by ")
				.append(currentMix.getUser().getUserName())
				.append(" in the #beatrockapp http://www.mixapp.example");
		shareHelper.setShareMessage(sb.toString());
		shareHelper.doShare();
	}

	@Override
	public void onCommentAdded(Comment comment) {
		// Only comments for the mix on screen change the views; ids are compared ignoring case.
		if (comment.mix.getId().equalsIgnoreCase(currentMix.getId())) {
			// The first comment of a mix that had none lets the switch start the comment task.
			hasComments = true;
			firstLoad = false;
			currentMix.setCommentsCount(currentMix.getCommentsCount() + 1);
			waveHolder.addSingleCommentToWaveform(comment);
			// Adds the comment both to the waveform markers and to the list that the all-comments
			// dialog shows.
			waveHolder.getComments().add(comment);
			setUpCounts();
			btnShowComments.setEnabled(true);
			if (!autoComments.isEnabled()) {
				autoComments.setEnabled(true);
			}
		}
	}

	@Override
	public void commentAction(int flag, Comment c) {
		// A flag of 0 deletes the comment; any other value reports it instead.
		if (flag == 0) {
			commentDownloader.deleteComment(c.id, user.getToken().auth_token);
			// The view is updated at once, without waiting for the delete request to finish.
			if (c.mix.getId().equalsIgnoreCase(currentMix.getId())) {
				waveHolder.removeComment(c);
				currentMix.setCommentsCount(currentMix.getCommentsCount() - 1);
				setUpCounts();
				// With the last comment gone, the list button and the auto-comments switch are
				// turned off.
				if (waveHolder.getComments().size() == 0) {
					btnShowComments.setEnabled(false);
					autoComments.setChecked(false);
					autoComments.setEnabled(false);
				}
			}
		}
		else {
			commentDownloader.flagComment(c.id, user.getToken().auth_token);
		}
	}

	/**
	 * While loading, the old waveform image is removed and the spinner shown; setupView's waveform
	 * callback hides it again.
	 */
	private void setWaveLoading(boolean loading) {
		if (loading) {
			waveLoading.setVisibility(View.VISIBLE);
			waveformImage.removeWaveImage();
		}
		else {
			waveLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves the queue position with wrap-around: in a queue of 5, previous from 0 goes to 4 and
	 * next from 4 goes to 0.
	 */
	private void changeMix(int direction) {
		int currentPosition = MixManager.with(this).getCurrentMixPosition();
		int queueSize = MixManager.with(this).getMixArrayList().size();

		switch (direction) {
			case PREV_MIX:
				int prevPosition = currentPosition - 1;
				if (prevPosition < 0) {
					prevPosition = queueSize - 1;
				}
				MixManager.with(this).setCurrentMixPosition(prevPosition);
				break;
			case NEXT_MIX:
				int nextPosition = currentPosition + 1;
				if (nextPosition >= queueSize) {
					nextPosition = 0;

				}
				MixManager.with(this).setCurrentMixPosition(nextPosition);
				break;
		}
	}

	/**
	 * Continues setup after the waveform load, whether it succeeded or failed. A null bitmap
	 * leaves the waveform empty and gives the seeker its default thumb.
	 */
	private void waveformImageLoaded(Bitmap waveForm) {
		if (waveForm != null) {
			seeker.removeThumbnail();
			waveformImage.setImageBitmapAndColor(waveForm,
					getResources().getColor(R.color.brblue));
		}
		else {
			seeker.setDefaultThumbnail();
		}
		// Comments are fetched only when the mix reports a count above zero.
		if (hasComments) {
			commentDownloader.getCommentForMix(currentMix.getId());
		}
		// A new mix asks the service to load the song; otherwise the player is already on this mix
		// and only the UI is restored.
		if (loadNewMix) {
			sendServiceMsg(setEvent(MixPlayerService.MIX_SET_SONG, 0, 0));
		}
		else {
			resumePlayback();
		}
		setWaveLoading(false);
	}

	@Override
	public void onCommentImageClick(Comment comment) {
		showCommentPopup(comment);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		waveformImageLoaded(bitmap);
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		waveformImageLoaded(null);
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {

	}

	@Override
	public void onCommentFlagged(boolean flagged, String msg) {
		Crouton.makeText(this, msg, flagged ? Style.CONFIRM : Style.ALERT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		infiniteCrouton = null;
		// The waveform load targets this activity; its callback must not run once it is gone.
		Picasso.with(this).cancelRequest(this);
		// Removes any croutons still queued or visible for this activity, including the connection
		// banner.
		Crouton.cancelAllCroutons();
	}

	@Override
	public void onTagSelected(String tag) {
		Intent search = new Intent();
		search.putExtra("action", 1);
		search.putExtra("searchValue", tag);
		setResult(RESULT_OK, search);
		finish();
	}
}
