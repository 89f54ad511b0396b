package org.welrerio.android.cmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app from its launcher: storage holds movies/clip.mp4 and system.3gp, which the system player takes. */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
	private File system;
	private ActivityController<FileListActivity> controller;

	@Before
	public void placeFiles() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		File movies = new File(storage, "movies");
		movies.mkdirs();
		Files.copy(new File(CMPlayerTest.CLIP).toPath(), new File(movies, "clip.mp4").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		system = new File(storage, "system.3gp");
		system.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(system.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private FileListActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(FileListActivity.class, launcher).setup();
		return controller.get();
	}

	private static List<String> rows(FileListActivity list) {
		ListAdapter adapter = list.getListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i).toString());
		return rows;
	}

	private static IntentForResult tap(FileListActivity list, int row) {
		shadowOf(list.getListView()).performItemClick(row);
		return shadowOf(list).getNextStartedActivityForResult();
	}

	@Test
	public void listsStorageAndOpensAFolder() {
		FileListActivity list = launch();
		assertEquals(Arrays.asList("movies/", "system.3gp"), rows(list));
		assertNotNull(FileListActivity.rpng);
		tap(list, 0);
		assertEquals(Arrays.asList("clip.mp4"), rows(list));
	}

	@Test
	public void aTappedFilePlaysInThePlayerThatTakesItAndResumes() {
		FileListActivity list = launch();
		IntentForResult started = tap(list, 1);
		assertEquals(SystemPlayer.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(system.getAbsolutePath(), started.intent.getStringExtra(CMPlayer.EXT_FILE_PATH));
		assertEquals(0, started.intent.getLongExtra(CMPlayer.EXT_START_TIME, -1));

		// The host starts the player that the app asked for; it plays 4 s, then back.
		ActivityController<SystemPlayer> player = Robolectric.buildActivity(SystemPlayer.class, started.intent).setup();
		player.get().surfaceCreated(player.get().surfaceHolder);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		player.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(player.get()).getResultIntent());
		player.pause().stop().destroy();

		assertEquals(4000, tap(list, 1).intent.getLongExtra(CMPlayer.EXT_START_TIME, -1));

		tap(list, 0);
		started = tap(list, 0);
		assertEquals(CMPlayer.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(CMPlayer.REQ_CODE_PLAYER, started.requestCode);
		assertTrue(started.intent.getStringExtra(CMPlayer.EXT_FILE_PATH).endsWith("movies/clip.mp4"));
	}

	@Test
	public void aboutMenuItemShowsAboutView() {
		FileListActivity list = launch();
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		MenuItem about = menu.getItem(0);
		assertEquals("About", about.getTitle().toString());
		list.onOptionsItemSelected(about);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof AboutView);
	}
}
