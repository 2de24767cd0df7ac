/*
 * Robolectric runs MarbleActivity on the JVM, and each test drives it as a player would: it clicks
 * views by id or by child index, clicks grid items, and advances the looper's clock so that
 * animations and delayed posts run. The tests then check drawables, visibility, fields and the
 * saved preferences. All helpers share one controller, so each launch first cancels the previous
 * activity's game timer. launch(board) seeds the preferences before creating the activity, because
 * the activity reads them when it starts. Board cells are found by their grid index (row * 11 +
 * column), which also serves as their view id.
 */
package com.meldatia.game.imarble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the player does, driven through MarbleActivity's views, its onClick handlers and its
 * adapters, then the rules that play rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class MarbleActivityTest {

	// Board 0 (the cross puzzle): its marbles, then the taps of a solution down to one marble.
	static final int[] CROSS_MARBLES = {38, 48, 49, 50, 60, 71};
	/**
	 * Each pair is a marble's cell and the hole it lands in, the same list as board 0's demo. 49
	 * jumps over 50 to 51, 71 over 60 to 49, 48 over 49 to 50, 51 over 50 to 49, then 38 over 49
	 * to 60, leaving only 60.
	 */
	static final int[] CROSS = {49, 51, 71, 49, 48, 50, 51, 49, 38, 60};

	/**
	 * The last launched activity, kept so that stopClock can cancel its timer.
	 */
	ActivityController<MarbleActivity> controller;

	@After
	public void stopClock() {
		// Cancelling stops the timer's scheduled ticks from running on into the next launch or the
		// next test.
		if (controller != null && controller.get().gameTimer != null) controller.get().gameTimer.cancel();
	}

	static SharedPreferences prefs() {
		// This is the preference file the activity reads; mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.meldatia.game.imarble.prefs", 0);
	}

	MarbleActivity launch() {
		// The old timer has to be cancelled before the next line replaces controller, because
		// after that it can no longer be reached.
		stopClock();
		// setup() runs create, start and resume and makes the window visible, so the views are
		// laid out and ready to tap.
		controller = Robolectric.buildActivity(MarbleActivity.class).setup();
		return controller.get();
	}

	/** A launch after the first, on the given board. */
	MarbleActivity launch(int board) {
		// commit is synchronous, so the values are written before the activity reads them.
		// IS_FIRST_RUN false keeps help from opening by itself.
		prefs().edit().putBoolean("IS_FIRST_RUN", false).putInt("SELECTED_BOARD", board).commit();
		return launch();
	}

	/** The activity now shown: restartActivity recreates it. */
	MarbleActivity now() {
		// Runs the main-looper work that is already due first, so a recreation the activity has
		// posted is finished before the controller is asked for its activity.
		idle(0);
		return controller.get();
	}

	static void idle(long ms) {
		// Robolectric's main looper is paused, so this moves its clock ahead by ms and runs every
		// message and animation frame due by then; idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void tap(MarbleActivity a, int... ids) {
		// performClick runs the click listener at once, so each tap is complete before the next
		// one starts.
		for (int id : ids) a.findViewById(id).performClick();
	}

	/** Clicks the index-th child of a layout, for the buttons that have no id. */
	static void click(MarbleActivity a, int parent, int... path) {
		View v = a.findViewById(parent);
		// Each number in path picks a child one level down: click(a, R.id.layoutWin, 3, 2) clicks
		// the third child of the fourth child.
		for (int i : path) v = ((ViewGroup) v).getChildAt(i);
		v.performClick();
	}

	static int res(Drawable d) {
		// The resource id that Robolectric recorded when the drawable was created.
		return shadowOf(d).getCreatedFromResId();
	}

	static int image(MarbleActivity a, int id) {
		return res(((ImageView) a.findViewById(id)).getDrawable());
	}

	/** What a cell shows on top: a marble, the hole or a highlight. */
	static int look(MarbleActivity a, int cell) {
		LayerDrawable d = (LayerDrawable) a.findViewById(cell).getBackground();
		// The last layer of a cell's LayerDrawable is drawn on top, so it tells a marble, a hole
		// and each highlight apart.
		return res(d.getDrawable(d.getNumberOfLayers() - 1));
	}

	static boolean shown(MarbleActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static int state(MarbleActivity a) {
		// gameState is read by reflection, and its value is compared with the activity's state
		// fields.
		return ReflectionHelpers.getField(a, "gameState");
	}

	static GridView grid(MarbleActivity a, int id) {
		return (GridView) a.findViewById(id);
	}

	static void choose(GridView g, int position) {
		// Builds the item's view through the adapter and passes the position as both the position
		// and the id, which is what the grid's item click listener receives.
		g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
	}

	/** Starts the game with the first tap and sets its clock, then taps the rest. */
	static void play(MarbleActivity a, int seconds, int... taps) {
		tap(a, taps[0]);
		// The first tap starts the clock. Cancelling it and setting elapsedSeconds by hand makes
		// the recorded time exact: 75 gives 00:01:15.
		a.gameTimer.cancel();
		a.elapsedSeconds = seconds;
		tap(a, Arrays.copyOfRange(taps, 1, taps.length));
	}

	/** Plays board 0 to one marble and waits for the win screen. */
	MarbleActivity win() {
		MarbleActivity a = launch(0);
		play(a, 75, CROSS);
		// The win screen appears only after the board's pulse, and 1500 ms of looper time covers
		// that wait.
		idle(1500);
		return a;
	}

	/** Starts the demo from help and stops its real-time timer: the test taps the steps. */
	static void startDemo(MarbleActivity a) {
		tap(a, R.id.btnHelp, R.id.imgDemoBase);
		// 500 ms lets help close and the demo bar appear. Cancelling demoTimer afterwards leaves
		// demoStep as the only thing that advances the demo.
		idle(500);
		((Timer) ReflectionHelpers.getField(a, "demoTimer")).cancel();
	}

	static void demoStep(MarbleActivity a) {
		// Runs one demo step directly, then gives any flight the step has started 600 ms to land.
		a.demoStepRunnable.run();
		idle(600);
	}

	// ---------------------------------------------------------------- what the player does

	@Test
	public void startShowsBoardAndOptionsAndHelpOnFirstLaunchOnly() {
		MarbleActivity a = launch();
		int marbles = 0, holes = 0;
		// All 121 grid indexes are tried and ids with no view are skipped. A first launch shows
		// board 0 with 6 marbles and 27 holes, the 33 cells of the English cross.
		for (int i = 0; i < 121; i++) {
			if (a.findViewById(i) == null) continue;
			if (look(a, i) == R.drawable.marble_0) marbles++;
			if (look(a, i) == R.drawable.hole) holes++;
		}
		assertEquals(6, marbles);
		assertEquals(27, holes);
		// Board 0 is 7 cells wide, so each cell is a seventh of the board's pixel width.
		assertEquals(ScreenActivity.boardPixels / 7, a.findViewById(49).getLayoutParams().width);
		for (int id : a.optionsBarIds) assertTrue(shown(a, id));
		assertTrue(shown(a, R.id.textTimer));
		assertEquals(R.drawable.screenbig_0, res(a.findViewById(R.id.layoutMain).getBackground()));
		assertTrue(shown(a, R.id.layoutHelp));
		assertNotNull(a.findViewById(R.id.imgDemoBase).getAnimation());

		// A second launch in the same test must not open help by itself.
		assertFalse(shown(launch(), R.id.layoutHelp));
	}

	@Test
	public void helpPausesTheGameAndClosingResumesIt() {
		MarbleActivity a = launch(0);
		// The tap on 49 starts play, so the help button has a running game to pause.
		tap(a, 49, R.id.btnHelp);
		assertTrue(shown(a, R.id.layoutHelp));
		assertEquals(a.statePaused, state(a));
		// Help's second child is the button that closes it.
		click(a, R.id.layoutHelp, 1);
		assertFalse(shown(a, R.id.layoutHelp));
		assertEquals(a.statePlaying, state(a));
	}

	@Test
	public void playSelectsMarksAndJumps() {
		MarbleActivity a = launch(0);
		// 38 has no jump, because 60 beyond 49 already holds a marble, yet the tap still starts
		// the game and its clock.
		tap(a, 38);
		assertEquals(a.statePlaying, state(a));
		assertNotNull(a.gameTimer);
		assertEquals(R.drawable.hilite_red, look(a, 38));
		assertEquals(R.drawable.hilite_dotted, look(a, 49));
		assertEquals(R.drawable.hilite_dotted, look(a, 60));
		assertEquals(R.drawable.marble_0, look(a, 50));

		// 49 has three jumps, over 38, 48 and 50 into 27, 47 and 51, and each landing hole is
		// marked yellow.
		tap(a, 49);
		assertEquals(R.drawable.hilite_green, look(a, 49));
		for (int target : new int[] {27, 47, 51}) assertEquals(R.drawable.hilite_yellow, look(a, target));
		// 46 is a hole but not one of 49's landing cells, so the selection and the marks stay as
		// they were.
		tap(a, 46);
		assertEquals(R.drawable.hilite_green, look(a, 49));
		assertEquals(R.drawable.hilite_yellow, look(a, 51));

		// The jump puts the marble in 51 and empties both 49 and 50, the cell it jumped over.
		tap(a, 51);
		assertEquals(R.drawable.marble_0, look(a, 51));
		assertEquals(R.drawable.hole, look(a, 50));
		assertEquals(R.drawable.hole, look(a, 49));
		assertEquals(5, a.marblesLeft);
	}

	@Test
	public void undoTakesBackEachJump() {
		MarbleActivity a = launch(0);
		// Two jumps: 49 to 51, then 71 over 60 to 49.
		tap(a, 49, 51, 71, 49);
		tap(a, R.id.btnUndo);
		assertEquals(R.drawable.marble_0, look(a, 71));
		assertEquals(R.drawable.marble_0, look(a, 60));
		assertEquals(R.drawable.hole, look(a, 49));
		assertEquals(5, a.marblesLeft);
		// The third undo finds nothing left to take back, and the board stays at its start
		// position with no moves.
		tap(a, R.id.btnUndo, R.id.btnUndo);
		for (int m : CROSS_MARBLES) assertEquals(1, a.cells[m]);
		assertEquals(2, a.cells[51]);
		assertEquals(6, a.marblesLeft);
		assertEquals(0, a.moveCount);

		a = launch(1);
		// On board 1 the undo takes back 58 to 60, leaving seven marbles. The tap on 38, emptied
		// by the first jump, leaves it a hole.
		tap(a, 49, 27, 71, 49, 58, 60, R.id.btnUndo, 38);
		assertEquals(2, a.cells[38]);
		assertEquals(7, a.marblesLeft);
	}

	@Test
	public void gameOverStoresTheRecordPulsesAndShowsTheWinScreen() {
		MarbleActivity a = launch(0);
		play(a, 75, CROSS);
		assertEquals(a.stateIdle, state(a));
		assertNull(a.gameTimer);
		// The defaults 100 and 0 differ from the expected values, so passing proves both values
		// were written.
		assertEquals(0, prefs().getInt("BEST_MARBLES_0", 100));
		assertEquals(75, prefs().getInt("BEST_TIME_0", 0));
		assertTrue(shown(a, R.id.clickGuard));
		// The click guard and the board's animation are up at once, while the win screen waits for
		// the pulse to end.
		assertNotNull(a.findViewById(R.id.layoutBoard).getAnimation());
		assertFalse(shown(a, R.id.layoutWin));

		idle(1500);
		assertTrue(shown(a, R.id.layoutWin));
		assertEquals(R.drawable.stars_5, image(a, R.id.imgStars));
		TextView time = (TextView) a.findViewById(R.id.txtTime);
		assertEquals("00:01:15", time.getText().toString());
		// A new record puts the records picture in front of the time text.
		assertEquals(R.drawable.records, res(time.getCompoundDrawables()[0]));

		// The third button of the win screen's fourth child starts over by recreating the
		// activity, which shows board 0 full again.
		click(a, R.id.layoutWin, 3, 2);
		assertNotSame(a, now());
		assertFalse(shown(now(), R.id.layoutWin));
		for (int m : CROSS_MARBLES) assertEquals(R.drawable.marble_0, look(now(), m));
	}

	@Test
	public void shareWritesTheJpegAndOpensTheChooser() throws Exception {
		MarbleActivity a = win();
		click(a, R.id.layoutWin, 3, 0);
		File file = new File(a.getFilesDir(), "imarble.jpg");
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Every JPEG file starts with the bytes 0xFF 0xD8, so this checks the file's format, not
		// its picture.
		assertEquals((byte) 0xFF, bytes[0]);
		assertEquals((byte) 0xD8, bytes[1]);

		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(a.getString(R.string.app_name), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(a.getString(R.string.share_url), send.getStringExtra(Intent.EXTRA_TEXT));
		// The image is shared through a content URI for the app's files directory, not through a
		// file path.
		assertEquals(Uri.parse("content://com.meldatia.app.imarble.files/files/imarble.jpg"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rateOpensTheRateUrl() {
		MarbleActivity a = win();
		click(a, R.id.layoutWin, 3, 1);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(a.getString(R.string.rate_url)), intent.getData());
	}

	@Test
	public void startStopStartsStopsAndEndsTheDemo() {
		MarbleActivity a = launch(0);
		// The start button starts play without a tap on the board and switches to the stop
		// picture.
		tap(a, R.id.btnStartStop);
		assertEquals(a.statePlaying, state(a));
		assertEquals(R.drawable.stop, image(a, R.id.btnStartStop));
		// Stop recreates the activity in the idle state with the start position, and saves
		// IS_RESUME as false so no game is resumed.
		tap(a, 49, 51, R.id.btnStartStop);
		assertNotSame(a, now());
		assertEquals(a.stateIdle, state(now()));
		assertEquals(R.drawable.start, image(now(), R.id.btnStartStop));
		assertEquals(R.drawable.marble_0, look(now(), 49));
		assertFalse(prefs().getBoolean("IS_RESUME", true));

		a = now();
		startDemo(a);
		// The same button also ends a running demo.
		tap(a, R.id.btnStartStop);
		assertNotSame(a, now());
		assertFalse(shown(now(), R.id.demoBar));
	}

	@Test
	public void boardListShowsRecordsAndChangesTheBoard() {
		// A record for board 2: 3 marbles and 65 seconds. The list shows it as 2 stars and "
		// 00:01:05", with a leading space.
		prefs().edit().putInt("BEST_MARBLES_2", 3).putInt("BEST_TIME_2", 65).commit();
		MarbleActivity a = launch(3);
		tap(a, R.id.optBoard);
		assertTrue(shown(a, R.id.popupSubMenu));
		assertFalse(shown(a, R.id.layoutColors));
		GridView g = grid(a, R.id.popupSubMenu);
		// All eight boards are listed, and only row 3, the board that is playing, carries the
		// highlight.
		assertEquals(8, g.getAdapter().getCount());
		View row = g.getAdapter().getView(2, null, g);
		assertEquals(R.drawable.stars_2, res(((ImageView) row.findViewById(R.id.imgScoreStars)).getDrawable()));
		assertEquals(" 00:01:05", ((TextView) row.findViewById(R.id.txtScoreTime)).getText().toString());
		assertEquals(R.drawable.board_2, res(((ImageView) row.findViewById(R.id.imgScoreBoard)).getDrawable()));
		// A board with no record shows the 0-stars picture.
		assertEquals(R.drawable.stars_0, res(((ImageView) g.getAdapter().getView(0, null, g).findViewById(R.id.imgScoreStars)).getDrawable()));
		assertEquals(R.drawable.menu_hilite, res(g.getAdapter().getView(3, null, g).getBackground()));
		assertNull(row.getBackground());

		// Choosing board 5, the asymmetric one, saves it and restarts with its 38 marbles and 8
		// columns.
		choose(g, 5);
		assertEquals(5, prefs().getInt("SELECTED_BOARD", 0));
		assertEquals(38, now().startMarbles);
		assertEquals(8, now().boardCols);
	}

	@Test
	public void themeGridsStepAndAChoiceAppliesAndResumesTheGame() {
		MarbleActivity a = launch(0);
		// A game with one jump made is open when the theme menu opens, and it must survive the
		// theme change.
		tap(a, 49, 51, R.id.optTheme);
		assertTrue(shown(a, R.id.layoutColors));
		// The colours grid has five items, and the sub-menu starts with the favourites adapter.
		assertEquals(5, grid(a, R.id.gridColors).getAdapter().getCount());
		GridView sub = grid(a, R.id.popupSubMenu);
		assertTrue(sub.getAdapter() instanceof MarbleBoardAdapter);

		choose(grid(a, R.id.gridColors), 0);
		assertEquals(DrawableTables.marbleImages[9], sub.getAdapter().getItem(9));
		// The second child of layoutColors holds back (0) and forward (1). Forward steps from
		// marbles to board backgrounds, to screens, then round to the favourites, and back walks
		// the same ring the other way.
		click(a, R.id.layoutColors, 1, 1);
		assertEquals(DrawableTables.boardBackgroundImages[9], sub.getAdapter().getItem(9));
		click(a, R.id.layoutColors, 1, 1);
		assertEquals(DrawableTables.screenImages[9], sub.getAdapter().getItem(9));
		click(a, R.id.layoutColors, 1, 1);
		assertTrue(sub.getAdapter() instanceof MarbleBoardAdapter);
		click(a, R.id.layoutColors, 1, 0);
		assertEquals(DrawableTables.screenImages[9], sub.getAdapter().getItem(9));
		click(a, R.id.layoutColors, 1, 0);
		click(a, R.id.layoutColors, 1, 0);
		assertEquals(DrawableTables.marbleImages[9], sub.getAdapter().getItem(9));

		// Choosing marble 7 saves it and recreates the activity, which resumes the same position
		// still in play: 51 holds a marble and 49 a hole.
		choose(sub, 7);
		assertNotSame(a, now());
		assertEquals(7, prefs().getInt("SELECTED_MARBLE", 0));
		assertEquals(R.drawable.marble_7, look(now(), 51));
		assertEquals(R.drawable.hole, look(now(), 49));
		assertEquals(a.statePlaying, state(now()));
	}

	@Test
	public void favouritesApplyAddOnceAndDelete() {
		// With marble 7 saved and the other two indexes left at their defaults, the current look
		// reads as 7,4,0.
		prefs().edit().putInt("SELECTED_MARBLE", 7).commit();
		MarbleActivity a = launch(0);
		tap(a, R.id.optTheme);
		GridView sub = grid(a, R.id.popupSubMenu);
		// With no FAVS saved, twelve default favourites are shown, the first being 0,4,0.
		assertEquals(12, sub.getAdapter().getCount());
		assertEquals("0,4,0", sub.getAdapter().getItem(0).toString());
		choose(grid(a, R.id.gridColors), 0);
		idle(300);
		View cell = sub.getChildAt(0);
		// Once the grid shows marbles instead of favourites, a touch held for a second on its
		// first cell opens no dialog.
		sub.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell.getLeft() + 1, cell.getTop() + 1, 0));
		idle(1000);
		assertNull(ShadowDialog.getLatestDialog());

		// Item 4 of the colours grid adds the current look. Choosing it twice adds it once, at the
		// front, so the count goes from 12 to 13 and FAVS starts with 7,4,0.
		choose(grid(a, R.id.gridColors), 4);
		choose(grid(a, R.id.gridColors), 4);
		assertEquals(13, sub.getAdapter().getCount());
		assertTrue(prefs().getString("FAVS", "").startsWith("7,4,0;0,4,0;"));
		// The newly added favourite's view carries an animation.
		assertNotNull(sub.getAdapter().getView(0, null, sub).getAnimation());

		View row = sub.getAdapter().getView(0, null, sub);
		// A long click opens the delete dialog. Its delete image removes the favourite, closes the
		// dialog and rewrites FAVS without it.
		sub.getOnItemLongClickListener().onItemLongClick(sub, row, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.imgDelete).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(12, sub.getAdapter().getCount());
		assertFalse(prefs().getString("FAVS", "").contains("7,4,0"));

		// After the delete, the default at position 1 is marble 10, background 0 and screen 30,
		// and it is applied on the restart.
		choose(sub, 1);
		assertEquals(10, prefs().getInt("SELECTED_MARBLE", 0));
		assertEquals(0, prefs().getInt("SELECTED_BOARD_BACKGROUND", -1));
		assertEquals(30, prefs().getInt("SELECTED_SCREEN", 0));
		assertEquals(R.drawable.marble_10, look(now(), 49));
		assertEquals(R.drawable.screen_30, res(now().findViewById(R.id.layoutMain).getBackground()));
	}

	@Test
	public void soundMutesClicksAndIsKept() {
		MarbleActivity a = launch(0);
		assertEquals(R.drawable.ic_mute_button, image(a, R.id.btnSound));
		tap(a, R.id.btnSound);
		assertEquals(R.drawable.ic_mute_button_pressed, image(a, R.id.btnSound));
		// Earlier sounds are cleared, so only the tap on 49 is checked.
		shadowOf(a.soundPool).clearPlayed();
		tap(a, 49);
		assertFalse(shadowOf(a.soundPool).wasResourcePlayed(R.raw.click));

		// A new launch comes up still muted, so the choice is kept in the preferences as IS_MUTE.
		a = launch();
		assertEquals(R.drawable.ic_mute_button_pressed, image(a, R.id.btnSound));
		tap(a, R.id.btnSound, 49);
		assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.click));
		assertFalse(prefs().getBoolean("IS_MUTE", true));

		startDemo(a);
		// The demo bar has its own sound button, which saves the same IS_MUTE setting.
		assertEquals(R.drawable.demo_mute_button, image(a, R.id.btnDemoSound));
		tap(a, R.id.btnDemoSound);
		assertEquals(R.drawable.demo_mute_button_pressed, image(a, R.id.btnDemoSound));
		assertTrue(prefs().getBoolean("IS_MUTE", false));
	}

	@Test
	public void demoFliesEachJumpAndStopsOrReturnsByItself() {
		MarbleActivity a = launch(0);
		startDemo(a);
		assertTrue(shown(a, R.id.demoBar));
		assertFalse(shown(a, R.id.layoutOptionsBar));
		assertNotNull(a.findViewById(R.id.btnDemo).getAnimation());
		int[] bar = new int[2], board = new int[2], text = new int[2];
		a.findViewById(R.id.demoBar).getLocationOnScreen(bar);
		a.findViewById(R.id.layoutBoard).getLocationOnScreen(board);
		a.findViewById(R.id.demoText).getLocationOnScreen(text);
		// The demo bar sits above the board, and its text fits inside the screen width.
		assertTrue(board[1] >= bar[1] + a.findViewById(R.id.demoBar).getHeight());
		assertTrue(text[0] + a.findViewById(R.id.demoText).getWidth() <= a.findViewById(R.id.layoutMain).getWidth());

		// A jump takes two steps, one for each entry of its pair: the first only selects the
		// marble in green, and the second flies it with a TranslateAnimation.
		a.demoStepRunnable.run();
		assertEquals(R.drawable.hilite_green, look(a, 49));
		a.demoStepRunnable.run();
		assertTrue(a.movingMarble.getAnimation() instanceof TranslateAnimation);
		// 20 ms is enough for the flight to land: the flying view hides and the board shows the
		// finished jump.
		idle(20);
		assertEquals(View.INVISIBLE, a.movingMarble.getVisibility());
		assertEquals(R.drawable.marble_0, look(a, 51));
		assertEquals(R.drawable.hole, look(a, 50));

		// Steps 2 to 9 play the other four jumps.
		for (int i = 2; i < CROSS.length; i++) demoStep(a);
		assertEquals(1, a.marblesLeft);
		assertFalse(shown(a, R.id.layoutWin));
		// A demo that ends on one marble shows no win screen. It returns to the normal screen by
		// itself, but not until the 3000 ms below have passed.
		assertSame(a, now());
		idle(3000);
		assertNotSame(a, now());
		assertTrue(shown(now(), R.id.layoutOptionsBar));

		a = now();
		startDemo(a);
		// The third child of the demo bar also stops the demo.
		click(a, R.id.demoBar, 2);
		assertNotSame(a, now());
		assertFalse(shown(now(), R.id.demoBar));
	}

	@Test
	public void aGameLeftForAPopupResumesAsItWas() {
		MarbleActivity a = launch(0);
		// After two jumps at 42 seconds, opening the board menu leaves the game. A plain launch
		// then restores the cells, marble count, clock and move count, and undo still works.
		play(a, 42, 49, 51, 71, 49);
		tap(a, R.id.optBoard);

		MarbleActivity b = launch();
		assertEquals(b.statePlaying, state(b));
		assertArrayEquals(a.cells, b.cells);
		assertEquals(4, b.marblesLeft);
		assertEquals(42, b.elapsedSeconds);
		assertEquals(2, b.moveCount);
		assertEquals(R.drawable.hole, look(b, 60));
		tap(b, R.id.btnUndo, R.id.btnUndo);
		for (int m : CROSS_MARBLES) assertEquals(R.drawable.marble_0, look(b, m));
		assertEquals(6, b.marblesLeft);
	}

	@Test
	public void backClosesHelpThenPopupThenWinThenDemo() {
		MarbleActivity a = launch();
		tap(a, R.id.optBoard);
		// This first launch has help open over the popup. The first back closes only help, and the
		// second closes the popup, which takes 300 ms to disappear.
		a.onBackPressed();
		assertFalse(shown(a, R.id.layoutHelp));
		assertTrue(shown(a, R.id.popupOptions));
		a.onBackPressed();
		idle(300);
		assertFalse(shown(a, R.id.popupOptions));

		startDemo(a);
		// In the demo, back ends it by recreating the activity.
		a.onBackPressed();
		assertNotSame(a, now());
		assertFalse(shown(now(), R.id.demoBar));

		a = win();
		// On the win screen, back starts over by recreating the activity.
		a.onBackPressed();
		assertNotSame(a, now());
		assertFalse(shown(now(), R.id.layoutWin));
	}

	@Test
	public void screenStaysOnUntilThreeIdleMinutes() {
		MarbleActivity a = launch(0);
		View content = a.findViewById(android.R.id.content);
		assertTrue(content.getKeepScreenOn());
		// The screen is still kept on after 170 seconds and released by 200 seconds, and any touch
		// turns it back on.
		idle(170 * 1000);
		assertTrue(content.getKeepScreenOn());
		idle(30 * 1000);
		assertFalse(content.getKeepScreenOn());
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(content.getKeepScreenOn());
	}

	// ---------------------------------------------------------------- the rules

	@Test
	public void jumpsStayInsideTheGridAndItsMargin() {
		MarbleActivity a = launch(0);
		int[] c = a.cells;
		// The board is emptied so that only the cells set here count. Rows 0 and 10 and columns 0
		// and 10 are the margin: 12 is row 1, column 1, and 108 is row 9, column 9.
		Arrays.fill(c, 0);
		c[108] = c[107] = 1; c[106] = 2; // row 9, column 9, jumping left
		assertTrue(a.canJump(108));
		assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(a, "noMovesLeft"));
		c[106] = 0;
		c[12] = c[23] = 1; c[34] = 2; // row 1, column 1, jumping down
		assertTrue(a.canJump(12));
		assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(a, "noMovesLeft"));
		// This time 12 jumps right, over 13 into 14.
		c[34] = 0; c[14] = 2; c[13] = 1; // row 1: marble 13 right of 12, hole 14
		assertTrue(a.canJump(12));
		c[14] = c[13] = 0;
		// 11 is row 1, column 0, and 10 is row 0, column 10. A jump left from 12 would land in the
		// previous row, which the index step alone allows, so it must be refused. With 106
		// cleared, 108 has no move either.
		c[11] = 1; c[10] = 2; // across the row's edge
		assertFalse(a.canJump(12));
		assertFalse(a.canJump(108));
		assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(a, "noMovesLeft"));
	}

	@Test
	public void aChainOfJumpsIsOneMove() {
		MarbleActivity a = launch(1);
		// On board 1, after three jumps the marble that just landed on 60 stays selected in green.
		// Tapping 38 jumps it on over 49, and the chain counts as one move, so four jumps make
		// three moves and leave 5 marbles.
		tap(a, 49, 27, 71, 49, 58, 60);
		assertEquals(R.drawable.hilite_green, look(a, 60));
		tap(a, 38);
		assertEquals(R.drawable.marble_0, look(a, 38));
		assertEquals(5, a.marblesLeft);
		assertEquals(3, a.moveCount);
	}

	/** Plays board 0 to one marble in the given seconds; true when the win screen marks a record. */
	boolean isRecord(int bestMarbles, int bestTime, int seconds) {
		prefs().edit().putInt("BEST_MARBLES_0", bestMarbles).putInt("BEST_TIME_0", bestTime).commit();
		MarbleActivity a = launch(0);
		play(a, seconds, CROSS);
		idle(1500);
		// The records picture as the time's left drawable marks a new record; without a record
		// that slot is null.
		return ((TextView) a.findViewById(R.id.txtTime)).getCompoundDrawables()[0] != null;
	}

	@Test
	public void recordRule() {
		// Solving board 0 stores 0 marbles. A lower stored marble value than the saved one is a
		// record whatever the time, an equal one only if it is strictly faster, so 50 s against a
		// saved 50 s is not a record.
		assertTrue(isRecord(100, 0, 50));
		assertTrue(isRecord(2, 10, 50));
		assertTrue(isRecord(0, 60, 50));
		assertFalse(isRecord(0, 40, 50));
		assertFalse(isRecord(0, 50, 50));
	}

	@Test
	public void formatTime() {
		assertEquals("00:00:59", MarbleActivity.formatTime(59));
		assertEquals("01:02:05", MarbleActivity.formatTime(3725));
		// Hours wrap at 24, so 24 hours, 1 minute and 1 second shows as 00:01:01.
		assertEquals("00:01:01", MarbleActivity.formatTime(24 * 3600 + 61));
	}

	@Test
	public void favouritesAreReadBackAndDefaultsReturnWhenAllAreDeleted() {
		// Two saved favourites replace the twelve defaults entirely.
		prefs().edit().putString("FAVS", "3,5,7;1,2,3").commit();
		MarbleActivity a = launch(0);
		tap(a, R.id.optTheme);
		GridView sub = grid(a, R.id.popupSubMenu);
		assertEquals(2, sub.getAdapter().getCount());
		assertEquals("3,5,7", sub.getAdapter().getItem(0).toString());
		assertEquals("1,2,3", sub.getAdapter().getItem(1).toString());
		for (int i = 0; i < 2; i++) {
			sub.getOnItemLongClickListener().onItemLongClick(sub, sub.getAdapter().getView(0, null, sub), 0, 0);
			ShadowDialog.getLatestDialog().findViewById(R.id.imgDelete).performClick();
		}
		// Deleting item 0 twice leaves FAVS present but empty, and a new launch then shows the
		// twelve defaults again.
		assertEquals("", prefs().getString("FAVS", null));
		a = launch();
		tap(a, R.id.optTheme);
		assertEquals(12, grid(a, R.id.popupSubMenu).getAdapter().getCount());
	}

	@Test
	public void everyBoardsDemoEndsWithOneMarble() {
		// Every board that has a picture must also have a demo that ends with exactly one marble,
		// both in the count and on the cells.
		for (int board = 0; board < DrawableTables.boardImages.length; board++) {
			MarbleActivity a = launch(board);
			startDemo(a);
			while (a.demoStep < a.boardGenerator.getDemoMoves().length) demoStep(a);
			assertEquals("board " + board, 1, a.marblesLeft);
			int left = 0;
			for (int cell : a.cells) if (cell == 1) left++;
			assertEquals("board " + board, 1, left);
		}
	}
}
