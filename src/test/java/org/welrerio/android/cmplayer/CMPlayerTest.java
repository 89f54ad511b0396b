package org.welrerio.android.cmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** CMPlayer on the native library's stand-in, with a 3 s clip of 64x48 video and 8 kHz mono sound. */
@RunWith(RobolectricTestRunner.class)
public class CMPlayerTest {
	static final String CLIP = new File("src/test/data/clip.mp4").getAbsolutePath();

	private ActivityController<CMPlayer> controller;

	private CMPlayer start(String path, long startTime) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CMPlayer.class);
		if (path != null)
			in.putExtra(CMPlayer.EXT_FILE_PATH, path);
		in.putExtra(CMPlayer.EXT_START_TIME, startTime);
		controller = Robolectric.buildActivity(CMPlayer.class, in).setup();
		return controller.get();
	}

	/** Lets the player's one-second timer tick in real time, then runs its posted updates. */
	private static void tick(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(CMPlayer p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@After
	public void close() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Drags the seek bar to a second, as a finger would. */
	private static void drag(CMPlayer p, int second) {
		SeekBar seek = p.findViewById(R.id.seek);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seek);
		listener.onProgressChanged(seek, second, true);
		assertEquals(View.VISIBLE, p.findViewById(R.id.llMid).getVisibility());
		assertEquals(CMPlayer.playtime2Display(second * 1000), text(p, R.id.tvMidCurrentTime));
		listener.onStopTrackingTouch(seek);
		assertEquals(View.GONE, p.findViewById(R.id.llMid).getVisibility());
	}

	@Test
	public void playsPausesAndStopsAtTheEnd() throws Exception {
		CMPlayer p = start(CLIP, 0);
		p.findViewById(R.id.BtnPlay).performClick();
		p.findViewById(R.id.BtnSeekBack).performClick(); // back to 0, and the clock stands
		tick(1200);
		assertEquals("00:03", text(p, R.id.tvDTime));
		assertEquals("00:00", text(p, R.id.tvCurrTime));

		p.findViewById(R.id.BtnPlay).performClick();
		tick(1100);
		assertEquals("00:01", text(p, R.id.tvCurrTime));
		SeekBar seek = p.findViewById(R.id.seek);
		assertEquals(3, seek.getMax());
		assertEquals(1, seek.getProgress());

		p.findViewById(R.id.BtnSeek).performClick();
		tick(1100);
		assertEquals("00:03", text(p, R.id.tvCurrTime));
		assertEquals(0, p.playerState);
		assertEquals(R.drawable.video_player_control_play_h,
				shadowOf(p.findViewById(R.id.BtnPlay).getBackground()).getCreatedFromResId());
	}

	@Test
	public void startsAtTheStartTimeAndSeeks() throws Exception {
		CMPlayer p = start(CLIP, 2000);
		p.findViewById(R.id.BtnPlay).performClick();
		tick(1100);
		assertTrue(((SeekBar) p.findViewById(R.id.seek)).getProgress() >= 2);

		p.findViewById(R.id.BtnSeekBack).performClick();
		tick(1100);
		assertEquals("00:00", text(p, R.id.tvCurrTime));
		drag(p, 1);
		tick(1100);
		assertEquals("00:01", text(p, R.id.tvCurrTime));
	}

	@Test
	public void infoButtonShowsAndHidesThePlayInfo() throws Exception {
		CMPlayer p = start(CLIP, 0);
		p.findViewById(R.id.BtnInfo).performClick();
		String info = text(p, R.id.tvInfo);
		assertTrue(info, info.contains("mpeg4 64x48") && info.contains("aac 8000 Hz"));
		assertEquals(View.VISIBLE, p.findViewById(R.id.tvFps).getVisibility());
		tick(1100);
		assertTrue(text(p, R.id.tvFps), text(p, R.id.tvFps).matches("FPS:\\d+\\.\\d+\\[vda:\\d+\\]"));

		p.findViewById(R.id.BtnInfo).performClick();
		assertEquals("", text(p, R.id.tvInfo));
		assertEquals(View.GONE, p.findViewById(R.id.tvFps).getVisibility());
	}

	@Test
	public void fullScreenButtonCyclesTheSurfaceSize() {
		CMPlayer p = start(CLIP, 0);
		View button = p.findViewById(R.id.BtnFullScreen);
		View surface = p.findViewById(R.id.swPlay);
		Display display = p.getWindowManager().getDefaultDisplay();
		int width = display.getWidth(), height = display.getHeight();
		assertEquals(64, surface.getLayoutParams().width);

		button.performClick();
		int fitWidth = Math.min(width, height * 64 / 48);
		assertEquals(fitWidth, surface.getLayoutParams().width);
		assertEquals(fitWidth == width ? width * 48 / 64 : height, surface.getLayoutParams().height);
		assertEquals(R.drawable.video_player_ratio_keepaspect, shadowOf(button.getBackground()).getCreatedFromResId());

		button.performClick();
		assertEquals(width, surface.getLayoutParams().width);
		assertEquals(height, surface.getLayoutParams().height);
		assertEquals(R.drawable.video_player_ratio_overlookaspect, shadowOf(button.getBackground()).getCreatedFromResId());

		button.performClick();
		assertEquals(64, surface.getLayoutParams().width);
		assertEquals(48, surface.getLayoutParams().height);
		assertEquals(R.drawable.video_player_ratio_normal, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void tapOnThePictureSlidesThePanelAwayAndBack() {
		CMPlayer p = start(CLIP, 0);
		View panel = p.findViewById(R.id.LLControllerPanel);
		p.findViewById(R.id.FLMain).performClick();
		Animation slide = panel.getAnimation();
		assertEquals(500, slide.getDuration());
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The host's frames: the first starts the slide, one past its duration ends it.
		slide.getTransformation(0, new Transformation());
		slide.getTransformation(600, new Transformation());
		assertEquals(View.GONE, panel.getVisibility());

		p.findViewById(R.id.FLMain).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void leavingPausesHandsThePositionBackAndReleases() throws Exception {
		CMPlayer p = start(CLIP, 0);
		controller.pause();
		assertEquals(0, p.playerState);
		drag(p, 2);
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(p.isFinishing());
		Intent result = shadowOf(p).getResultIntent();
		assertEquals(CLIP, result.getStringExtra(CMPlayer.EXT_FILE_PATH));
		assertEquals(2000, result.getLongExtra(CMPlayer.EXT_START_TIME, -1));
		assertEquals(3000, result.getLongExtra(CMPlayer.EXT_TOTAL_TIME, -1), 100);
		controller.stop().destroy();
		controller = null;
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aFileThatCannotBeOpenedToastsAndCloses() throws Exception {
		File bad = File.createTempFile("broken", ".mp4");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not a video".getBytes());
		}
		CMPlayer p = start(bad.getPath(), 0);
		assertEquals("can't open " + bad.getPath() + " to play", ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());

		assertTrue(start(null, 0).isFinishing());

		// With nothing open there is no sound to set up; the audio thread still ends on interrupt.
		AudioThread audio = new AudioThread(p);
		Thread.sleep(300);
		audio.interrupt();
		audio.join(1000);
		assertFalse(audio.isAlive());
	}

	@Test
	public void audioThreadWritesTheClipsSoundAndEndsWithThePlayer() throws Exception {
		AtomicInteger bytes = new AtomicInteger();
		AtomicInteger loud = new AtomicInteger();
		AtomicReference<AudioTrack> track = new AtomicReference<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, format) -> {
			track.set(t);
			bytes.addAndGet(data.length);
			for (int i = 1; i < data.length; i += 2)
				if (Math.abs(data[i]) > 8)
					loud.incrementAndGet();
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			long begin = System.nanoTime();
			start(CLIP, 0);
			Thread.sleep(1500);
			// 8000 samples of 16-bit mono a second, none ahead of the clock but for the last
			// packet of 1024 samples.
			long ms = (System.nanoTime() - begin) / 1000000;
			assertTrue(bytes + " in " + ms, bytes.get() >= 8000 && bytes.get() <= ms * 16 + 2048);
			assertTrue(loud.get() > 1000);
			assertEquals(8000, track.get().getSampleRate());
			assertEquals(1, track.get().getChannelCount());

			controller.pause().stop().destroy();
			controller = null;
			for (int i = 0; i < 50 && track.get().getState() != AudioTrack.STATE_UNINITIALIZED; i++)
				Thread.sleep(20);
			assertEquals(AudioTrack.STATE_UNINITIALIZED, track.get().getState());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void newAudioTrackReplacesTheLastTrack() {
		CMPlayer p = start(CLIP, 0);
		AudioTrack stereo = p.newAudioTrack(44100, 2, 0);
		assertEquals(44100, stereo.getSampleRate());
		assertEquals(2, stereo.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, stereo.getAudioFormat());
		AudioTrack mono = p.newAudioTrack(8000, 1, 0);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, stereo.getState());
		assertEquals(1, mono.getChannelCount());
	}

	@Test
	public void playtime2Display() {
		assertEquals("00:00", CMPlayer.playtime2Display(0));
		assertEquals("01:05", CMPlayer.playtime2Display(65000));
		assertEquals("01:02:05", CMPlayer.playtime2Display(3725000));
	}
}
