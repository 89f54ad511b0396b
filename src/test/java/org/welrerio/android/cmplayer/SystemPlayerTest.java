package org.welrerio.android.cmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** SystemPlayer on Robolectric's MediaPlayer, with a registered 60 s file. */
@RunWith(RobolectricTestRunner.class)
public class SystemPlayerTest {
	static final String MOVIE = "/sdcard/movie.mp4";

	private ActivityController<SystemPlayer> controller;

	@Before
	public void register() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void close() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Starts the player, and does the host's part: the surface is created. */
	private SystemPlayer start(String path, long startTime) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SystemPlayer.class);
		in.putExtra(CMPlayer.EXT_FILE_PATH, path);
		in.putExtra(CMPlayer.EXT_START_TIME, startTime);
		controller = Robolectric.buildActivity(SystemPlayer.class, in).setup();
		SystemPlayer p = controller.get();
		p.surfaceCreated(p.surfaceHolder);
		shadowOf(Looper.getMainLooper()).idle(); // the player reports prepared
		return p;
	}

	private SystemPlayer start(long startTime) {
		return start(MOVIE, startTime);
	}

	private static String text(SystemPlayer p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void playsFromTheStartTimeAndShowsTheTimes() throws Exception {
		SystemPlayer p = start(5000);
		assertTrue(p.mSysMp.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(1100); // the one-second timer runs in real time
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:07", text(p, R.id.tvCurrTime));
		assertEquals("01:00", text(p, R.id.tvDTime));
		assertEquals(60, ((SeekBar) p.findViewById(R.id.seek)).getMax());
	}

	/** A tap, and the player's answer on the main looper. */
	private static void click(SystemPlayer p, int id) {
		p.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonsPauseResumeAndSeekWithinTheFile() {
		SystemPlayer p = start(10000);
		click(p, R.id.BtnPlay);
		assertFalse(p.mSysMp.isPlaying());
		click(p, R.id.BtnPlay);
		assertTrue(p.mSysMp.isPlaying());

		click(p, R.id.BtnSeekBack);
		assertEquals(0, p.mSysMp.getCurrentPosition());
		SeekBar seek = p.findViewById(R.id.seek);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seek);
		drag.onProgressChanged(seek, 30, true);
		assertEquals("00:30", text(p, R.id.tvMidCurrentTime));
		drag.onStopTrackingTouch(seek);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, p.mSysMp.getCurrentPosition());

		click(p, R.id.BtnSeek); // 30 s + 84 s stops at the 60 s end
		assertEquals(60000, p.mSysMp.getCurrentPosition());
	}

	@Test
	public void screenModeCyclesAndPanelSlides() {
		SystemPlayer p = start(0);
		p.onVideoSizeChanged(p.mSysMp, 64, 48); // reported by the host's decoder
		View surface = p.findViewById(R.id.SurfaceView01);
		assertEquals(64, surface.getLayoutParams().width);
		Display display = p.getWindowManager().getDefaultDisplay();
		int width = display.getWidth(), height = display.getHeight();

		click(p, R.id.BtnFullScreen);
		int fitWidth = Math.min(width, height * 64 / 48);
		assertEquals(fitWidth, surface.getLayoutParams().width);
		assertEquals(fitWidth == width ? width * 48 / 64 : height, surface.getLayoutParams().height);
		click(p, R.id.BtnFullScreen);
		assertEquals(width, surface.getLayoutParams().width);
		assertEquals(height, surface.getLayoutParams().height);
		click(p, R.id.BtnFullScreen);
		assertEquals(48, surface.getLayoutParams().height);

		View panel = p.findViewById(R.id.LLControllerPanel);
		p.findViewById(R.id.FLMain).performClick();
		assertEquals(500, panel.getAnimation().getDuration());
	}

	@Test
	public void backHandsThePositionBackAndCompletionCloses() {
		SystemPlayer p = start(20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(p.isFinishing());
		Intent result = shadowOf(p).getResultIntent();
		assertEquals(23000, result.getLongExtra(CMPlayer.EXT_START_TIME, -1));
		assertEquals(60000, result.getLongExtra(CMPlayer.EXT_TOTAL_TIME, -1));
		controller.pause().stop().destroy();

		p = start(55000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(p.isFinishing());
	}

	@Test
	public void aFileThatCannotBePreparedClosesAndLeavingDoesNotThrow() {
		SystemPlayer p = start("/sdcard/unknown.rmvb", 0);
		assertTrue(p.isFinishing());
		// Like a device, where pause() on a player that never started throws; the getters that
		// onStop calls catch what a device throws, so they run unchecked.
		ShadowMediaPlayer player = shadowOf(p.mSysMp);
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		controller.pause();
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
		controller.stop().destroy();
		controller = null;
	}

	@Test
	public void checkPlayerSystemMode() {
		assertTrue(SystemPlayer.checkPlayerSystemMode(MOVIE));
		assertFalse(SystemPlayer.checkPlayerSystemMode("/sdcard/unknown.rmvb"));
	}
}
