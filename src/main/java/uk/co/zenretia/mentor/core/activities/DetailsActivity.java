/*
 * Shows one catalogue item's thumbnail, title, description and status, and drives a single launch
 * button whose action depends on the item's enrolment, install and download state. The item UUID
 * arrives as an intent extra and is resolved through the catalogue service. setCatalogueData
 * redraws the screen, and it runs again on item observer updates, deletion broadcasts, enrolment
 * results and configuration changes. For installed audio, a MediaBrowserCompat connects to
 * BackgroundAudioService and a MediaControllerCompat is built from the session token. A
 * PausableCountDownTimer then mirrors playback locally by moving the seek bar and the time labels
 * each second. The button's "Play"/"Pause" text doubles as the playback state that
 * launchAudioContent reads, so it must stay in step with mCurrentState.
 */
package uk.co.zenretia.mentor.core.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.dialogs.EnrolmentDialogController;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.interfaces.IAppCatalogueItemObserver;
import uk.co.zenretia.mentor.core.interfaces.IDownloadAllContentListener;
import uk.co.zenretia.mentor.core.interfaces.IEnrolmentListener;
import uk.co.zenretia.mentor.core.services.BackgroundAudioService;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.services.ContentDownloadService;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FontUtils;
import uk.co.zenretia.mentor.core.utils.PausableCountDownTimer;
import uk.co.zenretia.reachlib.Catalogue.ContentType;
import uk.co.zenretia.reachlib.Catalogue.CurriculumUserCatalogueItem;
import uk.co.zenretia.reachlib.Catalogue.FileCatalogueItem;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentResponse;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentResponseType;
import uk.co.zenretia.reachlib.Events.EnrolmentResponse;
import uk.co.zenretia.reachlib.Events.EnrolmentStatus;

/**
 * Displays a detailed view of a catalogue item detailing name, description, thumbnail
 * If the catalogue item is audio content, the ui will be updated with audio controls unique to audio content.
 * The activity controls installing, enrolling and launching a catalogue item based on its Enrolment status, InstalledLocallyStatus and isDownloading Status.
 */
