/*
 * Carries the values that one board-list row shows. ScoreListAdapter reads the fields directly and
 * turns stars into a picture through getImageId.
 */
package com.meldatia.game.imarble;

/**
 * One row of the board list: the board's picture, its best stars (0 when there is no record
 * yet) and its best time as text.
 */
public class ScoreItem
{
	private static final int[] starImages = {
		R.drawable.stars_0,
		R.drawable.stars_1,
		R.drawable.stars_2,
		R.drawable.stars_3,
		R.drawable.stars_4,
		R.drawable.stars_5
	};

	int boardImage;
	int stars;
	String time;

	public ScoreItem(int boardImage, int stars, String time)
	{
		this.boardImage = boardImage;
		this.stars = stars;
		this.time = time;
	}

	/**
	 * The star picture for 0 to 5 stars.
	 */
	public static int getImageId(int stars)
	{
		// A value outside 0..5 throws ArrayIndexOutOfBoundsException.
		return starImages[stars];
	}
}
