/*
 * Turns one of the eight board drawings into a flat 11 x 11 array of cell codes, counts its
 * marbles and hands out the matching demo jump list. The constructor does all the work once: it
 * measures the drawing, centres it in the grid and writes each character's code into cells. The
 * getters only return what the constructor built. getCells returns the generator's own array, and
 * getDemoMoves returns the shared static table, so a caller that writes into either changes the
 * data that this and later generators hand out.
 */
package com.meldatia.game.imarble;

/**
 * Serves the eight boards, indexes 0..7: three small puzzles on the English cross, then the
 * English 33, European 37, asymmetric 3-3-2-2 (39), diamond 41 and German 45 boards. Each is
 * centred in the 11 x 11 grid, inside rows 1..9 and columns 1..9, and its demo is a solution that
 * leaves a single marble.
 */
public class BoardGenerator
{
	/**
	 * The side of the square grid: a cell index is row * gridSize + column, so the 121 cells run
	 * from 0 to 120.
	 */
	private static final int gridSize = 11;

	/**
	 * One string a row: 'o' a marble (1), '.' a hole (2), '-' a slot kept invisible (3) so that a
	 * centred row lines up with the rows above and below, ' ' no cell (0).
	 */
	private static final String[][] boards = {
		// cross puzzle: 6 marbles
		{
			"  ...",
			"  .o.",
			"..ooo..",
			"...o...",
			"...o...",
			"  ...",
			"  ...",
		},
		// plus puzzle: 9 marbles
		{
			"  ...",
			"  .o.",
			"...o...",
			".ooooo.",
			"...o...",
			"  .o.",
			"  ...",
		},
		// pyramid puzzle: 16 marbles
		{
			"  ...",
			"  .o.",
			"..ooo..",
			".ooooo.",
			"ooooooo",
			"  ...",
			"  ...",
		},
		// English 33: 32 marbles
		{
			"  ooo",
			"  ooo",
			"ooooooo",
			"ooo.ooo",
			"ooooooo",
			"  ooo",
			"  ooo",
		},
		// European 37: 36 marbles
		{
			"  ooo",
			" ooooo",
			"ooooooo",
			"oo.oooo",
			"ooooooo",
			" ooooo",
			"  ooo",
		},
		// asymmetric 3-3-2-2 (39): 38 marbles
		{
			"  -ooo",
			"  -ooo",
			"  -ooo",
			"ooo.oooo",
			"oooooooo",
			"oooooooo",
			"  -ooo",
			"  -ooo",
		},
		// diamond 41: 40 marbles
		{
			"    o",
			"   ooo",
			"  oo.oo",
			" ooooooo",
			"ooooooooo",
			" ooooooo",
			"  ooooo",
			"   ooo",
			"    o",
		},
		// German 45: 44 marbles
		{
			"   ooo",
			"   ooo",
			"   ooo",
			"ooooooooo",
			"oooo.oooo",
			"ooooooooo",
			"   ooo",
			"   ooo",
			"   ooo",
		},
	};

