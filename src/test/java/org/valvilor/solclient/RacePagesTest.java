/*
 * Robolectric tests of the race screen's pages, each run on a fresh, logged-in race screen built
 * before the test and closed after it. A test turns the ViewPager to a page by index (1
 * leaderboard, 2 chat, 3 delayed commands, 4 sollog, 5 settings) and then checks list rows and
 * stored settings. Adapters are filled by background threads, so checks on them first poll the
 * main looper through waitFor. The delayed-command and sollog tests swap the page's SolManager for
 * a dynamic proxy: one records every method name in calls, the other blocks a sollog fetch until
 * the screen is gone.
 */
package org.valvilor.solclient;

import static org.junit.Assert.*;
import static org.valvilor.solclient.Screens.*;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.valvilor.StandInServer;
import org.valvilor.dto.BoatLogData;
import org.valvilor.dto.ChatMessage;
import org.valvilor.dto.Command;
import org.valvilor.dto.CompetitorBoat;
import org.valvilor.mgr.SolManager;
import org.valvilor.solclient.dialog.EditCommandDialog;
import org.valvilor.solclient.fragment.DelayedCommandFragment;
import org.valvilor.solclient.fragment.SollogFragment;
import org.valvilor.solclient.properties.SettingsUtils;

/** The leaderboard, chat, delayed commands, sollog and settings pages. */
@RunWith(RobolectricTestRunner.class)
public class RacePagesTest {
	/**
	 * Replaced in the settings test and set to null in the sollog test; close skips a null
	 * controller.
	 */
	private ActivityController<RaceActivity> race;
	private RaceActivity activity;

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	@Before
	public void login() {
		race = race();
		activity = race.get();
	}

	@After
	public void end() {
		// race may be null here when a test has already closed the screen itself.
		close(race);
	}

	@Test
	public void leaderboardListsBoatsByRank() {
		ListView list = (ListView) page(activity, 1).getView().findViewById(R.id.leadListView);
		// At least two rows, so the order check below compares at least one pair.
		waitFor("leaderboard rows", () -> list.getAdapter().getCount() >= 2);
		Adapter boats = list.getAdapter();
		for (int i = 0; i < boats.getCount(); i++) {
			CompetitorBoat boat = (CompetitorBoat) boats.getItem(i);
			if (i > 0) {
				// Ranks must not decrease, so equal ranks are allowed.
				assertTrue("ranking order at " + i, ((CompetitorBoat) boats.getItem(i - 1)).getRanking() <= boat.getRanking());
			}
			// A null convertView makes the adapter inflate a new row bound to item i.
			View row = boats.getView(i, null, list);
			assertEquals(String.valueOf(boat.getRanking()), text(row, R.id.leader_row_position));
			assertEquals(boat.getName(), text(row, R.id.leader_row_name));
		}
	}

