/*
 * Runs a marble-jumping board game on one screen. The board lives in the int array cells, where 1
 * is a marble, 2 is a hole and 3 is a spot that is laid out but hidden; cell buttons carry their
 * cell index as view id. A tap goes from CellClickListener to selectCell, which highlights choices
 * and calls moveMarble, and finishMove then updates cells, counts marbles, detects the end and
 * saves records. A demo replays demoMoves through a one-second Timer that posts each step to the
 * UI thread. Game state, scores, favourites and look choices are kept in prefs as strings and
 * ints, and most option changes restart the activity so onCreate rebuilds everything from them.
 */
package com.meldatia.game.imarble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity holding the whole game: board state, popup menus, scoring, persistence and the demo are
 * all fields and methods of this one class.
 */
@SuppressLint({ "NewApi", "UseSparseArrays" })
public class MarbleActivity extends ScreenActivity {

	// One grid shared by the board list, the marble, board background and screen pickers and the
	// favourites list; each show method swaps in its own adapter and click listeners.
	private GridView subMenuGrid;
	private View popupOptions, clickGuardView;

	// Ticks once a second while the demo runs; set back to null whenever the demo is stopped or
	// finishes.
	private Timer demoTimer;

	// demoMoves is the sequence of cell indices the demo taps in order; bestMoves and bestTime
	// belong to the currently selected board.
	private int clickSoundId, demoMoves[], bestMoves, bestTime;
	private ImageView startStopButton;
	private TextView timerText;
	private ImageView starsImage, snapshotImage;

	// State transitions: idle to playing on start or first tap, playing and paused by pauseGame or
	// onPause, demo and demoPaused by onPause and onResume, and a finished or stopped demo goes to
	// ended.
	final int stateIdle = 0, statePaused = 1, statePlaying = 2, stateDemo = 3, stateDemoPaused = 4, stateEnded = 5;

	private int gameState = stateIdle;

