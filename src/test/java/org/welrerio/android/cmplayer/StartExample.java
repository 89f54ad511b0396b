package org.welrerio.android.cmplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start, outside the default test run: Robolectric as the Android host. Copies the files of
 * -Dfolder into external storage, launches the app and prints its rows; with -Dfile, taps that
 * file, plays it for 2 s in the player that the app asked for, prints the player's time labels,
 * presses back and prints the position that the app then passes in again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		for (File f : new File(System.getProperty("folder", ".")).listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(storage, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		FileListActivity list = Robolectric.buildActivity(FileListActivity.class, launcher).setup().get();
		ListAdapter rows = list.getListAdapter();
		int tapped = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("row " + i + ": " + rows.getItem(i));
			if (rows.getItem(i).equals(System.getProperty("file")))
				tapped = i;
		}
		if (tapped < 0)
			return;

		shadowOf(list.getListView()).performItemClick(tapped);
		IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		Class<? extends Activity> playerClass = Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("the app starts " + playerClass.getSimpleName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(playerClass, asked.intent).setup();
		Activity player = controller.get();
		if (player instanceof SystemPlayer)
			((SystemPlayer) player).surfaceCreated(((SystemPlayer) player).surfaceHolder);
		for (int second = 0; second < 2; second++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		System.out.println("time " + ((TextView) player.findViewById(R.id.tvCurrTime)).getText()
				+ " of " + ((TextView) player.findViewById(R.id.tvDTime)).getText());

		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(list).receiveResult(asked.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		controller.pause().stop().destroy();
		shadowOf(list.getListView()).performItemClick(tapped);
		System.out.println("kept position: " + shadowOf(list).getNextStartedActivityForResult().intent
				.getLongExtra(CMPlayer.EXT_START_TIME, 0) + " ms");
	}
}