	@Test
	public void chatSendsAMessageAndShowsIt() {
		View chat = page(activity, 2).getView();
		// The nanoTime suffix keeps the text unique, so a message left by an earlier run against
		// the same server cannot match.
		String message = "hello from the test " + System.nanoTime();
		((EditText) chat.findViewById(R.id.chatMessageText)).setText(message);
		chat.findViewById(R.id.chatSendBtn).performClick();
		// The field is emptied at once on click, before the sent message comes back.
		assertEquals("", text(chat, R.id.chatMessageText));
		ListView list = (ListView) chat.findViewById(R.id.messagesListView);
		// An assertion that fails inside the lambda throws out of waitFor and fails the test at
		// once instead of polling on.
		waitFor("the sent message", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				ChatMessage m = (ChatMessage) list.getAdapter().getItem(i);
				if (message.equals(m.getMessage())) {
					assertEquals(USER, m.getName());
					assertEquals(message, text(list.getAdapter().getView(i, null, list), R.id.chat_text_row));
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void sollogShowsTheBoatsLog() {
		ListView list = (ListView) page(activity, 4).getView().findViewById(R.id.sollogListView);
		waitFor("sollog rows", () -> list.getAdapter().getCount() > 0);
		BoatLogData first = (BoatLogData) list.getAdapter().getItem(0);
		assertEquals(String.valueOf(first.getRank()), text(list.getAdapter().getView(0, null, list), R.id.sollog_row_rank));
	}

	@Test
	public void sollogFetchOutlivingTheRaceScreenDoesNotCrash() throws Exception {
		SollogFragment page = (SollogFragment) page(activity, 4);
		CountDownLatch closed = new CountDownLatch(1);
		// Single-element arrays let the lambdas set values that the test thread reads afterwards.
		Thread[] fetch = { null };
		Throwable[] crash = { null };
		// The hook runs on whatever thread calls the manager, and it blocks only getBoatLog.
		page.setManager(spy(page.getManager(), name -> {
			if (name.equals("getBoatLog")) {
				fetch[0] = Thread.currentThread();
				// An exception escaping the fetch thread after it is released is stored in
				// crash[0] instead of being lost.
				fetch[0].setUncaughtExceptionHandler((t, e) -> crash[0] = e);
				closed.await();
			}
		}));
		race.pause().stop().start(); // back on the screen: the page fetches again
		waitFor("the fetch", () -> fetch[0] != null);
		close(race); // and left before the fetch ends
		// Set to null so that the After method does not close the screen a second time.
		race = null;
		// Releases the blocked fetch, which now finishes after its screen has been destroyed.
		closed.countDown();
		fetch[0].join(20000);
		// Runs anything the fetch posted to the main looper, so a crash there would also fail the
		// test.
		idle();
		assertNull(crash[0]);
	}

	/**
	 * before may throw a checked exception, so a hook can call await.
	 */
	interface Hook {
		void before(String method) throws Exception;
	}

	/** real, each call first handed by name to hook. */
	private static SolManager spy(SolManager real, Hook hook) {
		// Proxy can only implement interfaces, so this works only because SolManager is one;
		// Object methods such as toString also pass through the hook.
		return (SolManager) Proxy.newProxyInstance(SolManager.class.getClassLoader(),
				new Class<?>[] { SolManager.class }, (proxy, method, args) -> {
					hook.before(method.getName());
					try {
						return method.invoke(real, args);
					} catch (InvocationTargetException e) {
						// Unwraps the exception so callers see what the real manager threw, not
						// the reflection wrapper.
						throw e.getCause();
					}
				});
	}

	/** Manager calls of the delayed commands page. */
	private final List<String> calls = new ArrayList<>();

	private DelayedCommandFragment commandsPage() {
		DelayedCommandFragment page = (DelayedCommandFragment) page(activity, 3);
		// Every call from now on is recorded in calls by method name; the page must already exist,
		// which page() ensures.
		page.setManager(spy(page.getManager(), calls::add));
		return page;
	}

	private static EditCommandDialog click(View view) {
		view.performClick();
		idle();
		// When a button inside a dialog is clicked, the returned dialog is ignored.
		return (EditCommandDialog) ShadowDialog.getLatestDialog();
	}

	private static EditCommandDialog clickRow(ListView list, int row) {
		// Passes a freshly inflated row with its position and id, as a tap on that row would.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		idle();
		return (EditCommandDialog) ShadowDialog.getLatestDialog();
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void fill(Dialog dialog, Date time, String course) {
		// The date and time go into separate fields as text, for example 14:00:05 for five seconds
		// past two in the afternoon.
		type(dialog, R.id.dcDateText, new SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(time));
		type(dialog, R.id.dcTimeText, new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(time));
		type(dialog, R.id.dcCourseText, course);
	}

	private static int row(ListView list, double course) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The course is a double parsed from text, so it is matched within 0.01 rather than
			// exactly.
			if (Math.abs(((Command) list.getAdapter().getItem(i)).course - course) < 0.01) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void delayedCommandsAreAddedEditedAndDeleted() {
		DelayedCommandFragment page = commandsPage();
		ListView list = (ListView) page.getView().findViewById(R.id.dcsListView);
		// Dropping the milliseconds (12345678 ms becomes 12345000) makes the time exact at the
		// seconds precision of the fields, and three hours ahead keeps it in the future.
		Date later = new Date(System.currentTimeMillis() / 1000 * 1000 + 3 * 3600000L);

		EditCommandDialog dialog = click(page.getView().findViewById(R.id.dcAddBtn));
		fill(dialog, later, "123.45");
		click(dialog.findViewById(R.id.dcUpdateButton));
		assertFalse(dialog.isShowing());
		int added = row(list, 123.45);
		assertTrue("added command listed", added >= 0);
		Command command = (Command) list.getAdapter().getItem(added);
		// Allows up to 5 s of difference between the stored time and the time typed.
		assertTrue("time " + command.time, Math.abs(command.time.getTime() - later.getTime()) <= 5000);
		assertEquals("123.45", text(list.getAdapter().getView(added, null, list), R.id.dc_row_value));

		dialog = clickRow(list, added);
		assertEquals("123.45", text(dialog.getWindow().getDecorView(), R.id.dcCourseText));
		type(dialog, R.id.dcCourseText, "234.5");
		click(dialog.findViewById(R.id.dcUpdateButton));
		// An edit must replace the command, not add a second one.
		assertEquals(-1, row(list, 123.45));
		int edited = row(list, 234.5);
		assertTrue("edited command listed", edited >= 0);

		click(clickRow(list, edited).findViewById(R.id.dcDeleteButton));
		assertEquals(-1, row(list, 234.5));
		// A reload must not bring the deleted command back.
		page.getView().findViewById(R.id.dcReloadBtn).performClick();
		assertEquals(-1, row(list, 234.5));
		assertTrue(calls.toString(), calls.contains("deleteCommand"));
	}

	@Test
	public void commandDialogRefusesPastTimesAndBadNumbers() {
		DelayedCommandFragment page = commandsPage();
		EditCommandDialog dialog = click(page.getView().findViewById(R.id.dcAddBtn));
		// A valid course with a time an hour in the past.
		fill(dialog, new Date(System.currentTimeMillis() - 3600000L), "77.7");
		click(dialog.findViewById(R.id.dcUpdateButton));
		assertTrue("a past time keeps the dialog open", dialog.isShowing());
		// A future time, but a course that is not a number.
		fill(dialog, new Date(System.currentTimeMillis() + 3600000L), "7x7");
		click(dialog.findViewById(R.id.dcUpdateButton));
		assertTrue("a bad number keeps the dialog open", dialog.isShowing());
		click(dialog.findViewById(R.id.dcCancelButton));
		assertFalse(dialog.isShowing());
		// Neither rejected input may reach the manager as changeCourse.
		assertFalse("nothing sent: " + calls, calls.contains("changeCourse"));
	}

	@Test
	public void settingsAreStoredAndShownAgain() {
		View settings = page(activity, 5).getView();
		((Spinner) settings.findViewById(R.id.setting_mapTypeSpinner)).setSelection(2); // Normal
		((Switch) settings.findViewById(R.id.setting_useWxContour)).setChecked(true);
		((SeekBar) settings.findViewById(R.id.settings_tile_radius)).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle();
		// One step right on the seek bar raises the radius by one from its default.
		int radius = SettingsUtils.DEFAULT_MAP_TILE_RADIUS + 1;
		// Spinner position 2 is stored as map type 1, so position and stored value differ.
		assertEquals(1, SettingsUtils.getMapType());
		assertTrue(SettingsUtils.getUseWXContour());
		assertEquals(radius, SettingsUtils.getMapTileRadius());
		assertEquals(String.valueOf(radius), text(settings, R.id.settings_tile_radius_label));

		// opened again in a new race screen
		close(race);
		race = race();
		View again = page(race.get(), 5).getView();
		// The stored type 1 must map back to position 2.
		assertEquals(2, ((Spinner) again.findViewById(R.id.setting_mapTypeSpinner)).getSelectedItemPosition());
		assertTrue(((Switch) again.findViewById(R.id.setting_useWxContour)).isChecked());
		// Contour density is enabled because the contour switch is on.
		assertTrue(again.findViewById(R.id.setting_contourDensity).isEnabled());
		// The seek bar runs one below the radius: a radius of default plus one shows as progress
		// equal to the default.
		assertEquals(radius - 1, ((SeekBar) again.findViewById(R.id.settings_tile_radius)).getProgress());
		assertEquals(String.valueOf(radius), text(again, R.id.settings_tile_radius_label));
	}
}