public class DetailsActivity extends BaseActivity  implements
		IAppCatalogueItemObserver,
		IEnrolmentListener,
		IDownloadAllContentListener
{
	/**
	 * Intent extra key for the UUID of the curriculum the item was opened from; it is optional and
	 * only resolved when present.
	 */
	public static final String EXTRAS_CURRICULUM_ITEM_ID = "DetailsActivity_CurriculumId";
	/**
	 * Intent extra key for the item UUID; onCreate dereferences the lookup result, so the UUID
	 * must name an item in the catalogue.
	 */
	public static final String EXTRAS_ITEM_ID = "DetailsActivity_ItemId";

	/**
	 * Intent extra flag set when the activity restarts itself after an audio download, so that
	 * playback starts automatically.
	 */
	private static final String launchContentOnLaunchKey = "launchContent";

	private ContentDownloadService contentDownloadService;
	protected CurriculumUserCatalogueItem curriculum;
	/**
	 * Set when a launch starts a download; itemDownloadedReceiver launches a non-audio item only
	 * while this is true.
	 */
	protected Boolean launchAfterDownload = false;
	private AppCatalogueItem catalogueItem;
	/**
	 * Created lazily on the first enrolmentStarted call and reused afterwards.
	 */
	private EnrolmentDialogController enrolmentDialogController;

	//Views
	private ImageView thumbnailImageView;
	private TextView titleTextView;
	private TextView descriptionsTextView;
	private LinearLayout titleFooterLayout;
	private TextView statusTextView;
	private View downloadedView;
	private Button launchButton;
	private CircularProgressBar downloadProgressView;

	//Audio Controls
	private RelativeLayout audioControlsLayout;
	private SeekBar audioSeekBar;
	private TextView elapsedTimeTextView;
	private TextView remainingTimeTextView;

	//Audio Trackers
	private long audioTrackDuration;
	/**
	 * Local mirror of playback; setAudioCountDownTimer replaces it whenever the duration or seek
	 * position changes, so each instance counts only the time left from that point.
	 */
	private PausableCountDownTimer audioTrackTimer;
	private final static String audioTrackDurationKey = "audioTrackDurationKey";
	private final static String audioTrackProgressKey = "audioTrackProgressKey";
	/**
	 * Holds STATE_PAUSED or STATE_PLAYING; its default of 0 means a new activity treats audio as
	 * paused.
	 */
	private int mCurrentState;
	/**
	 * Playback position in milliseconds, recomputed on each timer tick as duration minus time
	 * left.
	 */
	private long progress;
	private static final int STATE_PAUSED = 0;
	private static final int STATE_PLAYING = 1;

	//Media Controllers
	private MediaControllerCompat mMediaController;
	/**
	 * Only created by setupMediaPlayer, so it stays null unless the item is installed audio.
	 */
	private MediaBrowserCompat mMediaBrowser;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The three receivers registered here are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(itemDownloadedReceiver, new IntentFilter(AppCatalogueItem.ITEM_DOWNLOADED_EVENT));
		LocalBroadcastManager.getInstance(this).registerReceiver(lrsSyncFinishedReceiver, new IntentFilter(CatalogueService.LRS_SYNC_FINISHED_EVENT));
		LocalBroadcastManager.getInstance(this).registerReceiver(itemDeletedReciever, new IntentFilter(AppCatalogueItem.ITEM_DELETED_EVENT));
		contentDownloadService = ContentDownloadService.getInstance(this);

		// The views must exist before setupMediaPlayer or setCatalogueData touch them.
		loadView();

		UUID itemId = (UUID) getIntent().getSerializableExtra(EXTRAS_ITEM_ID);
		catalogueItem = this.catalogueService.getCatalogue().getCatalogueItemWithId(itemId);
		// Observing the item makes itemUpdate redraw the screen whenever the item reports a
		// change.
		catalogueItem.addObserver(this);

		// Only installed audio gets a media browser; onStart connects it.
		if (catalogueItem.isAudioContent() && catalogueItem.isInstalled()){
			setupMediaPlayer();
		}

		UUID curriculumId = (UUID) getIntent().getSerializableExtra(EXTRAS_CURRICULUM_ITEM_ID);
		if (curriculumId != null)
		{
			AppCatalogueItem userCurriculumItem = this.catalogueService.getCatalogue().getCatalogueItemWithId(curriculumId);
			// The cast assumes the curriculum UUID resolves to a curriculum entry.
			curriculum = (CurriculumUserCatalogueItem) userCurriculumItem.item();
		}

		setCatalogueData(catalogueItem);

		// This flag is present only on the restart intent built by itemDownloadedReceiver.
		if (getIntent().getBooleanExtra(launchContentOnLaunchKey, false)){
			Handler handler = new Handler();

			// The 2000 ms delay gives onStart's browser connection time to reach connectToSession,
			// which installs the controller that playAudioContent fetches through
			// MediaControllerCompat.getMediaController.
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					playAudioContent();
				}
			}, 2000);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Same condition as in onCreate, so mMediaBrowser has been built here; connecting leads to
		// onConnected and then connectToSession.
		if (catalogueItem.isAudioContent() && catalogueItem.isInstalled())
		if (!mMediaBrowser.isConnected())
			mMediaBrowser.connect();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(itemDownloadedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(lrsSyncFinishedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(itemDeletedReciever);

		// After this, the catalogue item no longer calls itemUpdate on this activity.
		catalogueItem.removeObserver(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void finish()
	{
		super.finish();
		// Closing the screen ends audio: it stops transport, sends the "Destroy" custom command to
		// the session and disconnects the browser. mMediaController exists only after a
		// connection, hence the null guard.
		if(catalogueItem.isAudioContent())
			if(mMediaController != null)
		{
			MediaControllerCompat.TransportControls mediaControls = mMediaController.getTransportControls();
			mediaControls.stop();
			mMediaController.sendCommand("Destroy", null, null);
			mMediaBrowser.disconnect();
		}
		// Pairs hold with slide_out_down so the screen slides away downward.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Saved so a recreated activity can redraw the seek bar and timer before fresh metadata
		// arrives.
		savedInstanceState.putLong(audioTrackDurationKey,audioTrackDuration);
		savedInstanceState.putLong(audioTrackProgressKey, progress);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (catalogueItem.isAudioContent())
		{
			audioTrackDuration = savedInstanceState.getLong(audioTrackDurationKey);
			progress = savedInstanceState.getLong(audioTrackProgressKey);
			// Resets the seek bar maximum and the remaining label, and creates a full-length timer
			// for the restored duration.
			updateAudioTrackDuration();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Re-inflating replaces every view reference, so all item data and audio state must be
		// applied again to the new views.
		loadView();

		setCatalogueData(catalogueItem);
		if (catalogueItem.isAudioContent())
		{
			updateAudioTrackDuration();
			audioSeekBar.setProgress((int) progress);
			updateAudioTextViews((int)progress);
			// The timer covers only what remains; for example, a duration of 300000 ms and
			// progress of 120000 ms give a 180000 ms timer, whose first tick reports about 121000.
			setAudioCountDownTimer(audioTrackDuration - progress);

			// setLaunchButton has already set the text from mCurrentState; if audio was playing,
			// pause then play starts the new timer and sends pause and play to the session.
			if (launchButton.getText().toString().equals("Pause"))
			{
				pauseAudioContent();
				playAudioContent();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_details, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled;

		// Closing goes through finish, which also stops any audio.
		if (id == R.id.action_close)
		{
			finish();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		Drawable closeIcon = menu.findItem(R.id.action_close).getIcon();
		// Tints the close icon with the action bar icon colour each time the menu is prepared.
		closeIcon.setColorFilter (getResources().getColor(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows the progress dialog while an enrolment request runs, building it only once.
	 */
	@Override
	public void enrolmentStarted()
	{
		if (enrolmentDialogController == null)
		{
			enrolmentDialogController = new EnrolmentDialogController(this);
			enrolmentDialogController.createController();
		}

		enrolmentDialogController.showController();
	}

	/**
	 * Posts to the UI thread because every branch touches views or dialogs. A null response shows
	 * an error. ENROLLED marks the item enrolled and retries the launch, so enrolling continues
	 * straight into download or launch. Either pending status shows a notice, records the matching
	 * status and redraws. Any other status changes nothing.
	 */
	@Override
	public void enrolmentComplete(final EnrolmentResponse enrolmentResponse)
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				ContentEnrolmentResponse response = null;

				if (enrolmentResponse != null)
					response = (ContentEnrolmentResponse)enrolmentResponse;

				if (response == null)
				{
					new MaterialDialog.Builder(DetailsActivity.this)
							.title(R.string.error)
							.content(R.string.error_submitting_enrolment_request)
							.positiveText(R.string.close)
							.show();
				}
				else if (response.status.equals(ContentEnrolmentResponseType.ENROLLED))
				{
					catalogueItem.item().enrolment = EnrolmentStatus.ENROLLED;
					if (catalogueItem != null)
					{
						checkEnrolmentAndLaunch(catalogueItem);
					}
				}
				else if (response.status.equals(ContentEnrolmentResponseType.PENDING_APPROVER_APPROVAL) || response.status.equals(ContentEnrolmentResponseType.PENDING_SECOND_LEVEL_APPROVAL))
				{
					new MaterialDialog.Builder(DetailsActivity.this)
							.title(R.string.pending_approval)
							.content(R.string.enrolment_request_submitted)
							.positiveText(R.string.close)
							.show();

					// Approver approval maps to PENDING_ADMIN_APPROVAL; the only other case
					// reaching here is second-level approval.
					if (response.status.equals(ContentEnrolmentResponseType.PENDING_APPROVER_APPROVAL))
						catalogueItem.item().enrolment = EnrolmentStatus.PENDING_ADMIN_APPROVAL;
					else //PendingSecondLevel Approval
						catalogueItem.item().enrolment = EnrolmentStatus.PENDING_SECOND_LEVEL_APPROVAL;

					setCatalogueData(catalogueItem);

				}
			}
		});
	}

	/**
	 * Observer updates are posted to the UI thread before redrawing.
	 */
	@Override
	public void itemUpdate(final AppCatalogueItem item)
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				setCatalogueData(item);
			}
		});
	}

	/**
	 * Required by IDownloadAllContentListener; finishing downloads is handled by
	 * itemDownloadedReceiver instead.
	 */
	@Override
	public void downloadAllFinished()
	{
	}

	//region Private
	//region -User Events-
	private BroadcastReceiver itemDownloadedReceiver = new BroadcastReceiver()
	{
		// For audio, a download event whose "item-uuid" matches this item restarts this activity
		// with the auto-play flag, so onCreate builds the media player now that the file is
		// installed. Other items launch only when the event's "item-uuid" matches this item and a
		// launch requested the download. invalidateOptionsMenu re-runs onPrepareOptionsMenu.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			setLaunchButtonEnabled(true);
			boolean isThisItem = intent.getSerializableExtra(AppCatalogueItem.ITEM_DOWNLOADED_EVENT_UUID).equals(catalogueItem.id());
			if (catalogueItem.isAudioContent() && isThisItem){
				Intent restartIntent = getIntent();
				restartIntent.putExtra(launchContentOnLaunchKey, true);
				finish();
				startActivity(restartIntent);

			}else if (isThisItem && launchAfterDownload){
				launchItem();
			}
			DetailsActivity.this.invalidateOptionsMenu();
		}
	};

	private BroadcastReceiver lrsSyncFinishedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	/**
	 * Redraws so the downloaded marker and status follow a deletion.
	 */
	private BroadcastReceiver itemDeletedReciever = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			setCatalogueData(catalogueItem);
		}
	};

	private void launchButtonPressed()
	{
		launchItem();
	}
	//endregion

	//region -SetUI-
	private void loadView()
	{
		// Inflates the layout and rebinds every view field; onCreate and onConfigurationChanged
		// both call it.
		setContentView(R.layout.activity_details);
		thumbnailImageView = (ImageView)findViewById(R.id.thumbnail_imageview);
		titleTextView = (TextView)findViewById(R.id.title_textview);
		titleFooterLayout = (LinearLayout) findViewById(R.id.details_title_footer);
		audioControlsLayout = (RelativeLayout)findViewById(R.id.audio_controls_layout);
		audioSeekBar = (SeekBar)findViewById(R.id.audio_seekbar);
		elapsedTimeTextView = (TextView)findViewById(R.id.time_elapsed_textview);
		remainingTimeTextView = (TextView)findViewById(R.id.time_remaining_textview);
		descriptionsTextView = (TextView)findViewById(R.id.description_textview);
		statusTextView = (TextView)findViewById(R.id.status_textview);
		downloadedView = findViewById(R.id.downloaded_view);
		downloadProgressView = (CircularProgressBar)findViewById(R.id.progress_view);
		launchButton = (Button)findViewById(R.id.launch_button);

		// The title and status use the bold face and the description uses the regular face.
		TextView[] boldTextViews = new TextView[]{titleTextView,  statusTextView};
		TextView[] regularTextViews = new TextView[]{descriptionsTextView};

		setTextViewsBoldTypeFace(boldTextViews);
		setTextViewsTypeFace(regularTextViews);

		launchButton.setTypeface(FontUtils.getAppTypeface(getApplicationContext(), "Regular"));
		// While the thumb is dragged, only the labels follow it. On release, the position is
		// broadcast to the player and the timer is rebuilt for the rest, and started if audio is
		// playing; for example, releasing at 60000 of 240000 ms gives a 180000 ms timer.
		audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser){
					updateAudioTextViews(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				updateMediaPlayerPosition(seekBar.getProgress());
				setAudioCountDownTimer(audioTrackDuration - seekBar.getProgress());
				if (mCurrentState == STATE_PLAYING) audioTrackTimer.start();
			}
		});
		setActionBar();
	}

	/**
	 * Posted so it runs after layout, when the footer's Y is known; the title keeps its measured
	 * width and its height becomes the footer's Y, so it ends where the footer begins.
	 */
	private void setTitleHeight(){
		//Sizes the title to end where the footer starts
		titleFooterLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(titleTextView.getMeasuredWidth(),(int)titleFooterLayout.getY());
				titleTextView.setLayoutParams(lparams);
			}
		});
	}

	/**
	 * Audio always shows the controls and takes its text from mCurrentState. Other items get
	 * "Open" unless they are downloading; in that case the text is left as it is because
	 * setDownloadingUI hides the button.
	 */
	private void setLaunchButton()
	{
		launchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchButtonPressed();
			}
		});

		if (catalogueItem.isAudioContent()){
			audioControlsLayout.setVisibility(View.VISIBLE);
			if (mCurrentState == STATE_PLAYING){
				launchButton.setText("Pause");
				setLaunchButtonImage(R.drawable.ic_action_pause);
			} else {
				launchButton.setText("Play");
				setLaunchButtonImage(R.drawable.ic_action_play);
			}
		} else if (!catalogueItem.isDownloading())
		{
			launchButton.setText("Open");
			audioControlsLayout.setVisibility(View.GONE);
			setLaunchButtonImage(R.drawable.ic_action_play);
		}
	}

	/**
	 * The icon is given fixed 90 by 90 pixel bounds and placed at the button's right edge.
	 */
	private void setLaunchButtonImage(int drawableId){
		Drawable buttonIcon = ContextCompat.getDrawable(getApplicationContext(), drawableId);
		buttonIcon.setBounds(0, 0, 90, 90);
		launchButton.setCompoundDrawables(null, null, buttonIcon, null);
	}

	/**
	 * Replaces the default title and home icon with a custom action bar layout.
	 */
	private void setActionBar(){
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_item_details, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
	}

	/**
	 * If construction throws, the stack trace is printed and mMediaBrowser stays null.
	 */
	private void setupMediaPlayer(){
		try
		{
			mMediaBrowser = new MediaBrowserCompat(this,
					new ComponentName(this, BackgroundAudioService.class),
					mMediaBrowserCompatConnectionCallback,
					null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (catalogueItem.isInstalled())
		audioControlsLayout.setVisibility(View.VISIBLE);
		else
		audioControlsLayout.setVisibility(View.GONE);
	}

	/**
	 * The thumbnail, title, description and status come from the catalogueItem field, while
	 * installed and downloading state come from the argument.
	 */
	private void setCatalogueData(AppCatalogueItem item){
		Picasso.with(DetailsActivity.this).load(catalogueItem.item().thumbnailUrl).into(thumbnailImageView);
		titleTextView.setText(catalogueItem.item().name);
		descriptionsTextView.setText(catalogueItem.item().description);
		downloadedView.setVisibility(item.isInstalled() ? View.VISIBLE : View.GONE);
		statusTextView.setText(catalogueItem.getStatus(this));

		setLaunchButton();
		// The button is re-enabled on every redraw; setDownloadingUI then disables it while a
		// download runs.
		setLaunchButtonEnabled(true);
		setTitleHeight();


		if (item.isDownloading())
			setDownloadingUI(item);
		else{
			downloadProgressView.setVisibility(View.GONE);
			launchButton.setVisibility(View.VISIBLE);
		}

		// Runs last, so it overrides the visibility setLaunchButton chose: the audio controls show
		// only for installed audio.
		if (catalogueItem.isAudioContent() && catalogueItem.isInstalled()){
			audioControlsLayout.setVisibility(View.VISIBLE);
		}else{
			audioControlsLayout.setVisibility(View.GONE);
		}
	}

	private void setDownloadingUI(AppCatalogueItem item){
		setLaunchButtonEnabled(false);
		downloadProgressView.setVisibility(View.VISIBLE);
		launchButton.setVisibility(View.GONE);
		// downloadProgress is scaled by 100 for the bar; for example, 0.42 is shown as 42.
		downloadProgressView.setProgress((float) (item.downloadProgress() * 100));
	}
	//endregion

	//region -Launch & Description-
	private void launchItem()
	{
		checkEnrolmentAndLaunch(catalogueItem);
	}

	/**
	 * Launch is allowed when the item is enrolled, pending any approval, or needs no enrolment.
	 * The branches are tried in order: download first if the item is not installed and can be
	 * downloaded. Otherwise TinCan or SCORM content with internet starts an async LRS update and
	 * launches. Installed audio toggles playback, and anything else launches directly.
	 * NOT_ENROLLED offers enrolment; any other status does nothing.
	 */
	private void checkEnrolmentAndLaunch(AppCatalogueItem item)
	{
		if (item.item().enrolment == EnrolmentStatus.ENROLLED || item.item().enrolment == EnrolmentStatus.PENDING_ADMIN_APPROVAL ||
				item.item().enrolment == EnrolmentStatus.PENDING_SECOND_LEVEL_APPROVAL || item.item().enrolment == EnrolmentStatus.PENDING_USER_APPROVAL
				|| item.item().enrolment == EnrolmentStatus.NOT_REQUIRED)
		{
			if (!catalogueItem.isInstalled() && catalogueItem.canDownload())
			{
				launchAfterDownload = true;
				// When the download broadcast arrives, itemDownloadedReceiver either launches the
				// item or, for audio, restarts the activity.
				contentDownloadService.downloadCatalogueEntry(catalogueItem, this, this);
			}
			else if ((item.item().type == ContentType.TINCAN || item.item().type == ContentType.SCORM) && CommonUtils.isInternetAvailable(this))
			{
				catalogueService.updateLRSAsync();

				if (catalogueItem != null)
				{
					catalogueItem.launchItem(this);
				}
			}
			else if (catalogueItem.isAudioContent() && catalogueItem.isInstalled())
			{
				launchAudioContent();
			}
			else
			{
				item.launchItem(this);
			}
		}
		else if (item.item().enrolment == EnrolmentStatus.NOT_ENROLLED)
		{
			showEnrolmentRequiredDialog(catalogueItem);
			setLaunchButtonEnabled(true);
		}
	}

	/**
	 * Reads the button label as the state: "Play" means audio is paused, so pressing it plays.
	 */
	private void launchAudioContent(){
		if (launchButton.getText().toString().equals("Play"))
		{
			playAudioContent();
		}else{
			pauseAudioContent();
		}
	}

	/**
	 * Updates the UI and the timer first, then plays through the controller attached in
	 * connectToSession; until that controller is attached, it does nothing.
	 */
	private void playAudioContent(){
		if (MediaControllerCompat.getMediaController(this) == null) return;
		setAudioButtonUI(STATE_PLAYING, "Pause", R.drawable.ic_action_pause);
		MediaControllerCompat.getMediaController(this).getTransportControls().play();
	}

	private void pauseAudioContent(){
		setAudioButtonUI(STATE_PAUSED, "Play", R.drawable.ic_action_play);
		MediaControllerCompat.getMediaController(this).getTransportControls().pause();
	}

	/**
	 * mCurrentState changes at once, but the view changes run on the UI thread. A full-length
	 * timer is made if none exists yet, and start or pause drives the local countdown.
	 */
	private void setAudioButtonUI(int state, final String buttonText, final int drawable){
		mCurrentState = state;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				launchButton.setText(buttonText);
				setLaunchButtonImage(drawable);
				if (audioTrackTimer == null)
					setAudioCountDownTimer(audioTrackDuration);

				if (mCurrentState == STATE_PLAYING)
					audioTrackTimer.start();
				else
					audioTrackTimer.pause();
			}
		});
	}

	private void showEnrolmentRequiredDialog(final AppCatalogueItem item)
	{
		// Choosing yes calls performEnrolment with this activity as the enrolment listener;
		// choosing no only closes the dialog.
		new MaterialDialog.Builder(this)
				.title(R.string.warning)
				.content(R.string.enrolment_required)
				.positiveText(R.string.yes)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						item.performEnrolment(DetailsActivity.this);
					}
				})
				.negativeText(R.string.no)
				.onNegative(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						//do nothing.
					}
				})
				.show();
	}

	private void setLaunchButtonEnabled(Boolean isEnabled)
	{
		launchButton.setEnabled(isEnabled);
		// A disabled button is drawn at half opacity.
		launchButton.setAlpha(isEnabled ? 1 : 0.5f);
	}
	//endregion

	//region -Media Playback-
	private void connectToSession(MediaSessionCompat.Token token){
		// Order of steps: build the controller, request playback of the file path with the title
		// in the extras bundle, register the state callback, attach the controller to the
		// activity, then prepare. The duration is read from metadata after 100 ms, and a null
		// result leaves the duration unchanged. Exceptions are only printed.
		try
		{
			mMediaController = new MediaControllerCompat(this, token);
			String fileUrl = getAudioFilePath();
			Bundle mediaSessionBundle = new Bundle();
			mediaSessionBundle.putString("TitleKey", catalogueItem.item().name);

			mMediaController.getTransportControls().playFromMediaId(fileUrl, mediaSessionBundle);
			mMediaController.registerCallback(mMediaControllerCompatCallback);

			MediaControllerCompat.setMediaController(this, mMediaController);
			mMediaController.getTransportControls().prepare();
			Handler handler = new Handler();

			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					MediaMetadataCompat metadata = mMediaController.getMetadata();
					if (metadata != null)
					{
						audioTrackDuration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
						updateAudioTrackDuration();
					}
				}
			}, 100);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * From API 24 the path is the item's installation folder plus its original filename; earlier
	 * versions use that filename inside the app's private files directory. Both branches cast the
	 * item to FileCatalogueItem.
	 */
	@NonNull
	private String getAudioFilePath()
	{
		String fileUrl;
		//API 24 and above read the file from the item's installation folder
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		fileUrl = catalogueItem.installationFolder() + File.separator + ((FileCatalogueItem)catalogueItem.item()).originalFilename;
		else
		{
			File audioFile = EnableMultiDex.context.getFileStreamPath(((FileCatalogueItem)catalogueItem.item()).originalFilename);
			fileUrl = audioFile.getAbsolutePath();
		}
		return fileUrl;
	}

	/**
	 * Only the paused and playing states change the UI; null and all other states are ignored.
	 */
	private void updatePlaybackState(PlaybackStateCompat state){
		if (state != null){
			switch (state.getState())
			{
				case PlaybackStateCompat.STATE_PAUSED:
					setAudioButtonUI(STATE_PAUSED, "Play", R.drawable.ic_action_play);
				break;
				case PlaybackStateCompat.STATE_PLAYING:
					setAudioButtonUI(STATE_PLAYING, "Pause", R.drawable.ic_action_pause);
				break;
			}
		}
	}

	/**
	 * The seek position in milliseconds goes out as a local broadcast, "SeekBarChangedEvent" with
	 * extra "progress", rather than through the media controller.
	 */
	private void updateMediaPlayerPosition(int progress){
		Intent intent = new Intent("SeekBarChangedEvent");
		intent.putExtra("progress", progress);
		LocalBroadcastManager.getInstance(EnableMultiDex.context).sendBroadcast(intent);
	}
	//endregion

	//region -AudioTrackUIHandling-
	private void updateAudioTrackDuration()
	{
		// The seek bar's maximum is set to the duration in milliseconds. The label shows seconds;
		// for example, 185000 ms becomes "-03:05". This also replaces the timer with an unstarted
		// full-length one.
		audioSeekBar.setMax((int) audioTrackDuration);
		remainingTimeTextView.setText("-" + DateUtils.formatElapsedTime(audioTrackDuration / 1000));
		setAudioCountDownTimer(audioTrackDuration);
	}

	/**
	 * Integer division drops the partial second; for example, 61999 ms is shown as "01:01"
	 * elapsed.
	 */
	private void updateAudioTextViews(int progress){
		elapsedTimeTextView.setText(DateUtils.formatElapsedTime(progress / 1000));
		long remainingTime = audioTrackDuration - progress;
		remainingTimeTextView.setText("-" + DateUtils.formatElapsedTime(remainingTime/ 1000));
	}

	/**
	 * Synchronized, and the old timer is cancelled so only one timer updates the views; the new
	 * timer is not started here. Ticks derive progress from audioTrackDuration rather than from
	 * the argument, so a shorter timer after a seek still gives absolute positions: with a 240000
	 * ms track and 179000 ms left, progress is 61000.
	 */
	private synchronized void setAudioCountDownTimer(long duration){
		if (audioTrackTimer!=null)
		{
			audioTrackTimer.cancel();
		}

		audioTrackTimer = new PausableCountDownTimer(duration, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				progress = audioTrackDuration - millisUntilFinished;
				audioSeekBar.setProgress((int)progress);
				updateAudioTextViews((int)progress);
			}

			@Override
			public void onFinish()
			{
				resetAudioTrack();
			}
		};
	}
	//endregion

	//region -Media Controller States-
	private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback()
	{
		// Once the browser connects, its session token is used to build and attach the controller.
		@Override
		public void onConnected()
		{
			super.onConnected();
			connectToSession(mMediaBrowser.getSessionToken());
		}
	};

	/**
	 * Playback state changes from the session update the button, mCurrentState and the timer.
	 */
	private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback()
	{
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state)
		{
			super.onPlaybackStateChanged(state);
			updatePlaybackState(state);
		}
	};
	//endregion

	//region -Reset-
	private void resetAudioTrack()
	{
		// When the countdown ends, the player is moved back to 0, the seek bar and labels are
		// zeroed, a new full-length timer is made and the UI returns to paused.
		updateMediaPlayerPosition(0);
		audioSeekBar.setProgress(0);
		updateAudioTextViews(0);
		setAudioCountDownTimer(audioTrackDuration);
		setAudioButtonUI(STATE_PAUSED, "Play", R.drawable.ic_action_play);
	}
	//endregion
	//endregion
}
