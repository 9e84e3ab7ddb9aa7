/*
 * Renders the start screen and the race screen's map page to PNG files, with native graphics and a
 * fixed 360×640 dp xhdpi screen so that views really draw. The launcher is filled in and set to
 * the known race, then saved. The go button only records the intent that would start the race
 * screen, so the test builds the race screen from that intent itself. It waits for boat data and
 * weather before saving the map and closes the race screen even when a step fails.
 */
package org.valvilor.solclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.valvilor.solclient.Screens.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.valvilor.StandInServer;

/**
 * Starts the launcher against the stand-in server, logs in and saves screenshots of the start
 * screen (target/select_race.png) and of the map page (target/race.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenshotTest {

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	private static void save(Activity activity, String path) throws Exception {
		View view = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which must be non-zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// The quality argument has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot " + new File(path).getAbsolutePath());
	}

	@Test
	public void startScreenAndMapPage() throws Exception {
		SelectRaceActivity select = Robolectric.buildActivity(SelectRaceActivity.class).setup().get();
		((EditText) select.findViewById(R.id.user)).setText(USER);
		((EditText) select.findViewById(R.id.passw)).setText(PASSWORD);
		Spinner races = (Spinner) select.findViewById(R.id.raceSpinner);
		// If no entry matches, the spinner keeps its default selection.
		for (int i = 0; i < races.getCount(); i++) {
			if (RACE_NAME.equals(races.getItemAtPosition(i).toString())) {
				races.setSelection(i);
			}
		}
		idle();
		save(select, "target/select_race.png");

		select.findViewById(R.id.goToRaceButton).performClick();
		// The race screen is started for a result, and Robolectric records the intent without
		// launching it.
		IntentForResult started = shadowOf(select).getNextStartedActivityForResult();
		ActivityController<RaceActivity> race = Robolectric.buildActivity(RaceActivity.class, started.intent).setup();
		try {
			View map = page(race.get(), 0).getView();
			waitFor("boat info on the map page", () -> text(map, R.id.speedText).length() > 0);
			// weather starts 2 s after the other updates
			long end = System.currentTimeMillis() + 4000;
			// Runs the looper for a further 4 s so the delayed weather update can arrive and draw.
			while (System.currentTimeMillis() < end) {
				idle();
				Thread.sleep(100);
			}
			save(race.get(), "target/race.png");
		} finally {
			close(race);
		}
	}
}
