/*
 * Holds one favourite look as three indexes and converts it to and from its comma text, so the two
 * agree: new FavoriteEntry("3,5,7").toString() gives "3,5,7" again.
 */
package com.meldatia.game.imarble;

/**
 * One favourite look: marble, board background and screen indexes. Its text form is "m,b,s",
 * the form that the FAVS preference joins with ";".
 */
public class FavoriteEntry
{
	private int marbleIndex;
	private int boardIndex;
	private int screenIndex;

	public FavoriteEntry(int marbleIndex, int boardIndex, int screenIndex)
	{
		this.marbleIndex = marbleIndex;
		this.boardIndex = boardIndex;
		this.screenIndex = screenIndex;
	}

	public FavoriteEntry(String text)
	{
		// Text with fewer than three fields throws ArrayIndexOutOfBoundsException, a field that is
		// not a number throws NumberFormatException, and any fields after the third are ignored.
		String[] parts = text.split(",");
		marbleIndex = Integer.parseInt(parts[0]);
		boardIndex = Integer.parseInt(parts[1]);
		screenIndex = Integer.parseInt(parts[2]);
	}

	public int getMarbleIndex()
	{
		return marbleIndex;
	}

	public int getBoardIndex()
	{
		return boardIndex;
	}

	public int getScreenIndex()
	{
		return screenIndex;
	}

	@Override
	public String toString()
	{
		return marbleIndex + "," + boardIndex + "," + screenIndex;
	}
}
