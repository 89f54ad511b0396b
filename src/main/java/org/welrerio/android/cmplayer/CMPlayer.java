/*
 * Runs a full-screen video player whose decoding and playback live in a native library, chosen by
 * the platform SDK level. onCreate opens the file path from the launching intent, starts an
 * AudioThread, holds a screen wake lock and wires the buttons and seek bar. It then waits briefly
 * for the native video size, starts playing and seeks to any requested start time. A one-second
 * Timer posts Timer_Tick to the UI thread to refresh the time labels, the seek bar and the frame
 * rate. On back or onStop, the current position and duration go back to the caller through the
 * result intent.
 */
package org.welrerio.android.cmplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class CMPlayer extends Activity {
    private TextView  tvCurrTime;
    private TextView  tvDtime;
    private TextView  tvInfo;
    private TextView  tvFps;
    private FrameLayout flMain;
    private LinearLayout llMid;
    private TextView  tvMidCurrentTime;
    private long mStartTime = 0;
    
    
    // const
    private static final int  PLAY_STATE_PAUSE = 0;
    private static final int  PLAY_STATE_PLAY = 1;
    private static final int  PLAY_STATE_STOP = 2;           
    int playerState = PLAY_STATE_STOP;    
    
    /**
     * The full-screen button cycles these modes 0, 1, 2 and back to 0.
     */
    private static final int  PLAY_DISPLAY_MODE_NORMAL = 0;
    private static final int  PLAY_DISPLAY_MODE_FULL_SCREEN  = 1;
    private static final int  PLAY_DISPLAY_MODE_FILL = 2;
    int displayMode = PLAY_DISPLAY_MODE_NORMAL;
    
    /**
     * EXT_START_TIME carries a position in milliseconds both into the player and back out in the
     * result; EXT_TOTAL_TIME is written only to the result.
     */
    public static final String EXT_START_TIME = "EXT_START_TIME";
    public static final String EXT_TOTAL_TIME = "EXT_TOTAL_TIME";
    public static final String EXT_FILE_PATH = "EXT_FILE_PATH";
    
    /**
     * Seek step in seconds; the seek buttons multiply it by 1000, so each tap moves 84000 ms.
     */
    public static final int SEEK_INTERVAL_MIN = 84;         
    
    /**
     * True while the user drags the seek bar; Timer_Tick skips its updates meanwhile, so the
     * playing position does not overwrite the drag.
     */
    boolean isPlayerSeekBarTracking = false;
    boolean mShownPlayContollerPanel = true;
    LinearLayout mPlayContollerPanel;
    
    /**
     * Duration in milliseconds of the slide-out animation that hides the controller panel.
     */
    private static final int PANEL_ANM_TIME = 500;
    private static final int PANEL_AUTO_HIDE_TIME = 2;
    
    public static int REQ_CODE_PLAYER = 9751;
    public static boolean needExit = false;
    
    /**
     * Picks the native library by SDK level: above 7 gives cmplayer, and 7 or below gives
     * cmplayer_7, including 0 when the version string does not parse.
     */
    public String getNativeLibName() {
    	int sdkVersion = getSDKVersionNumber(); 
    	String nativeLibName = "cmplayer";
    	if (sdkVersion > 7) {
    		nativeLibName = "cmplayer";
    	} else {
    		nativeLibName = "cmplayer_7";
    	}
    	return nativeLibName;
    }
    
    /**
     * Launches the player for a result with beginTime in milliseconds; the result intent later
     * carries the position reached and the duration under the same extra keys.
     */
    public static void startPlayer(Activity context, long beginTime, String filePath)
    {
    	Intent in  = new Intent(context, CMPlayer.class);
    	in.putExtra(CMPlayer.EXT_START_TIME, beginTime);
    	in.putExtra(CMPlayer.EXT_FILE_PATH, filePath);
    	context.startActivityForResult(in, CMPlayer.REQ_CODE_PLAYER);
    }
    
    /**
     * The flag flips first. Showing is immediate; hiding slides the panel down by its own height
     * over PANEL_ANM_TIME, and mAnmHideListener sets it GONE only when the animation ends, because
     * an animation alone does not change visibility.
     */
    void switchPlayContollerPanel()
    {                        
        mShownPlayContollerPanel = !mShownPlayContollerPanel;        
        if(mShownPlayContollerPanel)
        {
        	mPlayContollerPanel.setVisibility(View.VISIBLE);        	        
        }
        else
        {
        	TranslateAnimation anm = new TranslateAnimation  
        	(  
        			Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,   
        			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1  
        	); 
        	anm.setDuration(PANEL_ANM_TIME);        	
        	anm.setAnimationListener(mAnmHideListener);        	
        	mPlayContollerPanel.startAnimation(anm);        	
        }        
    }
    
    /**
     * Any state other than PLAY, including STOP, starts native playback; the button then shows the
     * icon for the next action, pause while playing and play while paused.
     */
    void switchPlayState()
    {
    	if(playerState != PLAY_STATE_PLAY)
        {        	
        	nativePlay();        	
        	btnPlay.setBackgroundResource(R.drawable.video_player_control_pause_h);
        	playerState = PLAY_STATE_PLAY;
        	
        }
        else
        {        	
        	nativePause();
        	btnPlay.setBackgroundResource(R.drawable.video_player_control_play_h);
        	playerState = PLAY_STATE_PAUSE;
        }
    }
    
    
    /**
     * Reads the SDK level from the string field Build.VERSION.SDK; a non-numeric value leaves the
     * result at 0 instead of throwing.
     */
    public static int getSDKVersionNumber() {
        String sSDKVersion = Build.VERSION.SDK;
        int nSDKVersion = 0;
        try {
            nSDKVersion = Integer.valueOf(sSDKVersion);
        } catch (NumberFormatException e) {}
        return nSDKVersion;
    }
    
    /**
     * Adds a 32 by 32 image at the top of the given frame, with the drawable stored in
     * FileListActivity.rpng as its background.
     */
    public static void addHeader(ViewGroup mainView, Activity context)
    {
    	ImageView ivLog = new ImageView(context);                
        ivLog.setBackgroundDrawable(FileListActivity.rpng);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(32, 32, Gravity.TOP);
        
        mainView.addView(ivLog, lp);
        
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The library has to be loaded before any native method here is called, starting with
        // nativeOpen below.
        System.loadLibrary(getNativeLibName());
        
        Intent in = getIntent();
        
        String fileName = in.getStringExtra(EXT_FILE_PATH);
        // Without a file path there is nothing to play, so the activity finishes before it
        // inflates its layout.
        if(fileName == null){
        	finish();
        	return;
        }
        setContentView(R.layout.cmplayer);
        tvCurrTime =  (TextView) findViewById(R.id.tvCurrTime);
        tvDtime =  (TextView) findViewById(R.id.tvDTime);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvFps = (TextView) findViewById(R.id.tvFps);
        
        btnInfo =  (ImageButton ) findViewById(R.id.BtnInfo);
        
        flMain = (FrameLayout ) findViewById(R.id.FLMain);
        
        llMid = (LinearLayout ) findViewById(R.id.llMid);
        llMid.setVisibility(View.GONE);
        
        tvMidCurrentTime = (TextView ) findViewById(R.id.tvMidCurrentTime);
        
        OnClickListener flMainListener = new OnClickListener()
        { 
            public void onClick(View   v) 
            {       
                switchPlayContollerPanel();                                
            }
        }; 
        
        flMain.setOnClickListener(flMainListener);
        
        addHeader(flMain, this);
        
        OnClickListener onClickShowInfo = new OnClickListener()
        { 
            public void onClick(View   v) 
            {       
                // Non-empty info text means the info is shown, so a tap clears it and hides the
                // FPS line. Otherwise the FPS line is shown and the native info string is fetched;
                // a null string leaves the text empty, so the next tap tries again.
                if(tvInfo.getText().length() > 0)
                {
                	tvInfo.setText("");
                	tvFps.setVisibility(View.GONE);
                }
                else
                {
                	tvFps.setVisibility(View.VISIBLE);
                	String info = nativeGetPlayInfo();
                	if(info != null)
                	{
                		tvInfo.setText(info);                		
                	}
                }                
            }
        }; 
        
        btnInfo.setOnClickListener(onClickShowInfo);
        
        mSurfaceView =  (NativeSurfaceView) findViewById(R.id.swPlay);
        mPlayContollerPanel  =  (LinearLayout) findViewById(R.id.LLControllerPanel);
        
        
        // A negative result means the native side could not open the file; the audio thread, wake
        // lock, controls and timer are set up only after a successful open.
        int ret = nativeOpen(fileName, getSDKVersionNumber());
        
        if(ret < 0)
        {
        	Toast.makeText(this, String.format("can't open %s to play", fileName), Toast.LENGTH_SHORT).show();
			Log.d("player", "onCreate return ");
        	finish();
        	return;
        }
        // The thread starts itself and polls native code until the decoder reports audio
        // parameters.
        mAudioThread = new AudioThread(this);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A bright-screen wake lock keeps the display on during playback; onDestroy releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MainPlayer");
        wakeLock.acquire();
        
        btnPlay =  (ImageButton) findViewById(R.id.BtnPlay);
        OnClickListener listener = new OnClickListener()
        { 
            public void onClick(View   v) 
            {                    	
            		switchPlayState();            		
            }
        }; 
        btnPlay.setOnClickListener(listener);
        
        btnSeek =  (ImageButton) findViewById(R.id.BtnSeek);
        // Both seek buttons share one listener, which tells forward from back by comparing the
        // clicked view with btnSeek.
        btnSeek.setOnClickListener(seekOnClickListener);   
        
        playerSeekBar   =  (SeekBar) findViewById(R.id.seek);       
        

        // Progress is in whole seconds, matching the max and progress values that Timer_Tick
        // derives from millisecond times.
        playerSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener () 
        {                    	
            private int currentprogress = 0;
            
            // This runs for user drags and for Timer_Tick's setProgress alike, so both time labels
            // follow either source; progress 90 shows 01:30.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {        
                currentprogress = progress; 
                
                String currText = playtime2Display(progress * 1000);
                tvCurrTime.setText(currText);
                tvMidCurrentTime.setText(currText);
            }

            public void onStartTrackingTouch(SeekBar seekBar) 
            {
            	isPlayerSeekBarTracking = true;
            	llMid.setVisibility(View.VISIBLE);
            }

            // The seek happens only on release, with the last progress converted back to
            // milliseconds, so 90 seeks to 90000 ms.
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
            	isPlayerSeekBarTracking = false; 
                playerSeek(currentprogress * 1000);
                currentprogress = 0;
                llMid.setVisibility(View.GONE);
            }    		
            
        });
        
        
        btnSeekBack =  (ImageButton) findViewById(R.id.BtnSeekBack);
        btnSeekBack.setOnClickListener(seekOnClickListener);
           
        
        
        btnFullScreen =  (ImageButton) findViewById(R.id.BtnFullScreen);
        btnFullScreen.setOnClickListener
        (
            		new OnClickListener()
                    {
                        public void onClick(View v) 
                        {                        	
                        	// Nothing happens until the polling loop in onCreate has found the
                        	// video size, so the ratio is never computed from a zero height.
                        	if(videoHeight > 0 && videoWidth >0)
                        	{
                        		float videoRatio = (float)videoWidth /(float) videoHeight;
                        		displayMode ++;
                        		if(displayMode > PLAY_DISPLAY_MODE_FILL)
                        			displayMode = PLAY_DISPLAY_MODE_NORMAL;
                        		int displayWidth, displayHeight;
                        		displayHeight = getWindowManager().getDefaultDisplay().getHeight();
                        		displayWidth = getWindowManager().getDefaultDisplay().getWidth();
                        		int dstWidth = displayWidth, dstHeight = displayHeight;
                        		if(displayMode == PLAY_DISPLAY_MODE_NORMAL)
                        		{
                        			dstWidth = videoWidth;
                            		dstHeight = videoHeight;
                        			btnFullScreen.setBackgroundResource   (R.drawable.video_player_ratio_normal);
                        		}
                        		else if(displayMode == PLAY_DISPLAY_MODE_FULL_SCREEN)
                        		{
                        			// Keep-aspect mode fits the video inside the display. For an
                        			// 800 by 480 display and 640 by 360 video, the ratio is about
                        			// 1.78, and 480 times that is 853, which is not below 800. So
                        			// the height becomes 800 / 1.78, giving 800 by 450.
                        			if(displayWidth > (int)((float)displayHeight * videoRatio))
                        			{
                        				dstWidth = (int)((float)displayHeight * videoRatio);
                        			}
                        			else
                        			{
                        				dstHeight = (int)((float)displayWidth / videoRatio);
                        			}
                        			btnFullScreen.setBackgroundResource   (R.drawable.video_player_ratio_keepaspect);
                        		}
                        		else
                        		{
                        			// Fill mode keeps dstWidth and dstHeight at the full display
                        			// size and ignores the aspect ratio.
                        			btnFullScreen.setBackgroundResource   (R.drawable.video_player_ratio_overlookaspect);
                        		}
                        		
                        		// Only the view's layout size changes here; the surface buffer
                        		// keeps the fixed video size set in onCreate.
                        		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dstWidth, dstHeight, Gravity.CENTER);    
                        		mSurfaceView.setLayoutParams(lp);                            		
                        		
                        		
                        	}                        	
                        }	                                               
                    }
            	);     
        
        // The timer thread fires at once and then every 1000 ms; TimerMethod moves each tick onto
        // the UI thread.
        mTimer=new Timer();   
        TimerTask mTimerTask=  new TimerTask() 
        {   
            @Override
            public void run() 
            {   
                    TimerMethod();   
            }   
        };   
        // Timer
        mTimer.schedule(mTimerTask, 0,1000);
        
        // wait until the native side reports the video size
        int checkCount = 80;
        // Polls at most 80 times at 50 ms, about 4 seconds, on the UI thread. If no size appears,
        // the fields keep the last values read, and the full-screen button acts only when both are
        // positive.
        while(checkCount-- > 0)
        {
        	try {   
	            Thread.sleep(50);   
	    	} catch (InterruptedException e) {   
	            e.printStackTrace();   
	    	}   
            videoHeight = NativeSurfaceView.getVideoHeight();
            videoWidth = NativeSurfaceView.getVideoWidth();
            if(videoHeight > 0 && videoWidth >0)
        	{
	            	// The surface buffer is fixed at the video size, and the layout centres the
	            	// view at that same size.
	            	mSurfaceView.holder.setFixedSize(videoWidth, videoHeight);	                	
	            	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth, videoHeight, Gravity.CENTER);
	                mSurfaceView.setLayoutParams(lp);
	                break;
        	}
        }
        
        // playerState is still STOP here, so this call starts playback.
        switchPlayState();
        
        
        // The seek comes after playback starts because playerSeek ignores calls while the state is
        // STOP.
        mStartTime = in.getLongExtra(EXT_START_TIME, 0);
        if(mStartTime > 0)
        {
        	try {   
                Thread.sleep(100);   
            } catch (InterruptedException e) {   
                e.printStackTrace();   
            }             
            playerSeek(mStartTime);
        }
		Log.d("player", "onCreate end");
        
    } 
    
    /**
     * Runs on the UI thread once per timer tick and does nothing while the seek bar is being
     * dragged.
     */
    private Runnable Timer_Tick = new Runnable()
    {
    	public void  run()
    	{     
    		if(isPlayerSeekBarTracking == false)
    		{
    			int fps = nativeGetFPS();
    			Log.d("player", "fps="+fps);
    			int vdaTime = nativeGetVideoDecAvgTime();
    			long currTime = nativeGetCurrTime();
    			long durTime = nativeGetDurationTime();
    			if(currTime >= durTime && playerState == PLAY_STATE_PLAY)
    			{
    				switchPlayState();
    			}
    			String fpsString = "";
    			if(fps >= 0)
    			{
    				  
    				// The native FPS value is in hundredths: 2997 splits into 29 and 97 and is
    				// shown as FPS:29.97 with the average decode time. A negative value blanks the
    				// label.
    				int ffps = fps/100;
    				int lfps = fps%100;
    				fpsString = String.format("FPS:%d.%02d[vda:%d]",ffps,lfps,vdaTime);
    			}
    			tvFps.setText(fpsString);
    			
                tvCurrTime.setText(playtime2Display(currTime));
                tvDtime.setText(playtime2Display(durTime));
                // The seek bar works in seconds; the cast to int applies before the division by
                // 1000.
                playerSeekBar.setMax((int)durTime/1000);                    
                playerSeekBar.setProgress((int)currTime/1000);
    		}
    	} 
    };
    
    Timer mTimer;
    ImageButton  btnPlay;
    ImageButton  btnInfo;    
    ImageButton btnClose;
    ImageButton btnSeek;
    ImageButton btnSeekBack;
    ImageButton btnFullScreen;
    SeekBar playerSeekBar;
    NativeSurfaceView  mSurfaceView;
    /**
     * Video size in pixels, set only by the polling loop in onCreate and zero until the native
     * side reports it.
     */
    private int videoWidth, videoHeight;    
    
    private PowerManager.WakeLock wakeLock;    
    private AudioThread mAudioThread;
    
    Animation.AnimationListener mAnmShowListener = new Animation.AnimationListener() 
    {
		
		public void onAnimationStart(Animation animation) {
		}
		
		public void onAnimationRepeat(Animation animation) {
		}
		public void onAnimationEnd(Animation animation)
   		{           			
   			mPlayContollerPanel.setVisibility(View.VISIBLE);    			    			
   		} 
		
	};
	
	/**
	 * Completes the hide started in switchPlayContollerPanel by taking the panel out of the layout
	 * once the slide-out ends.
	 */
	Animation.AnimationListener mAnmHideListener = new Animation.AnimationListener() 
    {
		
		public void onAnimationStart(Animation animation) {
		}
		
		public void onAnimationRepeat(Animation animation) {
		}
		public void onAnimationEnd(Animation animation)
   		{           			
   			mPlayContollerPanel.setVisibility(View.GONE);    			    			
   		} 
		
	};
    
    private void TimerMethod()   
    {        
            //This method is called directly by the Timer thread,
            //so the UI update is posted to the UI thread.
    		this.runOnUiThread(Timer_Tick);  
    }   
    
    
    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up. 3725000 ms is 3725 s, giving
     * 01:02:05; anything under 1000 ms gives 00:00.
     */
    static public String playtime2Display(long playtime)
    {
    	if(playtime == 0)
    		return "00:00";
    	
    	int time = (int)(playtime/1000);
    	int hour, minute, second;
    	second = time%60;
    	time /= 60;
    	minute = time%60;
    	time /=60;
    	hour = time;
    	String disp = "";
    	if(hour == 0)
    		disp = String.format("%02d:%02d",minute,second);
    	else
    		disp = String.format("%02d:%02d:%02d", hour, minute, second);
    	return disp;
    }
    
    /**
     * Jumps 84 s forward or back from the native position and clamps the result to 0..duration.
     * From 100000 ms, forward gives 184000 and back gives 16000; back from 50000 clamps to 0.
     * Ignored while the state is STOP.
     */
    OnClickListener seekOnClickListener = new OnClickListener(){
    	public void onClick(View   v) 
        {   
    		if(playerState == PLAY_STATE_STOP)
    		{
    			return;
    		}
    		long currTime = nativeGetCurrTime();
    		long durTime = nativeGetDurationTime();
    		long seekTime = SEEK_INTERVAL_MIN*1000;
    		if(v == btnSeek)
    			currTime += seekTime;
    		else
    			currTime -= seekTime;
    		
    		if(currTime > durTime)
    			currTime = durTime;
    		if(currTime < 0)
    			currTime = 0;
    		playerSeek(currTime);
    	}
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back saves the position into the result and finishes; every key, back included, returns
    	// false.
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
    	{
    		setPlayerResult();
    		finish();
    		return false;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Reuses the launching intent and overwrites EXT_START_TIME with the current position in
     * milliseconds, so the caller can pass it straight back to startPlayer to resume.
     */
    void setPlayerResult()
    {
    	Intent in  = getIntent();
		in.putExtra(EXT_START_TIME, nativeGetCurrTime());
		in.putExtra(EXT_TOTAL_TIME, nativeGetDurationTime());
		setResult(Activity.RESULT_OK, in);
    }
    
    
    /**
     * Leaving the foreground ends the player: the result is recorded again with the latest
     * position, and the activity finishes.
     */
    @Override
    protected void onStop() {
    	Log.d("player", "onStop");
    	setPlayerResult();
    	finish();
    	super.onStop();
    }
    
    /**
     * If the player was playing, playback pauses when the activity pauses.
     */
    @Override
    public void onPause()
	{		
		super.onPause();
		if(playerState == PLAY_STATE_PLAY)
			switchPlayState();
	}    
    
    
    
    /**
     * Releases the wake lock and interrupts the audio thread, so its loop stops and releases its
     * own track. Then it closes the native player, cancels the timer and releases any track made
     * by newAudioTrack.
     */
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	if ( wakeLock != null) 
    		wakeLock.release();
    	Log.d("player", "onDestroy");
    	
    	if(mAudioThread != null)
    		mAudioThread.interrupt();
    	nativeClose();	    	
    	if(mTimer!=null)
    		mTimer.cancel();
    	if(mAudio != null)
    	{
			mAudio.stop();
			mAudio.release();
			mAudio = null;
    	}
    	if(mTimer!=null)
    		mTimer.cancel();
    }
    
    
    
    /**
     * time is in milliseconds; requests are dropped while the state is STOP.
     */
    public void playerSeek(long time)
    {    	
    	if(playerState != PLAY_STATE_STOP)
    	{
    		nativeSeek(time);
    	}
    	
    }
    
    
    /**
     * This track belongs to the activity and is separate from the one AudioThread creates;
     * newAudioTrack replaces it and onDestroy releases it.
     */
    private AudioTrack mAudio = null; 
    
    /**
     * Stops and releases any previous track before making a new one. The bufferSize argument is
     * replaced by the platform minimum for 16-bit PCM, the only encoding used here. One channel
     * gives mono and any other count stereo, and the track is started before it is returned.
     */
    public AudioTrack newAudioTrack(int sampleRate, int nbChannels, int bufferSize)
    {    	
    	if(mAudio != null)
    	{
			mAudio.stop();
			mAudio.release();
			mAudio = null;
    	}
    	int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		if(nbChannels == 1)
		{
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}
		else
		{
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}
		bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		Log.v("player", String.format("new AudioTrack rate =%d,channels =%d,bufsize =%d",sampleRate,channelConfig, bufferSize));
		mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 
				sampleRate, 
				channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, 
                bufferSize, 
                AudioTrack.MODE_STREAM);
		
		mAudio.play();
		
		return mAudio;
    }
    
    /**
     * Native entry points from the library loaded in onCreate; their times are in milliseconds, as
     * playtime2Display expects.
     */
    private native void nativeSeek(long seekTime);
    public native int nativeOpen(String fname, int sdkVersion);
    public native void nativePlay();
    public native void nativePause();
    public native void nativeClose();
    private native long nativeGetCurrTime();
    private native long nativeGetDurationTime();
    public native int nativeGetFPS();
    public native int nativeGetVideoDecAvgTime(); 
    public native String nativeGetPlayInfo();
    
    private native void nativeInitAudioBuffer(byte[] buf);        
    
}