	/**
	 * The demo of each board: cell indexes (row * 11 + column), a marble then the hole it jumps
	 * into, for every jump of the solution.
	 */
	private static final int[][] demoMoves = {
		// cross puzzle
		{
			49, 51, 71, 49, 48, 50, 51, 49, 38, 60
		},
		// plus puzzle
		{
			49, 27, 71, 49, 58, 60, 60, 38, 27, 49, 62, 60, 49, 71, 71, 93
		},
		// pyramid puzzle
		{
			49, 51, 59, 81, 60, 82, 61, 63, 68, 70, 73, 71, 70, 72, 74, 52,
			52, 50, 81, 83, 83, 61, 61, 39, 39, 37, 37, 59, 58, 60
		},
		// English 33
		{
			38, 60, 47, 49, 26, 48, 28, 26, 49, 47, 46, 48, 50, 28, 52, 50,
			59, 37, 26, 48, 57, 59, 59, 37, 61, 59, 63, 61, 61, 39, 28, 50,
			70, 48, 37, 59, 68, 70, 71, 69, 83, 61, 74, 72, 92, 70, 59, 81,
			94, 92, 92, 70, 69, 71, 71, 73, 50, 72, 73, 71, 71, 93
		},
		// European 37
		{
			37, 59, 39, 37, 26, 48, 28, 26, 59, 37, 26, 48, 57, 59, 36, 58,
			49, 47, 46, 48, 51, 49, 49, 47, 59, 57, 61, 59, 68, 46, 46, 48,
			73, 51, 52, 50, 71, 73, 74, 72, 80, 58, 83, 61, 81, 83, 59, 81,
			92, 70, 94, 72, 61, 83, 84, 82, 93, 71, 71, 69, 69, 47, 47, 49,
			49, 51, 40, 62, 63, 61
		},
		// asymmetric 3-3-2-2 (39)
		{
			26, 48, 28, 26, 15, 37, 17, 15, 48, 26, 15, 37, 46, 48, 48, 26,
			39, 37, 26, 48, 49, 47, 51, 49, 60, 38, 58, 60, 56, 58, 71, 49,
			38, 60, 61, 59, 69, 71, 67, 69, 72, 70, 69, 71, 74, 72, 52, 74,
			71, 73, 74, 72, 92, 70, 70, 48, 48, 46, 45, 47, 47, 69, 83, 81,
			94, 92, 92, 70, 69, 71, 71, 73, 73, 51
		},
		// diamond 41
		{
			36, 38, 39, 37, 61, 39, 52, 50, 73, 51, 40, 62, 49, 51, 47, 49,
			26, 48, 51, 73, 64, 62, 16, 38, 28, 50, 83, 61, 61, 63, 84, 62,
			81, 83, 94, 72, 59, 81, 104, 82, 71, 73, 63, 61, 69, 47, 61, 39,
			39, 37, 37, 59, 46, 48, 56, 58, 49, 47, 47, 69, 68, 70, 74, 72,
			81, 83, 59, 81, 83, 61, 61, 59, 92, 70, 59, 81, 80, 82
		},
		// German 45
		{
			38, 60, 16, 38, 47, 49, 26, 48, 39, 37, 17, 39, 45, 47, 48, 46,
			50, 48, 48, 26, 15, 37, 52, 50, 50, 28, 67, 45, 45, 47, 68, 46,
			46, 48, 69, 47, 47, 49, 60, 58, 73, 51, 64, 62, 75, 73, 72, 74,
			81, 59, 58, 60, 60, 38, 37, 39, 28, 50, 50, 52, 53, 51, 51, 73,
			82, 60, 60, 62, 94, 72, 92, 94, 105, 83, 72, 94, 74, 72, 103, 105,
			105, 83, 83, 61, 61, 63
		},
	};

	/**
	 * Cells that the drawing does not reach keep Java's default 0, the code for no cell.
	 */
	private int[] cells = new int[gridSize*gridSize];
	/**
	 * columnCount is the length of the longest row and is used to centre every row, so shorter
	 * rows start at the same left column as the longest.
	 */
	private int rowCount, columnCount, marbleCount;
	private int[] demo;

	public BoardGenerator(int board)
	{
		// board must be 0..7, or this access throws ArrayIndexOutOfBoundsException.
		String[] rows = boards[board];
		rowCount = rows.length;
		for (String row: rows) {
			columnCount = Math.max(columnCount, row.length());
		}
		// Example: a 7 x 7 board starts at row 2, column 2.
		int rowOffset = (gridSize - rowCount)/2;
		// Integer division rounds an odd leftover down. Example: the asymmetric board is 8 rows by
		// 8 columns, so both offsets are (11 - 8)/2 = 1 and it starts at row 1, column 1.
		int columnOffset = (gridSize - columnCount)/2;
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length(); c++) {
				// The position of the character in " o.-" is its cell code. A character outside
				// that string would give -1, which is stored as it is.
				int value = " o.-".indexOf(rows[r].charAt(c));
				// Example: the centre '.' of the English 33 board sits at r 3, c 3 with both
				// offsets 2, so it lands at (3 + 2)*11 + 3 + 2 = 60, the cell its demo's first
				// jump, 38 to 60, fills.
				cells[(r + rowOffset)*gridSize + c + columnOffset] = value;
				// Only 'o' counts; holes and invisible slots add nothing, so the count is the
				// drawing's marbles alone.
				if (value == 1) marbleCount++;
			}
		}
		// This is the same array object as the static table, not a copy.
		demo = demoMoves[board];
	}

	public int getMarbleCount()
	{
		return marbleCount;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	public int getColumnCount()
	{
		return columnCount;
	}

	public int[] getCells()
	{
		return cells;
	}

	public int[] getDemoMoves()
	{
		return demo;
	}
}
