/*
 * Lists FavoriteEntry items, each shown as three images (marble, board and screen) chosen from
 * DrawableTables by the entry's indexes and sized from boardSize. One position gets a highlight
 * background, and one may blink when bound. The setters store a position and trigger a rebind so
 * the change shows.
 */
package com.meldatia.game.imarble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class MarbleBoardAdapter extends ArrayAdapter<FavoriteEntry> 
{
	Context context; 
	private int layoutResId; 
	List <FavoriteEntry> items = null;
	private int boardSize;
	private int highlightedPosition;
	/**
	 * -1 matches no position, so nothing blinks until setBlinkingPosition is called.
	 */
	private int blinkingPosition=-1;
	public MarbleBoardAdapter(Context context, int layoutResId, List<FavoriteEntry> items, int boardSize, int highlightedPosition) {
		super(context, layoutResId, items);
		this.context = context; this.items=items;
		this.layoutResId = layoutResId;
		this.boardSize = boardSize;
		this.highlightedPosition=highlightedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		MarbleViewHolder holder = null;
		FavoriteEntry item = getItem(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (row == null) {
			row = inflater.inflate(layoutResId, null); 
			holder = new MarbleViewHolder();
			holder.marbleImage = (ImageView)row.findViewById(R.id.imgMarble);
			holder.boardImage = (ImageView)row.findViewById(R.id.imgBoard);
			holder.screenImage = (ImageView)row.findViewById(R.id.imgScreen);
			row.setTag(holder);
		} else {
			holder = (MarbleViewHolder)row.getTag();
		} 
		
		// Each index from the entry must lie within its table, or the lookup throws.
		holder.marbleImage.setImageResource (DrawableTables.marbleImages[item.getMarbleIndex()]);
		holder.boardImage.setImageResource (DrawableTables.boardBackgroundsExtended[item.getBoardIndex()]);
		holder.screenImage.setImageResource (DrawableTables.screenImages[item.getScreenIndex()]);
		// Integer division; e.g. boardSize 400 gives cellSize 50, so marble and board are 250x250,
		// the screen 350x350, and the row gets 25 px padding above and below.
		int cellSize = boardSize/8;
		setViewSize(holder.marbleImage, boardSize-3*cellSize, boardSize-3*cellSize);
		setViewSize(holder.boardImage, boardSize-3*cellSize, boardSize-3*cellSize);
		setViewSize(holder.screenImage, boardSize-cellSize, boardSize-cellSize);
		// Reset to no background for recycled rows that were highlighted at another position.
		row.setBackgroundResource(position == highlightedPosition ? R.drawable.menu_hilite: 0);
		row.setPadding(0,cellSize/2,0,cellSize/2);
		// The animation starts every time this position is bound, so any later
		// notifyDataSetChanged replays it.
		if (position==blinkingPosition) {
			// Fades between full and half opacity: one 200 ms pass plus 8 reversed repeats, nine
			// passes or about 1.8 s.
			blinkView(row, 200, 8);
		}
		return row;
	}

	void setViewSize(View v, int width, int height)
	{
		ViewGroup.LayoutParams params = v.getLayoutParams();
		// Zero or negative sizes leave that dimension as the layout defined it.
		if (width>0) params.width = width;
		if (height>0) params.height = height;		
		v.setLayoutParams(params);
	}
	
	public void setHighlightedPosition(int position)
	{
		highlightedPosition=position;
		notifyDataSetChanged();
	}

	public int getHighlightedPosition()
	{
		return highlightedPosition;
	}
	
	/**
	 * Pass -1 to stop later binds from blinking.
	 */
	public void setBlinkingPosition(int position)
	{
		blinkingPosition=position;
		notifyDataSetChanged();
	}

	private class MarbleViewHolder
	{
		ImageView marbleImage;
		ImageView boardImage;
		ImageView screenImage;
	}
	
	private void blinkView(View view, int blinkDelay, int blinkCount)
	{
		Animation animation = new AlphaAnimation(1.0f, 0.5f);
		animation.setDuration(blinkDelay);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(blinkCount);
		animation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(animation);
	}
}