	// At most two sounds play at once; the pool is released in onDestroy.
	final SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC,
			0);

	private AudioManager audioManager;

	// Globals
	int startMarbles, boardRows, boardCols;
	BoardGenerator boardGenerator;

	ImageView movingMarble;


	boolean isMuted = false;
	boolean soundStarted = false;


	private String scorerName = "";

	// moveFrom and moveOver hold the jump in progress for finishMove; lastDestination is where the
	// last marble landed, -1 before any move, and also decides whether a jump starts a new move.
	int moveFrom, moveOver, lastDestination = -1;
	// State saved by pauseGame and startDemo so that resumeGame only resumes a game that was
	// paused from play.
	int lastState;
	boolean showHints;

	// Indices into the DrawableTables arrays and the board list, read from prefs in
	// loadPreferences.
	private int selectedMarble = 0, selectedBoard = 0,
			selectedBoardBackground = 0, selectedScreen = 0;

	// startCells is the untouched layout from BoardGenerator; cells is the live board and is reset
	// from startCells by copying, so startCells keeps the starting position.
	int[] startCells = new int[cellCount];
	int[] cells = new int[cellCount];

	// -1 means no marble is selected.
	int selectedCell = -1;	

	boolean gameOver = true;
	int marblesLeft;
	int elapsedSeconds = 0;
	Timer gameTimer;

	// Each entry is a triple {from, over, to}; entries are pushed only while statePlaying, so demo
	// moves cannot be undone.
	@SuppressWarnings("unchecked")
	private ArrayList<int[]> undoStack = new ArrayList<int[]>();

	// Set by highlightSelectable and cleared by highlightInvalid; a tap on a hole moves a marble
	// only while it is true.
	private boolean selectionActive = false;

	// Demo
	int demoStep = 0;

	// Counts moves, where a chain of jumps by one marble counts once.
	int moveCount = 0;

	private int bestMarbles = 100;// 100 means no record yet

	private Context context = this;

	// Per-board record arrays, one slot for each board image, filled by loadBestScores; 100 marks
	// a board without a record.
	private int bestMarblesPerBoard[] = new int[DrawableTables.boardImages.length];
	private int bestTimePerBoard[] = new int[DrawableTables.boardImages.length];

	// Board scaling factors
	int scaleFactor = 1;
	// scaleNumerator and scaleDenominator stay 1 in this class, so the rows layout fills
	// boardPixels exactly.
	int scaleNumerator = 1;
	int scaleDenominator = 1;

	// Options bar buttons, sized as squares and padded together in buildBoardLayout.
	int[] optionsBarIds = new int[] { R.id.optBoard, R.id.optTheme,
			R.id.btnHelp, R.id.btnUndo, R.id.btnSound, R.id.btnStartStop };
	// Views hidden together by hidePopups.
	int[] popupIds = new int[] { R.id.popupOptions, R.id.popupClickGuard,
			R.id.popupSubMenu };
	// When true, hideOptions hides at once and toggleSubMenu skips the grow animation.
	boolean popupLocked = false;
	// Length of the popup grow and shrink animations, and the delay before the shrunk popup is
	// hidden.
	int popupAnimMs = 300;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Click sounds go through both the system effect and the pool; load runs asynchronously
		// and returns the id that playClickSound uses.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.loadSoundEffects();
		clickSoundId = soundPool.load(this, R.raw.click, 1);

		// Lets the volume keys control the music stream the pool plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Preloading
		loadPreferences();

		// Must precede every findViewById below.
		setContentView(R.layout.activity_main);

		timerText = (TextView) findViewById(R.id.textTimer);
		subMenuGrid = (GridView) findViewById(R.id.popupSubMenu);
		popupOptions = findViewById(R.id.popupOptions);
		clickGuardView = findViewById(R.id.clickGuard);
		startStopButton = (ImageView) findViewById(R.id.btnStartStop);
		starsImage = (ImageView) findViewById(R.id.imgStars);
		snapshotImage = (ImageView) findViewById(R.id.imgSnapshot);

		setScreenBackground(R.id.layoutMain, selectedScreen);

		// loadGame runs before the generator because it can replace selectedBoard with the saved
		// LAST_BOARD, so the generator then builds the board that matches the restored cells.
		if (prefs.getBoolean("IS_RESUME", false)) {
			loadGame();
		}

		// The generator for selectedBoard supplies the marble count, the grid size, the starting
		// layout and the demo moves.
		boardGenerator = new BoardGenerator(selectedBoard);

		startMarbles = boardGenerator.getMarbleCount();
		boardRows = boardGenerator.getRowCount();
		boardCols = boardGenerator.getColumnCount();

		// Replaces the start layout only; cells filled by loadGame are left as restored.
		startCells = boardGenerator.getCells();
		demoMoves = boardGenerator.getDemoMoves();

		loadBestScore();
		loadFavorites();
		updateSoundIcon();
		// Must run before buildBoardLayout, because addCellView draws each cell from the cache
		// through showMarble and showHole.
		buildDrawableCache();

		// Create moving marble
		movingMarble = (ImageView) getLayoutInflater().inflate(
				R.layout.one_marble, null);
		// The moving marble's drawable is looked up by the name "marble_" plus the selected index.
		setBackgroundCompat(movingMarble, getResources().getDrawable(
				getResources().getIdentifier("marble_" + selectedMarble,
						"drawable", getPackageName())));

		((RelativeLayout) findViewById(R.id.layoutBoard))
				.addView(movingMarble);
		// Stays hidden until a demo animation starts.
		movingMarble.setVisibility(View.INVISIBLE);

		// Creates one button per board cell with the cell index as its id, which findCellButton
		// relies on.
		buildBoardLayout();

		// Resume path: the board is redrawn from the restored cells and the clock restarts from
		// the saved TIMER value.
		if (prefs.getBoolean("IS_RESUME", false) == true) {
			// Clearing the first-run flag here keeps help from appearing after a resumed game.
			saveBoolean("IS_FIRST_RUN", false);
			try {
				restoreGame();
				startStopButton.setImageResource(R.drawable.stop);
				gameState = statePlaying;

				gameTimer = new Timer();
				gameTimer.scheduleAtFixedRate(new GameTimerTask(), 1000, 1000);

			} catch (Exception e) {
			}
		} else {
			// On the very first start help is shown once, and the flag is cleared before it opens.
			if (prefs.getBoolean("IS_FIRST_RUN", true) == true) {
				saveBoolean("IS_FIRST_RUN", false);
				showHelp(null);
			}
		}
	}

	/**
	 * Consumes clicks without doing anything.
	 * 
	 * @param view
	 */
	public void doNothing(View view) {
	};

	/***
	 * Loads the popup menu with best scores
	 * 
	 * @param view
	 */
	List<ScoreItem> scoreEntries;

	// Shows every board with its stars and best time; tapping a board switches to it and restarts
	// without resuming. A second tap while this menu is open closes it through onBackPressed.
	public void showBoardOptions(View view) {

		if (isOptionsPopupOnly()) {
			onBackPressed();
			return;
		}

		// pauseGame also saves the running game, so the board survives a board switch that is then
		// cancelled.
		pauseGame();
		hidePopups();

		int padding = minDimension / 64;

		loadBestScores();
		scoreEntries = new ArrayList<ScoreItem>();

		for (int i = 0; i < bestMarblesPerBoard.length; i++) {
			if (bestMarblesPerBoard[i] != 100) {
				int best = bestMarblesPerBoard[i];
				// Stars from the best remaining count: best 0 gives 5 stars, best 3 gives 2, and
				// best 5 or more gives 1.
				int stars = best > 4 ? 1 : 5 - best;
				scoreEntries.add(new ScoreItem(
						DrawableTables.boardImages[i], stars, " "
								+ MarbleActivity.formatTime(bestTimePerBoard[i])));
			} else {
				// A board without a record gets 0 stars and no time.
				scoreEntries.add(new ScoreItem(
						DrawableTables.boardImages[i], 0,
						""));
			}
		}

		ScoreListAdapter adapter = new ScoreListAdapter(this,
				R.layout.score_list_item, scoreEntries,
				MarbleActivity.minDimension / 4, selectedBoard);

		subMenuGrid.setPadding(padding, padding, padding, padding);
		subMenuGrid.setNumColumns(3);

		subMenuGrid.setAdapter(adapter);
		// Clears the long-press delete handler that showFavoritesGrid may have left on the shared
		// grid.
		subMenuGrid.setOnItemLongClickListener(null);
		subMenuGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Stops any running game before switching boards.
						stopGame();
						selectedBoard = position;
						saveInt("SELECTED_BOARD", selectedBoard);
						// Clearing the resume flag makes the restarted activity start the new
						// board fresh instead of loading the old board's cells.
						setResumeFlag(false);
						restartActivity();
					}
				});

		// Hiding the colour row makes isOptionsPopupOnly true while this menu is open.
		hideView(R.id.layoutColors);
		toggleSubMenu( R.id.popupSubMenu);
	}

	// Reads every board's record into the per-board arrays; a missing marble count defaults to 100
	// (no record) and a missing time to 0.
	private void loadBestScores() {

		for (int i = 0; i < DrawableTables.boardImages.length; i++) {

			bestMarblesPerBoard[i] = prefs
					.getInt("BEST_MARBLES_" + i, 100);
			bestTimePerBoard[i] = prefs.getInt("BEST_TIME_" + i, 0);
		}
	}

	/*************************** LISTENERS ******************************/

	/**
	 * Takes a screenshot and opens the share intent
	 * 
	 * @param view
	 *            The calling view
	 */
	public void shareClicked(View view) {

		// The snapshot image holds the board picture that finishMove captured at game end.
		snapshotImage.setDrawingCacheEnabled(true);

		shareBitmap(snapshotImage.getDrawingCache());

	}

	public void rateClicked(View view) {

		// Any failure to open the rating address, such as no app to handle it, is silently
		// ignored.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(getString(R.string.rate_url)));
			startActivity(intent);
		} catch (Exception e) {
		}

	}

	/**
	 * Shares a bitmap
	 * 
	 * @param bitmap
	 *            The bitmap
	 */
	private void shareBitmap(Bitmap bitmap) {

		// A view whose drawing cache is not ready can give null here.
		if (bitmap == null) {
			// Nothing to do
			return;
		}

		try {

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			// The file is overwritten on each share and lives in the app's private files
			// directory, which is why it is offered through a FileProvider content URI.
			File file = new File(this.getFilesDir(), "imarble.jpg");

			try {

				// If writing fails the share is dropped without a message.
				file.createNewFile();
				FileOutputStream fo = new FileOutputStream(file);
				fo.write(bytes.toByteArray());
				fo.close();

			} catch (IOException lException) {

				// Nothing to do
				return;
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.app_name));
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_url));

			// The authority must match the FileProvider declared for this app, or getUriForFile
			// throws and the outer catch ends the share.
			Uri imageUri = FileProvider.getUriForFile(this, "com.meldatia.app.imarble.files", file);

			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			// Grant every app that can receive the intent access to the file
			 List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
			    for (ResolveInfo resolveInfo : resInfoList) {
			        String packageName = resolveInfo.activityInfo.packageName;
			        // Grants both read and write access to the same URI for each matching package.
			        grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    }
			
			// A chooser lets the user pick the target app every time.
			startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));

		} catch (Exception e) {
		}
	}

	public void closeClicked(View view) {
		restartActivity();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void restartActivity() {

		// recreate exists from Honeycomb on; older devices finish and restart the same intent,
		// with transition animations turned off both ways.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recreate();
		} else {
			finish();
			overridePendingTransition(0, 0);
			startActivity(getIntent());
			overridePendingTransition(0, 0);

		}
	}

	// Built once per activity instance, so a new marble or background shows only after a restart,
	// which every picker triggers.
	private Hashtable<String, Drawable> drawableCache = new Hashtable<String, Drawable>();

	// Layers the chosen background, the hole and the marble into cell images, then puts each
	// highlight on top of the marble or the empty hole.
	@SuppressWarnings("deprecation")
	private void buildDrawableCache() {

		// Build cache
		Resources res = getResources();

		// Base image, using the selected board background
		Drawable mainBase = res
				.getDrawable(DrawableTables.boardBackgroundsExtended[selectedBoardBackground]);

		// Empty cell: the hole image over the board background.
		Drawable holeBase = layerDrawables(mainBase,
				res.getDrawable(R.drawable.hole));

		Drawable marble = null;
		// When selectedMarble appears in DrawableTables.marblesWithoutHole, the marble is layered
		// straight on the base without a hole underneath. Otherwise it sits on the hole image.
		if (containsSorted(selectedMarble, DrawableTables.marblesWithoutHole)) {
			marble = layerDrawables(
					mainBase,
					res.getDrawable(DrawableTables.marbleImages[selectedMarble]));

		} else {
			marble = layerDrawables(
					holeBase,
					res.getDrawable(DrawableTables.marbleImages[selectedMarble]));

		}

		// Red marks a marble that cannot jump, green the selected marble, yellow an empty landing
		// hole and dotted a marble that can jump.
		Drawable redhilite = layerDrawables(marble,
				res.getDrawable(R.drawable.hilite_red));

		Drawable greenhilite = layerDrawables(marble,
				res.getDrawable(R.drawable.hilite_green));

		Drawable yellowhilite = layerDrawables(holeBase,
				res.getDrawable(R.drawable.hilite_yellow));

		Drawable dottedhilite = layerDrawables(marble,
				res.getDrawable(R.drawable.hilite_dotted));

		// These keys must match the names read by showMarble, showHole and the highlight methods.
		drawableCache.put("marble", marble);
		drawableCache.put("hole", holeBase);
		drawableCache.put("redhilite", redhilite);
		drawableCache.put("greenhilite", greenhilite);
		drawableCache.put("yellowhilite", yellowhilite);
		drawableCache.put("dottedhilite", dottedhilite);

	}

	/**
	 * Redraws the marble board from the current cell states. Called on
	 * resume, on a new game and by the demo.
	 */
	@SuppressLint("InlinedApi")
	void restoreGame() {

		// Cells coded 3, or anything other than 1 and 2, keep whatever background they already
		// have.
		for (int idx = 0; idx < cells.length; idx++) {

			if (cells[idx] == 1) {
				// Marble
				showMarble(idx);
			} else if (cells[idx] == 2) {
				// Hole
				showHole(idx);
			}
		}

		// showStatus does nothing, so this step only blanks the clock text.
		showStatus("");
		clearTimerText();
	}

	/**
	 * Used by code to create the view hierarchy, and size the views
	 * accordingly. After calling this method, remember to perform a layout.
	 */
	void buildBoardLayout() {

		// Size the top-level view
		setViewSizeById(R.id.layoutBoard, boardPixels, boardPixels, 0);

		// ================= Size the options bar elements
		int optPixels = minDimension / 8;

		// The options bar itself
		setViewSizeById(R.id.layoutOptionsBar, 0, optPixels, 0);

		// and its buttons
		setViewsSize( optPixels, optPixels, 0, optionsBarIds);

		int padding = minDimension / 64;
		// Additional padding for the buttons
		for (int i = 0; i < optionsBarIds.length; i++) {
			findViewById(optionsBarIds[i]).setPadding(padding, padding,
					padding, padding);
		}

		setViewSizeById(R.id.textTimer, 0, 0, optPixels / 3);
		setViewSizeById(R.id.digiclock, 0, 0, optPixels / 3);
		setViewSizeById(R.id.demoText, 0, 0, minDimension / 24);

		// Clear the timer text
		clearTimerText();

		// Size and position the marble board rows
		LinearLayout boardLayout = (LinearLayout) findViewById(R.id.layoutRows);

		ViewGroup.LayoutParams layoutParams = boardLayout.getLayoutParams();
		// boardCols and boardRows cancel out except for integer rounding, so both sides are
		// boardPixels * scaleNumerator / scaleDenominator. The cell side cellSize divides that by
		// boardCols. For example, 770 px with 1/1 and 11 columns gives 70 px cells.
		layoutParams.width = boardPixels * boardCols * scaleNumerator
				/ (boardCols * scaleDenominator);
		layoutParams.height = boardPixels * boardRows * scaleNumerator
				/ (boardRows * scaleDenominator);
		boardLayout.setLayoutParams(layoutParams);

		// Size of a single marble cell
		int cellSize = boardPixels * scaleNumerator / (scaleDenominator * boardCols);

		// Adjust the moving marble
		layoutParams = movingMarble.getLayoutParams();
		// The moving marble is sized to one cell so the demo animation lines up with the buttons.
		layoutParams.height = cellSize;
		layoutParams.width = cellSize;
		movingMarble.setLayoutParams(layoutParams);

		// Add the Linear layouts
		for (int rIdx = 0; rIdx < gridSize; rIdx++) {

			// Create the row
			LinearLayout newRow = new LinearLayout(getApplicationContext());
			// Each grid row becomes a horizontal LinearLayout inside the rows layout.
			newRow.setOrientation(LinearLayout.HORIZONTAL);

			boardLayout.addView(newRow);
			// Centering lets shorter rows line up in the middle of the board.
			newRow.setGravity(Gravity.CENTER);

			for (int cIdx = 0; cIdx < gridSize; cIdx++) {

				// Row-major index: the cell in row r and column c of a gridSize-wide grid.
				int cellIndex = rIdx * gridSize + cIdx;

				// Codes 1 to 3 get a button; any other code leaves no view, so that spot takes no
				// room in its row.
				if (startCells[cellIndex] == 1 || startCells[cellIndex] == 2
						|| startCells[cellIndex] == 3) {

					addCellView(cellIndex, newRow, cellSize);
				}
			}
		}
	}

	/**
	 * Create and add a child view for a cell.
	 * 
	 * @param cellIndex
	 *            int: The cell ID
	 * @param newRow
	 *            LinearLayout: The row containing the cell
	 * @param cellSize
	 *            int: The cell size in pixels
	 */
	private void addCellView(int cellIndex, LinearLayout newRow, int cellSize) {

		// Create the button
		ImageButton cellButton = (ImageButton) getLayoutInflater().inflate(
				R.layout.cell, null);

		cellButton
				.setLayoutParams(new LinearLayout.LayoutParams(cellSize, cellSize));
		// The id equal to the cell index is what findViewById uses to get this button back.
		cellButton.setId(cellIndex);

		cellButton.setOnClickListener(new CellClickListener());

		newRow.addView(cellButton);

		if (startCells[cellIndex] == 1) {
			// Marble
			showMarble(cellIndex);
		} else if (startCells[cellIndex] == 2) {
			// Hole
			showHole(cellIndex);
		} else if (startCells[cellIndex] == 3) {

			// INVISIBLE keeps the button's space, so the marbles around a hidden spot stay
			// aligned.
			cellButton.setVisibility(View.INVISIBLE);
		}
	}

	// Copies sourceArr.length values; destArr must be at least that long.
	void copyArray(int[] sourceArr, int[] destArr) {
		for (int i = 0; i < sourceArr.length; i++)
			destArr[i] = sourceArr[i];
	}

	// Works only because cell buttons use their cell index as view id.
	ImageButton findCellButton(int cellID) {

		return ((ImageButton) findViewById(cellID));
	}

	// Green highlight plus the flag that lets the next hole tap move this marble.
	void highlightSelectable(int cell) {

		setBackgroundCompat(findCellButton(cell),
				drawableCache.get("greenhilite"));

		selectionActive = true;

	}

	// Red highlight; clearing selectionActive makes the next hole tap do nothing.
	void highlightInvalid(int cell) {

		setBackgroundCompat(findCellButton(cell),
				drawableCache.get("redhilite"));

		selectionActive = false;
	}

	void highlightHint(int cell) {
		// showHints is only ever set true in loadPreferences, so the yellow and dotted hints show
		// in play as well. The plain hole branch is taken only when that flag is false outside the
		// demo.
		if (gameState == stateDemo || showHints) {
			setBackgroundCompat(findCellButton(cell),
					drawableCache.get("yellowhilite"));
		} else {
			showHole(cell);
		}
	}

	// Same rule as highlightHint, but with the dotted image used for marbles that can jump.
	void highlightDottedHint(int cell) {
		if (gameState == stateDemo || showHints) {
			setBackgroundCompat(findCellButton(cell),
					drawableCache.get("dottedhilite"));
		} else {
			showHole(cell);
		}
	}

	/**
	 * Draws the marble on a cell
	 * 
	 * @param cell
	 *            int. The cell Id
	 */
	void showMarble(int cell) {

		setBackgroundCompat(findCellButton(cell),
				drawableCache.get("marble"));

	}

	/**
	 * Draws a cell as a hole
	 * 
	 * @param cell
	 *            int. CellView Id
	 */
	void showHole(int cell) {

		setBackgroundCompat(findCellButton(cell), drawableCache.get("hole"));
	}

	// Left empty, so the demo's status messages are not shown anywhere.
	void showStatus(String text) {
		// do nothing
	}

	/*******************************************
	 * GAME LOGIC
	 ************************************************/

	/**
	 * Moves a marble from one position to another. Uses moving marble to
	 * animate the movement in demo mode.
	 * 
	 * @param moveFrom
	 * @param moveOver
	 * @param moveTo
	 */
	void moveMarble(int moveFrom, int moveOver, int moveTo) {
		// Count a new move unless the same marble keeps jumping

		if (lastDestination != moveFrom || lastDestination == -1) {
			// Example: a marble jumps 40 to 42, then 42 to 44; the second call sees
			// lastDestination 42 equal to moveFrom, so moveCount rises only once for the chain.
			moveCount++;
		}

		// Store values to class fields
		this.moveFrom = moveFrom;
		this.moveOver = moveOver;
		this.lastDestination = moveTo;

		// Only real play is recorded for undo; demo moves are not pushed.
		if (gameState == statePlaying) {
			// Add the undo step
			undoStack.add(new int[] { moveFrom, moveOver, moveTo });
		}

		// Animate the moving marble only in demo mode

		int[] mainCoord = new int[2];
		// Screen positions of the board and both cells; the animation offsets are taken relative
		// to the board because the moving marble is a child of layoutBoard.
		View frameLayout = findViewById(R.id.layoutBoard);
		frameLayout.getLocationOnScreen(mainCoord);

		int[] startCoord = new int[2];
		ImageButton fromButton = findCellButton(moveFrom);
		fromButton.getLocationOnScreen(startCoord);

		int[] endCoord = new int[2];
		ImageButton toButton = findCellButton(moveTo);
		toButton.getLocationOnScreen(endCoord);

		
			// Outside the demo the board updates at once without animation.
			if (gameState != stateDemo) {

				finishMove();

			} else {

				// Moves the marble image from the start cell's offset to the target cell's offset
				// within the board.
				TranslateAnimation move = new TranslateAnimation(
						startCoord[0] - mainCoord[0],
						endCoord[0] - mainCoord[0], startCoord[1] - mainCoord[1],
						endCoord[1] - mainCoord[1]);

				// 500 ms fits inside the one-second demo tick, so each step's animation ends
				// before the next tap.
				move.setDuration(500);
				move.setFillAfter(false);

				move.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

						// Reads the field, which holds the same value as the parameter, to empty
						// the start cell while the image travels.
						showHole(MarbleActivity.this.moveFrom);
						movingMarble.setVisibility(View.VISIBLE);
						// Disabled for the flight and enabled again in finishMove.
						findViewById(R.id.layoutMain).setEnabled(false);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						finishMove();
					}
				});

				movingMarble.startAnimation(move);

		}
	}

	@SuppressLint("InlinedApi")
	private void finishMove() {
		// Undoes the animation setup, and does nothing harmful when no animation ran.
		findViewById(R.id.layoutMain).setEnabled(true);
		movingMarble.clearAnimation();
		movingMarble.setVisibility(View.INVISIBLE);

		showHole(moveOver);
		showMarble(lastDestination);

		// update logical matrix
		cells[moveFrom] = cells[moveOver] = 2;
		cells[lastDestination] = 1;
		// Clearing the selection means the next tap on a hole does nothing until a marble is
		// chosen again.
		selectedCell = -1;
		marblesLeft--;

		refreshBoard();
		// The game ends as soon as no marble anywhere can jump.
		gameOver = noMovesLeft();

		if (gameOver) {

			// After the last demo tap, demoStepRunnable has already set stateEnded before the
			// animation calls finishMove, so the demo shows no win screen and saves no record.
			if (gameState != stateEnded) {
				// Checked before saveBestScore overwrites the best values, and kept final for the
				// animation listener.
				final boolean isRecord = isRecordBeaten();

				if (isRecord) {
					saveBestScore("");
				}

				stopGame();
				// With the resume flag and LAST_BOARD cleared, the next start begins a fresh game.
				setResumeFlag(false);
				saveInt("LAST_BOARD", -1);

				hideView( R.id.btnUndo);

				// The click guard covers the board while the win effects play.
				showView(R.id.clickGuard);

				// Game over effects
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.pulse);

				anim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						// Same scale as the board list: marblesLeft 1 gives starCount 0 and 5
						// stars, marblesLeft 3 gives 3 stars, and 6 or more left gives 1 star.
						int starCount = MarbleActivity.this.marblesLeft - 1;

						if (starCount > 4) {
							starCount = 1;
						} else {
							starCount = 5 - starCount;
						}

						starsImage.setImageResource(ScoreItem
								.getImageId(starCount));

						View board = findViewById(R.id.layoutBoard);

						// Captures the finished board into the snapshot image that shareClicked
						// later sends.
						board.setDrawingCacheEnabled(true);
						snapshotImage.setImageBitmap(board.getDrawingCache());

						setTiledBackground(R.id.imgSnapshot,
								DrawableTables.bigScreenImages[selectedScreen]);

						TextView time = ((TextView) findViewById(R.id.txtTime));
						time.setText(MarbleActivity
								.formatTime(elapsedSeconds));
						// The record icon appears beside the time only when this game set a new
						// record.
						time.setCompoundDrawablesWithIntrinsicBounds(
								isRecord ? R.drawable.records : 0, 0, 0, 0);

						showViews( new int[] { 
								R.id.layoutWin });
					}
				});

				findViewById(R.id.layoutBoard).startAnimation(anim);
			}

		} else {
			// Keep the marble selected when it can jump again

			if (canJump(lastDestination)) {
				// The same marble can jump again, so it is re-selected with sound muted for that
				// call and the user's mute setting put back afterwards.
				boolean muteState = isMuted;
				isMuted = true;
				selectCell(lastDestination);
				isMuted = muteState;

			}
		}
	}

	/**** Animation helpers ***/

	/**
	 * Scales an item from 0 % height to 100% height.
	 * 
	 * @param layoutID
	 *            The item to scale
	 */
	void animateGrowY(int layoutID, int duration) {

		// Arguments are fromX, toX, fromY, toY and a pivot at 0,0, so the view unfolds downward
		// from its top edge.
		Animation scale = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
				0f, 0f);

		scale.setDuration(duration);
		findViewById(layoutID).startAnimation(scale);
	}

	/**
	 * Scales an item from 100 % height to 0% height.
	 * 
	 * @param layoutID
	 *            The item to scale
	 */
	void animateShrinkY(int layoutID, int duration) {

		// Collapses toward the top edge; the view itself is hidden separately by the caller.
		Animation scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
				0f, 0f);

		scale.setDuration(duration);
		findViewById(layoutID).startAnimation(scale);
	}

	/**
	 * Scales an item from 0% width to 100% width.
	 * 
	 * @param layoutID
	 *            The item to scale
	 */
	void animateGrowX(int layoutID, int duration) {

		Animation scale = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
				0f, 0f);

		scale.setDuration(duration);
		findViewById(layoutID).startAnimation(scale);
	}

	/**
	 * Scales an item from 100% width to 0% width.
	 * 
	 * @param layoutID
	 *            The item to scale
	 */
	void animateShrinkX(int layoutID, int duration) {

		Animation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
				0f, 0f);

		scale.setDuration(duration);
		findViewById(layoutID).startAnimation(scale);
	}

	/**
	 * Hides popup menu when click guard is clicked
	 * 
	 * @param view
	 */
	public void popupClickGuardClicked(View view) {
		// Resumes only a game that was paused from play, then closes the popup.
		if (gameState == statePaused && (lastState == statePlaying)) {
			resumeGame();
		}
		this.hideOptions(null);
	}

	public void hideOptions(View view) {

		if (popupLocked) {
			hidePopups();
			return;
		}

		// Shrinks along the same axis the popup grew on in toggleSubMenu: vertical in portrait,
		// horizontal in landscape.
		if (isVisible(R.id.popupOptions)) {
			if (isPortrait()) {
				animateShrinkY( R.id.popupOptions, popupAnimMs);
			} else {
				animateShrinkX( R.id.popupOptions, popupAnimMs);
			}

			// Hiding waits until the shrink animation has finished, so the animation stays
			// visible.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					hidePopups();
				}
			}, popupAnimMs);
		}
	}

	/**
	 * Hides popups.
	 */
	void hidePopups() {

		hideViews( popupIds);
	}

	/**
	 * 
	 * @param menuID
	 *            : Shows the specified menu, or hides it if already shown
	 */
	public void toggleSubMenu( int menuID) {

		// A second request for the open menu closes it.
		if (isVisible(menuID)) {
			hideOptions(null);
		} else {
			if (!popupLocked) {
				if (isPortrait()) {
					animateGrowY( R.id.popupOptions, popupAnimMs);
				} else {
					animateGrowX( R.id.popupOptions, popupAnimMs);
				}
			}
			// Other popups are hidden before the chosen menu, the options container and the click
			// guard are shown.
			hidePopups();
			showViews( menuID, R.id.popupOptions, R.id.popupClickGuard);
		}
	}

	// True while the board list is open, since that menu hides the colour row.
	private boolean isOptionsPopupOnly() {
		return isVisible(R.id.popupOptions)
				&& !isVisible(R.id.layoutColors);
	}

	// colorMode holds the drawable id of the chosen colour icon, -1 before any choice, and is
	// saved as COLOR_ICON; scrollPositions and the scroll fields keep each picker's first visible
	// item, with favScroll starting at -1.
	int colorMode = -1;// unselected
	GridView colorGrid = null;
	ImageChoiceAdapter colorAdapter = null;
	HashMap<Integer, Integer> scrollPositions = new HashMap<Integer, Integer>();
	int marbleScroll = 0, boardScroll = 0, screenScroll = 0, favScroll = -1;

	// Opens the colour picker with its icon row; tapping it while the picker is open closes it
	// through onBackPressed.
	public void showColorOptions(View view) {

		// Options visible and not options-only means the colour row is showing, so the picker is
		// already open.
		if (isVisible(R.id.popupOptions) && !isOptionsPopupOnly()) {
			onBackPressed();
			return;
		}

		pauseGame();
		hidePopups();

		this.subMenuGrid.setBackgroundResource(0);

		// The icon row and its adapter are built on first use and reused afterwards.
		if (colorGrid == null) {
			// Create the icon grid

			colorGrid = ((GridView) findViewById(R.id.gridColors));

			int padding = minDimension / 64;
			int colorGridSize = minDimension - 2 * padding;

			// Icon order sets the selected positions used in applyColorMode: marble 0, board 1,
			// screen 2, favourites 3, with the add icon sharing 3.
			final Integer[] icons = new Integer[] { R.drawable.color_marble,
					R.drawable.color_board, R.drawable.color_screen,
					R.drawable.color_fav, R.drawable.fav_add };

			colorAdapter = new ImageChoiceAdapter(this, icons, -1,
					colorGridSize / 5, colorGridSize / 40);

			colorGrid.setPadding(padding, padding, padding, padding);
			colorGrid.setNumColumns(5);

			colorGrid.setAdapter(colorAdapter);

			colorGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Remembers where the grid being left was scrolled before switching
							// modes.
							scrollPositions.put(colorMode,
									subMenuGrid.getFirstVisiblePosition());

							// The mode is saved first because applyColorMode reads it back from
							// prefs.
							colorMode = icons[position];
							saveInt("COLOR_ICON", colorMode);
							applyColorMode(true);
						}
					});
		}

		showView(R.id.layoutColors);
		toggleSubMenu( R.id.popupSubMenu);
		// Called with false so reopening after the add icon only shows favourites instead of
		// adding again.
		applyColorMode(false);
	}

	/**
	 * Shows the appropriate grid, updates the color icons, scrolls the grid to
	 * the appropriate position
	 * 
	 * @param isNew
	 *            .: boolean. Designates if the add fav button is pressed to add
	 *            to favourites.
	 */
	private void applyColorMode(boolean isNew) {

		// Reads COLOR_ICON rather than the field; with nothing saved the favourites list opens.
		colorMode = prefs.getInt("COLOR_ICON", R.drawable.color_fav);

		switch (colorMode) {

		case R.drawable.color_marble:
			colorAdapter.setSelectedPosition(0);
			this.showMarbleGrid();
			scrollToSavedPosition();
			break;
		case R.drawable.color_board:
			colorAdapter.setSelectedPosition(1);
			this.showBoardGrid();
			scrollToSavedPosition();
			break;
		case R.drawable.color_screen:
			colorAdapter.setSelectedPosition(2);
			this.showScreenGrid();
			scrollToSavedPosition();
			break;
		case R.drawable.color_fav:
			colorAdapter.setSelectedPosition(3);
			this.showFavoritesGrid();
			scrollToFavorite();
			break;
		// The add icon adds the current look and shows favourites when clicked, and only shows
		// favourites when the picker is reopened.
		case R.drawable.fav_add:
			colorAdapter.setSelectedPosition(3);
			if (isNew) {
				this.addCurrentToFavorites();
			} else {
				this.showFavoritesGrid();
			}
			break;
		default:
			colorAdapter.setSelectedPosition(0);
			showMarbleGrid();
			break;
		}
	}

	private void scrollToSavedPosition() {

		try {
			// Uses the remembered scroll for this mode, or else the adapter's selected item; any
			// exception, such as a failed cast, leaves the scroll unchanged.
			int pos = scrollPositions.containsKey(colorMode) ? scrollPositions
					.get(colorMode)
					: ((ImageChoiceAdapter) subMenuGrid.getAdapter())
							.getSelectedPosition();

			subMenuGrid.setSelection(pos);
		} catch (Exception e) {
			// Nothing to do
		}
	}

	private void scrollToFavorite() {

		try {
			// With no saved scroll, jumps to the highlighted favourite, or to the top when the
			// grid has no adapter.
			int pos = scrollPositions.containsKey(colorMode) ? scrollPositions
					.get(colorMode)
					: subMenuGrid.getAdapter() == null ? 0
							: ((MarbleBoardAdapter) subMenuGrid.getAdapter())
									.getHighlightedPosition();

			subMenuGrid.setSelection(pos);
		} catch (Exception e) {

			// Nothing to do
		}
	}

	// Created once and kept, so its selected marble is the one from the first opening until the
	// activity restarts.
	ImageChoiceAdapter marbleAdapter = null;

	private void showMarbleGrid() {

		int padding = minDimension / 64;
		int popupSize = minDimension - 2 * padding;

		// Each picker needs a restart to apply its choice, so building the adapter once per
		// activity keeps its selected index correct.
		if (marbleAdapter == null) {
			marbleAdapter = new ImageChoiceAdapter(this,
					DrawableTables.marbleImages, selectedMarble, popupSize / 4,
					popupSize / 32);

			// The selector background is the screen image when selectedBoardBackground is below 4,
			// and the board background itself otherwise.
			marbleAdapter
					.setSelectorResId(selectedBoardBackground < 4 ? DrawableTables.bigScreenImages[selectedScreen]
							: DrawableTables.boardBackgroundsExtended[selectedBoardBackground]);
		}

		subMenuGrid.setPadding(padding, padding, padding, padding);

		subMenuGrid.setNumColumns(4);

		subMenuGrid.setAdapter(marbleAdapter);
		subMenuGrid.setOnItemLongClickListener(null);
		subMenuGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// restartGame saves an active game first, so the new marble applies to the
						// same game.
						selectedMarble = position;
						saveInt("SELECTED_MARBLE", selectedMarble);
						restartGame();
					}
				});

		// Position 0 is the top already, so only a later scroll is restored.
		if (marbleScroll > 0) {
			subMenuGrid.setSelection(marbleScroll);
		}

	}

	// Board background picker adapter, built once per activity.
	ImageChoiceAdapter boardAdapter = null;

	private void showBoardGrid() {

		int padding = minDimension / 64;
		int popupSize = minDimension - 2 * padding;

		// Background choices come from boardBackgroundImages, while the drawable cache draws from
		// boardBackgroundsExtended at the same index.
		if (boardAdapter == null) {
			boardAdapter = new ImageChoiceAdapter(this,
					DrawableTables.boardBackgroundImages,
					selectedBoardBackground, popupSize / 4, popupSize / 32);
		}

		subMenuGrid.setBackgroundResource(0);

		subMenuGrid.setPadding(padding, padding, padding, padding);

		subMenuGrid.setNumColumns(4);

		subMenuGrid.setAdapter(boardAdapter);
		subMenuGrid.setOnItemLongClickListener(null);
		subMenuGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						selectedBoardBackground = position;
						saveInt("SELECTED_BOARD_BACKGROUND",
								selectedBoardBackground);
						restartGame();
					}
				});

		if (boardScroll > 0) {
			subMenuGrid.setSelection(boardScroll);
		}
	}

	// Screen picker adapter, built once per activity.
	ImageChoiceAdapter screenAdapter = null;

	private void showScreenGrid() {

		int padding = minDimension / 64;
		int popupSize = minDimension - 2 * padding;

		if (screenAdapter == null) {
			screenAdapter = new ImageChoiceAdapter(this,
					DrawableTables.screenImages, selectedScreen,
					popupSize / 4, popupSize / 32);
		}

		subMenuGrid.setBackgroundResource(0);

		subMenuGrid.setPadding(padding, padding, padding, padding);

		subMenuGrid.setNumColumns(4);

		subMenuGrid.setAdapter(screenAdapter);
		subMenuGrid.setOnItemLongClickListener(null);
		subMenuGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						selectedScreen = position;
						saveInt("SELECTED_SCREEN", selectedScreen);
						restartGame();
					}
				});

		if (screenScroll > 0) {
			subMenuGrid.setSelection(screenScroll);
		}
	}

	// Favourites adapter over the favorites list, built once and then updated in place.
	MarbleBoardAdapter favAdapter = null;

	// Twelve entries separated by ';', each three comma-separated numbers that FavoriteEntry
	// parses; used when FAVS is empty.
	String defaultFavorites =
	// Default favourites
	"0,4,0;10,0,30;5,36,6;7,0,28;19,34,7;2,46,21;3,56,3;63,0,1;4,0,5;70,0,4;6,35,20;18,1,74";

	// Grid order of favourites; new entries go to the front.
	ArrayList<FavoriteEntry> favorites = new ArrayList<FavoriteEntry>();

	private void showFavoritesGrid() {

		// -1 when the current marble, background and screen combination is not a favourite.
		int favIdx = indexOfFavorite(new FavoriteEntry(selectedMarble,
				selectedBoardBackground, selectedScreen));

		int padding = minDimension / 64;
		int popupSize = minDimension - 2 * padding;

		if (favAdapter == null) {

			// Reads FAVS only when the adapter is first built; later changes edit the same list in
			// memory.
			loadFavorites();

			favAdapter = new MarbleBoardAdapter(context, R.layout.fav_list_item,
					favorites, popupSize / 4, favIdx);

		}
		// The highlight is updated on every show, since the current combination may have changed.
		favAdapter.setHighlightedPosition(favIdx);
		subMenuGrid.setBackgroundResource(0);
		subMenuGrid.setPadding(padding, padding, padding, padding);
		subMenuGrid.setNumColumns(4);
		subMenuGrid.setAdapter(favAdapter);
		subMenuGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Applies all three parts of the favourite with a single commit, then
						// restarts to redraw.
						FavoriteEntry newFav = favorites.get(position);

						selectedMarble = newFav.getMarbleIndex();
						selectedBoardBackground = newFav.getBoardIndex();
						selectedScreen = newFav.getScreenIndex();

						SharedPreferences.Editor edit = prefs.edit();
						edit.putInt("SELECTED_MARBLE", selectedMarble);
						edit.putInt("SELECTED_BOARD_BACKGROUND",
								selectedBoardBackground);
						edit.putInt("SELECTED_SCREEN", selectedScreen);
						edit.commit();
						restartGame();

					}
				});

		subMenuGrid
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapterView,
							final View view, final int position, long id) {

						// Long press opens a delete dialog showing a picture of the pressed item.
						final View popupView = View.inflate(
								MarbleActivity.this.context,
								R.layout.delete_confirm, null);

						view.setDrawingCacheEnabled(true);
						((ImageView) popupView
								.findViewById(R.id.imgSnapshot))
								.setImageBitmap(view.getDrawingCache());

						final AlertDialog dialog = new AlertDialog.Builder(
								MarbleActivity.this.context).setView(popupView)
								.show();

						popupView.findViewById(R.id.imgClose)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										dialog.dismiss();
									}
								});

						// Deleting removes the entry, saves the list and rebuilds the grid before
						// closing the dialog.
						popupView.findViewById(R.id.imgDelete)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// position is the long-pressed one. The grid is rebuilt
										// afterwards so the positions match the list again.
										favorites.remove(position);
										saveFavorites();
										showFavoritesGrid();
										dialog.dismiss();
									}
								});

						return true;
					}
				});

		// favScroll starts at -1, so the first showing does not scroll.
		if (favScroll > 0) {
			subMenuGrid.setSelection(favScroll);
		}
	}

	private int indexOfFavorite(FavoriteEntry entry) {
		// Favourites are equal when their string forms match, so this is also the duplicate check.
		String newFav = entry.toString();
		for (int i = 0; i < favorites.size(); i++) {
			if (favorites.get(i).toString().equals(newFav)) {
				return i;
			}

		}
		return -1;
	}

	private void loadFavorites() {
		String favoriteStr = prefs.getString("FAVS", "");

		// Empty covers both a first start and deleting every favourite, so the defaults come back
		// the next time the list is loaded.
		if (favoriteStr.isEmpty()) {
			favoriteStr = defaultFavorites;
			saveString("FAVS", favoriteStr);
		}

		// Each ';'-separated part becomes one entry.
		String[] favsArr = favoriteStr.split(";");
		favorites.clear();
		for (int i = 0; i < favsArr.length; i++) {
			favorites.add(new FavoriteEntry(favsArr[i]));
		}
	}

	private void saveFavorites() {
		if (favorites.isEmpty()) {
			saveString("FAVS", "");
		} else {
			// join uses each entry's toString, the same form FavoriteEntry parses back.
			saveString("FAVS", TextUtils.join(";", favorites));
		}
	}

	public void addCurrentToFavorites() {

		FavoriteEntry favEntry = new FavoriteEntry(selectedMarble,
				selectedBoardBackground, selectedScreen);
		int idx = indexOfFavorite(favEntry);

		// An existing combination is not added twice; it is only highlighted.
		if (idx == -1) {
			favorites.add(0, favEntry);
			saveFavorites();
		}

		showFavoritesGrid();
		// After the rebuild the highlight points at the current combination, position 0 when it
		// was just added.
		idx = favAdapter.getHighlightedPosition();

		if (idx > -1) {
			subMenuGrid.setSelection(idx);
			favAdapter.setBlinkingPosition(idx);

		}
	}

	/*
	 * Prev button clicked
	 */
	public void btnPrevClicked(View view) {

		// Cycles backward marble, favourites, screen, board, marble, remembering the scroll of the
		// grid being left; in add or unselected mode nothing happens.
		switch (colorMode) {
		case R.drawable.color_marble:

			colorMode = R.drawable.color_fav;

			marbleScroll = subMenuGrid.getFirstVisiblePosition();
			showFavoritesGrid();

			break;
		case R.drawable.color_board:
			colorMode = R.drawable.color_marble;

			boardScroll = subMenuGrid.getFirstVisiblePosition();
			showMarbleGrid();
			break;

		case R.drawable.color_screen:
			colorMode = R.drawable.color_board;

			screenScroll = subMenuGrid.getFirstVisiblePosition();
			showBoardGrid();
			break;
		case R.drawable.color_fav:

			colorMode = R.drawable.color_screen;

			favScroll = subMenuGrid.getFirstVisiblePosition();
			showScreenGrid();
			break;
		}

	}

	/*
	 * Next button clicked
	 */
	public void btnNextClicked(View view) {

		// Cycles forward marble, board, screen, favourites, marble, with the same scroll
		// bookkeeping.
		switch (colorMode) {
		case R.drawable.color_marble:

			colorMode = R.drawable.color_board;

			marbleScroll = subMenuGrid.getFirstVisiblePosition();
			showBoardGrid();
			break;
		case R.drawable.color_board:

			colorMode = R.drawable.color_screen;

			boardScroll = subMenuGrid.getFirstVisiblePosition();
			showScreenGrid();
			break;
		case R.drawable.color_screen:
			colorMode = R.drawable.color_fav;

			screenScroll = subMenuGrid.getFirstVisiblePosition();
			showFavoritesGrid();
			break;

		case R.drawable.color_fav:

			colorMode = R.drawable.color_marble;

			favScroll = subMenuGrid.getFirstVisiblePosition();
			showMarbleGrid();
			break;
		}

	}

	/**
	 * Checks if the player beat the record
	 * 
	 * @return boolean. True if game should be saved
	 */
	private boolean isRecordBeaten() {

		// A record is the first result, fewer marbles, or the same count in less time. Example:
		// best 2 in 300 s; a game with marblesLeft - 1 equal to 2 in 250 s beats it.
		return ((bestMarbles == 100
				|| (marblesLeft - 1 < bestMarbles) || ((marblesLeft - 1 == bestMarbles) && (elapsedSeconds < bestTime))));
	}

	/*************** Scoring ************/
	public static String formatTime(int seconds) {
		// Example: 3725 seconds gives 01:02:05; hours wrap at 24, so 90000 seconds shows 01:00:00.
		int secondsPart = seconds % 60;
		int minutesPart = seconds / 60 % 60;

		return String.format("%02d:%02d:%02d", seconds / 3600 % 24,
				minutesPart, secondsPart);

	}

	/**
	 * Loads saved score
	 */
	private void loadBestScore() {

		// Keys end in the board index, so each board keeps its own record; 100 means none.
		bestMarbles = prefs.getInt("BEST_MARBLES_" + selectedBoard,
				100);
		bestMoves = prefs.getInt("BEST_MOVES_" + selectedBoard, 0);
		bestTime = prefs.getInt("BEST_TIME_" + selectedBoard, 0);
		scorerName = prefs.getString("SCORER_" + selectedBoard, "");
	}

	/**
	 * Saves the round's current scoring
	 */
	private void saveBestScore(String name) {

		// Stores marblesLeft - 1, the same value isRecordBeaten compares against.
		bestMarbles = marblesLeft - 1;
		bestMoves = moveCount;
		bestTime = elapsedSeconds;
		scorerName = name;

		// All four values go in one commit.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("BEST_MARBLES_" + selectedBoard, bestMarbles);
		editor.putInt("BEST_MOVES_" + selectedBoard, bestMoves);
		editor.putInt("BEST_TIME_" + selectedBoard, bestTime);
		editor.putString("SCORER_" + selectedBoard, scorerName);
		editor.commit();
	}

	/**
	 * Mute/unmute button clicked
	 * 
	 * @param view
	 */
	public void btnSoundClicked(View view) {
		hidePopups();

		// The mute choice is saved so loadPreferences restores it.
		isMuted = !isMuted;
		saveBoolean("IS_MUTE", isMuted);

		// The click plays only after unmuting, confirming that sound is back.
		if (!isMuted) {

			playClickSound();
		}

		updateSoundIcon();
	}

	/**
	 * Updates mute button icon according to the current mute state
	 */
	void updateSoundIcon() {

		// The pressed icon shows while muted.
		int res = isMuted ? R.drawable.ic_mute_button_pressed
				: R.drawable.ic_mute_button;

		((ImageView) findViewById(R.id.btnSound))
				.setImageResource(res);
	}

	/**
	 * Demo mute button clicked
	 * 
	 * @param view
	 */
	public void btnDemoSoundClicked(View view) {

		// Same toggle as btnSoundClicked, but it updates the demo bar's icon.
		isMuted = !isMuted;
		saveBoolean("IS_MUTE", isMuted);
		if (!isMuted) {

			playClickSound();
		}

		updateDemoSoundIcon();
	}

	/**
	 * Updates demo mute button icon according to the current mute state
	 */
	void updateDemoSoundIcon() {
		int res = isMuted ? R.drawable.demo_mute_button_pressed
				: R.drawable.demo_mute_button;
		((ImageView) findViewById(R.id.btnDemoSound))
				.setImageResource(res);
	}

	/**
	 * Closes help
	 * 
	 * @param view
	 */
	public void closeHelpClicked(View view) {
		playClickSound();
		hideViews( new int[] { R.id.layoutHelp });
		// Help paused a game through pauseGame, so closing it resumes play.
		resumeGame();
	}

	/**
	 * Closes help and runs the demo
	 * 
	 * @param view
	 */
	public void imgDemoClicked(View view) {
		playClickSound();
		hideViews( new int[] { R.id.layoutHelp });
		// Stops the rotating demo picture started by showHelp.
		findViewById(R.id.imgDemoBase).clearAnimation();

		// The demo starts half a second after help closes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startDemo();
			}
		}, 500);

	}

	/**
	 * Shows help screen
	 * 
	 * @param view
	 */
	public void showHelp(View view) {
		// pauseGame also saves the game before help covers the board.
		pauseGame();
		hidePopups();
		showViews( new int[] { R.id.layoutHelp });
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_image);
		findViewById(R.id.imgDemoBase)
				.startAnimation(anim);

	}

	/**
	 * Loads preferences
	 */
	private void loadPreferences() {
		isMuted = prefs.getBoolean("IS_MUTE", false);
		soundStarted = false;

		selectedBoard = prefs.getInt("SELECTED_BOARD", 0);
		selectedScreen = prefs.getInt("SELECTED_SCREEN", 0);

		// Hints are always on, so highlightHint and highlightDottedHint always draw their images.
		showHints = true;

		selectedMarble = prefs.getInt("SELECTED_MARBLE", 0);
		// Background index 4 is the default when none was chosen.
		selectedBoardBackground = prefs.getInt(
				"SELECTED_BOARD_BACKGROUND", 4);
	}

	public void btnUndoClicked(View view) {
		// With an empty stack the button does nothing.
		if (undoStack.size() > 0) {

			int[] undoCoords = undoStack.remove(undoStack.size() - 1);
			undoMove(undoCoords);

		}
	}

	private void undoMove(int[] undoCoords) {

		// Clears any highlights before the three cells are redrawn.
		refreshBoard();

		marblesLeft++;
		moveCount--;
		selectedCell = -1;

		int moveFrom = undoCoords[0];
		int moveOver = undoCoords[1];
		int moveTo = undoCoords[2];

		showMarble(moveFrom);
		showMarble(moveOver);
		showHole(moveTo);

		// Reverses finishMove: start and jumped cells get marbles back and the landing cell is a
		// hole again.
		cells[moveFrom] = 1;
		cells[moveOver] = 1;
		cells[moveTo] = 2;

	}

	/**
	 * Checks if marble at index canJump to existing hole
	 * 
	 * @param idx
	 *            int: The index to check
	 * @return boolean: True if can jump, false if not
	 */
	boolean canJump(int idx) {

		boolean jumpExists = false;
		// Rows are 11 cells apart, so vertical jumps use steps of 11 and 22. Example: a marble at
		// 40 with a marble at 51 and a hole at 62 can jump down when no earlier direction
		// succeeded.
		if (cells[idx] == 1) {

			if (idx >= 13 && cells[idx - 2] == 2 && cells[idx - 1] == 1) {
				// Check left
				jumpExists = true;

			} else if (idx <= 108 && cells[idx + 2] == 2
					&& cells[idx + 1] == 1) {
				// Check right
				jumpExists = true;

			} else if (idx >= 34 && cells[idx - 22] == 2
					&& cells[idx - 11] == 1) {
				// Check up
				jumpExists = true;

			} else if (idx <= 87 && cells[idx + 22] == 2
					&& cells[idx + 11] == 1) {
				jumpExists = true;
				// Check down
			}
		}

		return jumpExists;
	}

	/**
	 * Refreshes markers, showing holes
	 */
	void refreshBoard() {

		// Clear hint background and refresh to show marbles
		for (int idx = 0; idx < cells.length; idx++) {
			// Resets marbles and holes to their plain images, removing every highlight.
			if (cells[idx] == 2) {

				// hide hint and show hole
				showHole(idx);
			} else if (cells[idx] == 1) {

				// hide hint and show marbles
				showMarble(idx);
			}

		}
	}

	/**
	 * Highlights all marbles that can jump, while at most one move has been
	 * made
	 */
	private void highlightRemainingJumps() {

		// Hints show only while at most one marble has been taken: with startMarbles 10 and
		// marblesLeft 9 they appear, and after the next jump they do not.
		if (startMarbles - marblesLeft <= 1) {

			for (int idx = 0; idx < cells.length; idx++) {

				if (canJump(idx)) {
					// Highlight
					highlightDottedHint(idx);
				}
			}
		}
	}

	/**
	 * Indicates possible targets for the marble at idx
	 * 
	 * @param idx
	 *            int. The the marble to check
	 */
	private void highlightJumpsFrom(int idx) {

		if (cells[idx] == 1) {

			// Separate ifs, unlike canJump, so every possible landing hole is marked.
			if (idx >= 13 && cells[idx - 2] == 2 && cells[idx - 1] == 1) {
				// Check left
				highlightHint(idx - 2);
			}
			if (idx <= 108 && cells[idx + 2] == 2 && cells[idx + 1] == 1) {
				// Check right
				highlightHint(idx + 2);
			}
			if (idx >= 34 && cells[idx - 22] == 2 && cells[idx - 11] == 1) {
				// Check up

				highlightHint(idx - 22);
			}
			if (idx <= 87 && cells[idx + 22] == 2 && cells[idx + 11] == 1) {
				// Check down

				highlightHint(idx + 22);
			}
		}
	}

	/**
	 * Returns true if there are no moves left
	 * 
	 * @return True if there are no moves.
	 */
	private boolean noMovesLeft() {

		boolean noMoves = true;
		// Scans rows 1 to 9 and columns 1 to 9 of the gridSize-wide grid for any marble that can
		// jump.
		for (int row = 1; row < 10; row++) {

			for (int column = 1; column < 10; column++) {

				if (canJump(row * gridSize + column)) {
					noMoves = false;
					// Leaves only the inner loop; the result is already false and stays so.
					break;
				}
			}
		}

		return noMoves;
	}

	/**
	 * Start/stop button pressed
	 * 
	 * @param view
	 */

	public void btnStartStopClicked(View view) {

		// Idle starts a game; playing or paused stops it and restarts without resume; demo, paused
		// demo or ended cancels the demo and restarts.
		if (gameState == stateIdle) {
			startNewGame();
		} else if (gameState != stateEnded && gameState != stateDemoPaused
				&& gameState != stateDemo) {
			// game active or paused
			stopGame();

			setResumeFlag(false);
			restartActivity();

		} else {
			// demo running || ended
			if (demoTimer != null) {
				demoTimer.cancel();

				demoTimer = null;
			}
			restartActivity();

		}

	}

	public void startNewGame() {

		// Move used by player
		elapsedSeconds = 0;
		moveCount = 0;
		// Clear the marbles array
		copyArray(startCells, cells);
		// A new game drops all undo steps from the last one.
		undoStack.clear();
		// Reset marble counter
		marblesLeft = startMarbles;
		// Restore the board
		restoreGame();
		showView( R.id.btnUndo);
		gameOver = false;
		gameState = statePlaying;

		// Create the timer
		gameTimer = new Timer();
		// First tick after one second, then every second; ticks count only while statePlaying.
		gameTimer.scheduleAtFixedRate(new GameTimerTask(), 1000, 1000);
		startStopButton.setImageResource(R.drawable.stop);

	}

	private void pauseGame() {

		// Only a playing game is paused and saved; the timer keeps running but GameTimerTask skips
		// its ticks, so the clock stops.
		if (gameState == statePlaying) {
			lastState = gameState;
			gameState = statePaused;
			saveGame();
		}
	}

	private void resumeGame() {

		// Resumes only a pause that pauseGame made from play.
		if (gameState == statePaused && lastState == statePlaying) {
			gameState = statePlaying;
		}
	}

	/**
	 * Clears the timer text.
	 */
	private void clearTimerText() {

		timerText.setText("");
	}

	/**
	 * Stops a game round.
	 */
	private void stopGame() {

		// Stopping play returns to idle; stopping a demo leaves it ended.
		if (gameState == statePlaying || gameState == statePaused) {
			// Normal stopping
			cancelGameTimer();
			gameState = stateIdle;
			startStopButton.setImageResource(R.drawable.start);

			clearTimerText();
		} else if (gameState == stateDemo || gameState == stateDemoPaused) {

			cancelDemoTimer();
			gameState = stateEnded;
		}
	}

	/**
	 * Cancels the game timer if it exists.
	 */
	private void cancelGameTimer() {
		// The timer is nulled in either case, so calling this twice is harmless.
		if (gameTimer != null) {
			gameTimer.cancel();
		}
		gameTimer = null;
	}

	/**
	 * Cancels the demo timer if it exists
	 */
	private void cancelDemoTimer() {
		if (demoTimer != null) {
			demoTimer.cancel();
		}
		demoTimer = null;
	}

	/**
	 * Restart
	 */
	public void restartGame() {

		cancelGameTimer();
		// An active game is saved with the resume flag set, so the restarted activity picks it up
		// with the new look; otherwise the flag is cleared.
		if (gameState == statePlaying || gameState == statePaused ) {
			saveGame();
		}else{
			setResumeFlag(false);
		}

		restartActivity();
	}

	/**
	 * Exit
	 */
	public void exitGame() {

		cancelGameTimer();
		if (gameState == statePlaying || gameState == statePaused ) {
			saveGame();
		}else{
			setResumeFlag(false);
		}

		finish();
		// The process ends right after finish.
		System.exit(0);
	}

	/**
	 * Saves the game with formatted settings
	 */
	private void saveGame() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("MARBLES_LEFT", this.marblesLeft);
		editor.putInt("TIMER", this.elapsedSeconds);
		editor.putInt("LAST_BOARD", selectedBoard);
		editor.putInt("MOVES", moveCount);

		// The resume flag is set here, so every save makes the next onCreate restore this game.
		editor.putBoolean("IS_RESUME", true);

		StringBuffer sb = new StringBuffer();

		// MARBLE_ARRAY holds every cell value separated by commas.
		for (int i = 0; i < cells.length; i++) {

			sb.append(cells[i] + ",");
		}

		StringBuffer undoString = new StringBuffer("");
		int[] holder;
		// Undo triples are comma-joined and separated by '~'. Example: {40,41,42} and {44,43,42}
		// become "40,41,42~44,43,42".
		if (undoStack.size() > 0) {
			for (int i = 0; i < undoStack.size(); i++) {
				holder = undoStack.get(i);

				for (int j = 0; j < holder.length; j++) {
					undoString.append(holder[j] + ",");
				}

				// Drops the comma after the triple's last number.
				undoString.deleteCharAt(undoString.length() - 1);
				undoString.append('~');
			}
			// Drops the '~' after the last triple.
			editor.putString("UNDO_POSITIONS",
					undoString.substring(0, undoString.length() - 1));
		} else {
			editor.putString("UNDO_POSITIONS", "");
		}

		// Drops the trailing comma after the last cell.
		editor.putString("MARBLE_ARRAY",
				sb.substring(0, sb.length() - 1));
		editor.commit();
	}

	/**
	 * Restores the game from saved settings
	 */
	@SuppressWarnings("unchecked")
	private void loadGame() {
		try {

			// No saved array means no game was saved, so the else branch sets defaults.
			String marbleStr = prefs.getString("MARBLE_ARRAY", null);

			if (marbleStr != null) {
				// Fills cells in order from the saved values.
				String[] marbleArray = marbleStr.split(",");

				for (int i = 0; i < marbleArray.length; i++) {
					cells[i] = Integer.parseInt(marbleArray[i]);
				}

				String undoString = prefs.getString("UNDO_POSITIONS", "");

				if (undoString.length() > 0) {

					String[] undoArray = undoString.split("~");

					for (int i = 0; i < undoArray.length; i++) {

						String[] posStr = undoArray[i].split(",");

						int[] pos = new int[startCells.length];
						for (int j = 0; j < posStr.length; j++) {

							pos[j] = Integer.parseInt(posStr[j]);
						}
						undoStack.add(pos);
					}

				} else {
					undoStack.clear();
				}
				// Counters fall back to start values when their keys are missing.
				marblesLeft = prefs
						.getInt("MARBLES_LEFT", startMarbles);
				elapsedSeconds = prefs.getInt("TIMER", 0);
				moveCount = prefs.getInt("MOVES", 0);
				// The saved board becomes the selected one, so the generator in onCreate builds
				// the board the saved cells belong to.
				selectedBoard = prefs.getInt("LAST_BOARD",
						selectedBoard);
				saveInt("SELECTED_BOARD", selectedBoard);
			} else {
				// No state stored, use defaults
				copyArray(startCells, cells);
				marblesLeft = startMarbles;
				elapsedSeconds = 0;
			}
		} catch (Exception e) {
			// Stored state unreadable, use defaults
			copyArray(startCells, cells);
			marblesLeft = startMarbles;
			elapsedSeconds = 0;
		}

		// Undo is available for a resumed game.
		showView(R.id.btnUndo);

	}

	/**
	 * Event handling when cell is clicked
	 */
	private final class CellClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {

			// Taps are ignored during the demo and after it ends; the view id is the tapped cell
			// index.
			if (gameState != stateDemo && gameState != stateDemoPaused
					&& gameState != stateEnded) {
				selectCell(view.getId());
			}

		}
	}

	/**
	 * Adds immediate feedback to background change and marble selection
	 */

	void selectCell(int whichcell) {

		// The first tap while idle starts a new game and selects in the same call.
		if (gameState == stateIdle) {
			startNewGame();
		}

		// Play clicking sound

		playClickSound();

		// Clear all marbles background and refresh to show marbles
		refreshBoard();

		// Make moving decisions

		if (cells[whichcell] == 1) {

			// Mark cell under decision
			if (selectedCell != -1) {
				showMarble(selectedCell);
			}
			// A marble that can jump shows its landing holes in play, or the demo's next cell in
			// the demo, and turns green.
			if (canJump(whichcell)) {
				// change background of selected cell

				if (gameState != stateDemo
						&& gameState != stateDemoPaused
						&& gameState != stateEnded) {
					highlightJumpsFrom(whichcell);
				} else {
					// demoStepRunnable has already advanced demoStep, so this marks the cell the
					// demo taps next, its landing hole.
					if (demoStep < demoMoves.length) {
						highlightHint(demoMoves[demoStep]);
					}
				}
				highlightSelectable(whichcell);
			} else {
				// A marble that cannot jump turns red, and early in the game every marble that can
				// jump is marked.
				highlightInvalid(whichcell);
				highlightRemainingJumps();
			}
			// mark the cell for next round
			selectedCell = whichcell;

		} else if (cells[whichcell] == 2) {
			// A hole tap moves only with an active selection. The hole must be two cells away
			// across, or 22 away vertically, with a marble between. Example: selected 42 and
			// tapped 40 gives 42 - 40 = 2 and, with a marble at 41, moveMarble(42, 41, 40).
			if (selectedCell != -1 && (selectionActive == true)) {

				if (selectedCell == -1) {
					highlightRemainingJumps();
				} else if ((selectedCell - whichcell) == 2
						&& cells[whichcell + 1] == 1) {
					// Jump left
					moveMarble(selectedCell, whichcell + 1, whichcell);

				} else if ((whichcell - selectedCell) == 2
						&& cells[whichcell - 1] == 1) {
					// Jump right
					moveMarble(selectedCell, whichcell - 1, whichcell);
				} else if ((whichcell - selectedCell) == 22
						&& cells[whichcell - 11] == 1) {
					// Jump down
					moveMarble(selectedCell, whichcell - 11, whichcell);

				} else if ((selectedCell - whichcell) == 22
						&& cells[whichcell + 11] == 1) {
					// Jump up
					moveMarble(selectedCell, whichcell + 11, whichcell);

				} else {
					// Invalid target: keep the selection
					highlightSelectable(selectedCell);
					highlightJumpsFrom(selectedCell);

				}

			}
		}
	}

	/**
	 * Closes the topmost overlay, quits the demo or exits the game
	 */
	@Override
	public void onBackPressed() {

		// Closes the topmost layer first: help, then the win screen, then a popup, then the demo,
		// and exits only when none of these is open.
		if (this.isVisible(R.id.layoutHelp)) {
			closeHelpClicked(null);
		} else if (this.isVisible(R.id.layoutWin)) {
			closeClicked(null);
		} else if (this.isVisible(R.id.popupOptions)) {
			hideOptions(null);
			if (gameState == statePaused) {
				resumeGame();
			}
		} else if (gameState == stateDemo) {
			quitDemo(null);
		} else {
			this.exitGame();
		}
	}

	/**
	 * Resume game. Keep board as saved
	 */
	@Override
	protected void onResume() {
		// Returns a paused game or demo to running; the timer tasks then count and step again.
		if (this.gameState == statePaused) {
			this.gameState = statePlaying;
		} else if (this.gameState == stateDemoPaused) {
			this.gameState = stateDemo;
		}
		super.onResume();
	}

	/**
	 * Pauses a running game or demo.
	 */
	@Override
	public void onPause() {
		// The timers keep firing while paused but do nothing, because their tasks check the state.
		if (this.gameState == statePlaying) {
			gameState = statePaused;
		} else if (this.gameState == stateDemo) {
			this.gameState = stateDemoPaused;
		}

		super.onPause();
	}

	/**
	 * Releases the click sound.
	 */
	@Override
	protected void onDestroy() {
		// Releases the click sound loaded in onCreate.
		soundPool.release();
		super.onDestroy();
	}

	/**
	 * Sets the resume flag
	 * 
	 * @param isResume
	 *            boolean. Should resume be enabled?
	 */
	void setResumeFlag(boolean isResume) {
		// Commits at once, so a restart right after reads the new value.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("IS_RESUME", isResume);
		editor.commit();
	}

	/******** Demo ***********/

	/**
	 * Runs the demo game, which ends when all demo moves are played
	 */
	public void startDemo() {

		// The demo bar replaces the options bar while the demo runs.
		hideViews(new int[] { R.id.layoutOptionsBar });

		updateDemoSoundIcon();
		showViews( new int[] { R.id.demoBar });

		// Kept so a running game's state is known when the demo starts.
		lastState = gameState;

		// A running game is saved with the resume flag before its cells are overwritten, so the
		// restart from quitDemo resumes it.
		if (gameState == statePlaying) {
			if (gameTimer != null) {
				gameTimer.cancel();
			}
			gameTimer = null;
			saveGame();
		}

		elapsedSeconds = 0;
		gameState = stateDemo;

		// Clear the marbles array
		copyArray(startCells, cells);
		undoStack.clear();
		// Reset marble counter
		marblesLeft = startMarbles;
		// Restore the board
		restoreGame();

		showStatus("Demo running... Press STOP to exit demo");
		// Create the timers
		demoTimer = new Timer();
		// Reset before scheduling so the first tick taps the first demo cell.
		demoStep = 0;
		demoTimer.scheduleAtFixedRate(new DemoTimerTask(), 1000, 1000);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_image);
		findViewById(R.id.btnDemo).startAnimation(anim);

	}

	/**
	 * While demo running: Quit the demo, discarding any new marbles dropped.
	 */
	public void quitDemo(View view) {
		// The restart rebuilds from prefs, so the demo's board is discarded.
		cancelDemoTimer();
		this.restartActivity();
	}

	// Runs on the timer thread and posts the step to the UI thread because it touches views; ticks
	// are skipped while the demo is paused.
	class DemoTimerTask extends TimerTask {
		@Override
		public void run() {
			if (gameState == stateDemo && demoStep < demoMoves.length) {
				runOnUiThread(demoStepRunnable);
			}
		}
	}

	// Posts a clock update each second, only while statePlaying.
	private class GameTimerTask extends TimerTask {
		@Override
		public void run() {
			if (gameState == statePlaying) {
				runOnUiThread(updateTimerRunnable);
			}
		}
	}

	// Runs on the UI thread, so elapsedSeconds is only incremented there.
	private Runnable updateTimerRunnable = new Runnable() {
		@Override
		public void run() {
			elapsedSeconds++;
			timerText.setText(formatTime(elapsedSeconds));
		}
	};

	// Each tick taps the next demo cell as a player would, through selectCell.
	Runnable demoStepRunnable = new Runnable() {
		@Override
		public void run() {

			boolean gotError = false;
			try {

				// selectCell runs before the increment and the index is advanced even when it
				// throws.
				selectCell(demoMoves[demoStep++]);

				// Example: after step 5 of 20 this reads 25%; showStatus discards it.
				showStatus("Demo running... ("
						+ demoStep * 100 / demoMoves.length + "%)");
			} catch (Exception exc) {
				gotError = true;
			}

			// The demo ends after its last cell or on any error, then quits three seconds later.
			if (gotError || demoStep >= demoMoves.length) {
				demoTimer.cancel();
				demoTimer = null;

				gameState = stateEnded;

				// The delay leaves the final board on screen before the restart.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						quitDemo(null);
					}
				}, 3000);
			}
		}
	};

	// Does nothing while muted.
	void playClickSound() {
		if (isMuted == false) {
			audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
			// Pool sound at 0.2 volume on both channels, priority 0, no loop, normal rate.
			soundPool.play(clickSoundId, 0.2f, 0.2f, 0, 0, 1f);
		}
	}

}
