/*
 * Plays one media file with the platform MediaPlayer inside a full-screen activity, with
 * play/pause, step seek, a drag seek bar and a cycling display-size button. The file path and
 * start position come in as intent extras, and the player is built only once the SurfaceView's
 * surface exists, in surfaceCreated, which prepares it synchronously. onPrepared seeks to the
 * start position and starts playback. A one-second Timer posts Timer_Tick to the UI thread to
 * refresh the time labels and the seek bar, which counts in whole seconds while the player counts
 * in milliseconds. Leaving by back key or onStop hands the current position and duration back to
 * the caller as the activity result.
 */
package org.welrerio.android.cmplayer;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class SystemPlayer extends Activity implements
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		MediaPlayer.OnVideoSizeChangedListener {

	SurfaceHolder surfaceHolder;

	/**
	 * Replaced by a new player each time the surface is created, so handlers must read this field
	 * at call time rather than keep a reference.
	 */
	public MediaPlayer mSysMp = new MediaPlayer();

	public String strPath = null;

	ImageButton btnPlay;

	ImageButton btnSeekBack;

	ImageButton btnSeek;

	ImageButton btnInfo;

	ImageButton btnFullScreen;

	ImageButton btnClose;

	SeekBar playerSeekBar;

	Timer mTimer;

	/**
	 * Set while the user drags the seek bar so Timer_Tick stops overwriting the thumb and labels;
	 * both sides run on the UI thread.
	 */
	boolean isPlayerSeekBarTracking = false;

	private TextView tvCurrTime, tvDtime, tvInfo, tvFps,tvMidCurrentTime;

	// 0-pause;1-playing;2-stop
	int playerState = PLAY_STATE_STOP;

	private int videoWidth;

	private int videoHeight;
	
	private FrameLayout flMain;
	
	private LinearLayout llMid;

	private static final int PLAY_DISPLAY_MODE_NORMAL = 0;

	private static final int PLAY_DISPLAY_MODE_FULL_SCREEN = 1;

	private static final int PLAY_DISPLAY_MODE_FILL = 2;

	/**
	 * Start position in ms from EXT_START_TIME, default 0; applied in onPrepared only when
	 * positive.
	 */
	private long mStartTime = 0;

	SurfaceView mSysSufView;
	
	private String mCurrentPath;

	private static final int PLAY_STATE_PAUSE = 0;

	private static final int PLAY_STATE_PLAY = 1;

	private static final int PLAY_STATE_STOP = 2;

	LinearLayout mPlayContollerPanel;

	boolean mShownPlayContollerPanel = true;
	

	/**
	 * Cycles 0, 1, 2, 0 on each full-screen button press (normal, keep-aspect, fill).
	 */
	int displayMode = PLAY_DISPLAY_MODE_NORMAL;
	
	/**
	 * Runs on the UI thread via TimerMethod because it touches views; the Timer thread itself must
	 * not.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			if (!isPlayerSeekBarTracking) {
				long currentTime = mgetCurrentPosition();

				long durationTime = mgetDuration();
				Log.v("timer", "currentTime=" + currentTime);
				Log.v("timer", "totalTime=" + durationTime);
				tvCurrTime.setText(CMPlayer.playtime2Display(currentTime));
				tvDtime.setText(CMPlayer.playtime2Display(durationTime));
				// The bar works in seconds: a duration of 125400 ms gives a max of 125, and a
				// position of 61999 ms gives progress 61.
				playerSeekBar.setMax((int) durationTime / 1000);
				playerSeekBar.setProgress((int) currentTime / 1000);
			}
		}
	};

	// 检查系统是否可播放
	public static boolean checkPlayerSystemMode(String path) {
		// Returns false only when setDataSource or prepare throws; otherwise true whatever the
		// video height, and the probe player is released on every path.
		MediaPlayer mSysMp1 = new MediaPlayer();
		try {
			mSysMp1.setDataSource(path);
			mSysMp1.prepare();
			if (mSysMp1.getVideoHeight() > 0) {
				mSysMp1.release();
				return true;
			}
		} catch (Exception e) {
			mSysMp1.release();
			return false;

		}
		mSysMp1.release();
		return true;
	}

	public native String nativeGetPlayInfo();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		String fileName = this.getIntent().getStringExtra("EXT_FILE_PATH");
		// The same extra is read again into mCurrentPath below; without it there is nothing to
		// play, so the activity ends before any layout or timer is set up.
		if (fileName == null) {
			this.finish();
			return;
		}
		setContentView(R.layout.systemplayer);
		tvCurrTime = (TextView) findViewById(R.id.tvCurrTime);
		tvDtime = (TextView) findViewById(R.id.tvDTime);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvFps = (TextView) findViewById(R.id.tvFps);
		btnInfo = (ImageButton) findViewById(R.id.BtnInfo);
		flMain = (FrameLayout) findViewById(R.id.FLMain);
		llMid = (LinearLayout)findViewById(R.id.llMid);
		llMid.setVisibility(View.GONE);
		tvMidCurrentTime = (TextView)findViewById(R.id.tvMidCurrentTime);
		flMain.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				switchPlayContollerPanel();
			}

		});

		btnInfo.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
			}

		});

		mStartTime = this.getIntent().getLongExtra("EXT_START_TIME", 0);
		mCurrentPath = this.getIntent().getStringExtra("EXT_FILE_PATH");
		mSysSufView = (SurfaceView) findViewById(R.id.SurfaceView01);
		surfaceHolder = mSysSufView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering the callback is what later drives surfaceCreated, where the real player is
		// built.
		surfaceHolder.addCallback(this);
		
		
		mPlayContollerPanel = (LinearLayout) findViewById(R.id.LLControllerPanel);

		btnPlay = (ImageButton) findViewById(R.id.BtnPlay);
		btnPlay.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The button image shows the action the next press will take: play while paused,
				// pause while playing.
				if (mSysMp.isPlaying()) {
					mSysMp.pause();
					btnPlay
							.setBackgroundResource(R.drawable.video_player_control_play_h);
				} else {
					mSysMp.start();
					btnPlay
							.setBackgroundResource(R.drawable.video_player_control_pause_h);
				}
			}

		});

		btnSeek = (ImageButton) findViewById(R.id.BtnSeek);
		btnSeek.setOnClickListener(seekOnClickListener);
		playerSeekBar = (SeekBar) findViewById(R.id.seek);
		playerSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					private int currentprogress = 0;

					// Also fires for the timer's own setProgress calls, not only for drags, since
					// fromUser is not checked.
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						currentprogress = progress;
						String currText = CMPlayer.playtime2Display(progress * 1000);
						tvCurrTime.setText(currText);
						tvMidCurrentTime.setText(currText);

					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						isPlayerSeekBarTracking = true;
						llMid.setVisibility(View.VISIBLE);
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						isPlayerSeekBarTracking = false;
						// Converts the dragged second back to ms for seekTo, e.g. progress 90
						// seeks to 90000.
						playerSeek(currentprogress * 1000);
						currentprogress = 0;
						llMid.setVisibility(View.GONE);
					}

				});

		btnSeekBack = (ImageButton) findViewById(R.id.BtnSeekBack);
		btnSeekBack.setOnClickListener(seekOnClickListener);
		btnFullScreen = (ImageButton) findViewById(R.id.BtnFullScreen);

		btnFullScreen.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Dimensions are known only after onVideoSizeChanged; before that, presses are
				// ignored and the mode does not advance.
				if (videoHeight <= 0 || videoWidth <= 0)
					return;

				float videoRatio = (float) videoWidth
						/ (float) videoHeight;

				
				
				displayMode += 1;
				if (displayMode > PLAY_DISPLAY_MODE_FILL)
					displayMode = PLAY_DISPLAY_MODE_NORMAL;
				int screenHeight = getWindowManager().getDefaultDisplay()
						.getHeight();
				int screenWidth = getWindowManager().getDefaultDisplay()
						.getWidth();

				int dstWidth, dstHeight;

				if (displayMode == PLAY_DISPLAY_MODE_NORMAL) {
					dstWidth = videoWidth;
					dstHeight = videoHeight;
					btnFullScreen
							.setBackgroundResource(R.drawable.video_player_ratio_normal);
				} else if (displayMode == PLAY_DISPLAY_MODE_FULL_SCREEN) {

					// Fits the video inside the screen keeping its ratio: a 640x360 video (ratio
					// about 1.78) on an 800x480 screen would need 853 px width at full height,
					// which exceeds 800, so it becomes 800x450.
					if (screenWidth > (int) (videoRatio * screenHeight)) {
						dstWidth = (int) (videoRatio * screenHeight);
						dstHeight = screenHeight;
					} else {
						dstWidth = screenWidth;
						dstHeight = (int) (screenWidth / videoRatio);
					}
					btnFullScreen
							.setBackgroundResource(R.drawable.video_player_ratio_keepaspect);
				} else {
					dstWidth = screenWidth;
					dstHeight = screenHeight;
					btnFullScreen
							.setBackgroundResource(R.drawable.video_player_ratio_overlookaspect);
				}
				// The helper takes height first; it also shrinks normal mode to fit, e.g. 1280x720
				// on 800x480 becomes 800x450.
				setSurfaceVideoSize(dstHeight, dstWidth);

			}
		});
		// Ticks start immediately and repeat every 1000 ms until onDestroy cancels the timer.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			public void run() {
				TimerMethod();
			}
		}, 0, 1000);

		CMPlayer.addHeader(flMain, this);
		
	}
	
	/**
	 * Returns 0 instead of propagating when the player call throws, so callers such as the timer
	 * tick and setPlayerResult never fail on a player in the wrong state.
	 */
	private int mgetCurrentPosition()
	{
		int result=0;
		try
		{
		result = mSysMp.getCurrentPosition();
	}
		catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Same guard as mgetCurrentPosition: a throwing getDuration yields 0.
	 */
	private int mgetDuration()
	{
		int result=0;
		try
		{
		result = mSysMp.getDuration();
	}
		catch (Exception e) {
		}
		return result;
	}
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	/**
	 * Position in ms, narrowed to int for MediaPlayer.seekTo.
	 */
	public void playerSeek(long seekTime) {
		mSysMp.seekTo((int) seekTime);
	}

	/**
	 * Shared by both step buttons: btnSeek moves forward, any other view moves back, by
	 * CMPlayer.SEEK_INTERVAL_MIN times 1000 ms.
	 */
	View.OnClickListener seekOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int currentPosition =mgetCurrentPosition();
			int totalDuration = mgetDuration();
			Log.v("hx", "CurrentPosition=" + currentPosition);
			Log.v("hx", "Duration=" + totalDuration);
			if (v == btnSeek)
				currentPosition = currentPosition + 1000 * CMPlayer.SEEK_INTERVAL_MIN;
			else
				currentPosition = currentPosition - 1000 * CMPlayer.SEEK_INTERVAL_MIN;

			Log.v("hx", "seek to=" + currentPosition);

			// Clamps to [0, duration]: at 3000 ms with a 10000 ms step, back gives -7000, which
			// becomes 0; if duration reads 0, a forward step also lands on 0.
			if (currentPosition > totalDuration)
				currentPosition = totalDuration;
			if (currentPosition < 0)
				currentPosition = 0;

			playerSeek(currentPosition);

		}
	};

	private static final int PANEL_ANM_TIME = 500;

	public static final int REQ_CODE_PLAYER = 9515;

	Animation.AnimationListener mAnmShowListener = new Animation.AnimationListener(){

		public void onAnimationEnd(Animation animation) {
			
			mPlayContollerPanel.setVisibility(View.VISIBLE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
		
	};

	/**
	 * Hides the panel only after the slide-out finishes, so it stays visible during the animation.
	 */
	Animation.AnimationListener mAnmHideListener = new Animation.AnimationListener(){

		public void onAnimationEnd(Animation animation) {
			
			mPlayContollerPanel.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
		
	};
	/**
	 * Showing is immediate; hiding slides the panel down by its own height over PANEL_ANM_TIME ms,
	 * then mAnmHideListener removes it.
	 */
	void switchPlayContollerPanel() {
		mShownPlayContollerPanel = !mShownPlayContollerPanel;
		if (mShownPlayContollerPanel) {
			
			mPlayContollerPanel.setVisibility(View.VISIBLE);
		} else {
			Animation ai = new TranslateAnimation(
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			ai.setDuration(PANEL_ANM_TIME);
			ai.setAnimationListener(mAnmHideListener);
			 
			mPlayContollerPanel.startAnimation(ai);
		}

	}


	/**
	 * Launches the player for a result under REQ_CODE_PLAYER, with the start position in ms and
	 * the file path as extras.
	 */
	public static void startPlayer(Activity activity, long beginTime,
			String filePath) {

		Intent i = new Intent(activity, SystemPlayer.class);
		i.putExtra("EXT_START_TIME", beginTime);
		i.putExtra("EXT_FILE_PATH", filePath);
		// The caller receives EXT_START_TIME (position in ms) and EXT_TOTAL_TIME under
		// REQ_CODE_PLAYER.
		activity.startActivityForResult(i, REQ_CODE_PLAYER);

	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Records the result before finish so the caller gets the position at the moment of
		// leaving; false is returned for every key, the back key included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setPlayerResult();
			this.finish();
		}
		return false;
	}

	void setPlayerResult() {
		// Reuses the launching intent as the result, overwriting EXT_START_TIME with the current
		// position in ms and adding EXT_TOTAL_TIME.
		Intent i = getIntent();

		long currentTime = mgetCurrentPosition();
		long durationTime = mgetDuration();
		
		i.putExtra("EXT_START_TIME", currentTime);
		i.putExtra("EXT_TOTAL_TIME", durationTime);
		setResult(RESULT_OK, i);
	}

	@Override
	protected void onStop() {
		
		// Leaving the screen for any reason ends the player activity, returning the position so
		// the caller can resume from it.
		setPlayerResult();
		this.finish();
		super.onStop();
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {

		Log.e("tag", String.format("surfaceChanged width = %d,height=%d", width, height));

	}

	public void surfaceCreated(SurfaceHolder surfaceholder) {

		

		// The player needs the surface for display, so a new one is built each time the surface is
		// created, and the one it replaces (at first the one made at construction) is released.
		mSysMp.release();
		mSysMp = new MediaPlayer();
		// Configured before setDataSource and prepare, which runs synchronously here on the UI
		// thread.
		mSysMp.setScreenOnWhilePlaying(true);
		mSysMp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mSysMp.setDisplay(surfaceHolder);
		mSysMp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {

				// Any playback error, like completion below, simply closes the activity.
				SystemPlayer.this.finish();
				return false;
			}
		});

		mSysMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				SystemPlayer.this.finish();

			}
		});
		try {
			mSysMp.setDataSource(mCurrentPath);
			mSysMp.prepare();
			mSysMp.setOnPreparedListener(this);
			mSysMp.setOnVideoSizeChangedListener(this);
		} catch (Exception e) {
			Log.e("hx", "exception", e);
			this.finish();
		}

	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	}


	public void onPrepared(MediaPlayer mediaplayer) {

		// Resumes from the position passed in by the caller before starting.
		if (mStartTime > 0) {
			playerSeek(mStartTime);
		}
		mSysMp.start();
	}

	void setSurfaceVideoSize(int dstHeight, int dstWidth) 
	{
		if (videoWidth < 1 || videoHeight < 1)
			return;
		float videoRatio = (float) videoWidth / (float) videoHeight;
		
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Only sizes larger than the screen are scaled, using the same keep-aspect fit as the
		// full-screen mode; smaller sizes are kept as given.
		if (dstHeight > screenHeight || dstWidth > screenWidth) {
			if (screenWidth > (int) (videoRatio * screenHeight)) {
				dstWidth = (int) (videoRatio * screenHeight);
				dstHeight = screenHeight;
			} else {
				dstWidth = screenWidth;
				dstHeight = (int) (screenWidth / videoRatio);
			}
		}
		
		// Centres the SurfaceView in the FrameLayout at the computed size.
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(dstWidth,
				dstHeight, Gravity.CENTER);
		mSysSufView.setLayoutParams(lp1);
	}

	public void onVideoSizeChanged(MediaPlayer mediaplayer, int w, int h) {
		// Stores the size used by the full-screen button and setSurfaceVideoSize; the surface
		// buffer is fixed to the video size while the view's layout size may be scaled.
		videoHeight = h;
		videoWidth = w;
		surfaceHolder.setFixedSize(videoWidth, videoHeight);
		if (mSysSufView != null) {
			setSurfaceVideoSize(videoHeight, videoWidth);
		}

		Log.v("hx", "surfaceViewW=" + videoWidth);
		Log.v("hx", "surfaceViewH=" + videoHeight);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Playback is paused but not resumed on return; onStop will normally finish the activity
		// anyway.
		if (mSysMp.isPlaying())
			mSysMp.pause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The player is stopped if playing, then released, and the timer cancelled so no further
		// ticks post to a destroyed activity.
		if (mSysMp.isPlaying())
			mSysMp.stop();
		mSysMp.release();

		if (mTimer != null) {
			mTimer.cancel();
		}
		Log.e("tag", "SystemPlayer::onDestroy");
	}

}
