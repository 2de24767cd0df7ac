/*
 * Builds the rows of the board list from ScoreItem values. getView reuses a recycled row and the
 * ScoreViewHolder cached in its tag when one is given. Otherwise it inflates layoutResId and
 * caches the row's three child views in a new holder. It then fills in both images and the time,
 * sizes the images from size, and sets or clears the highlight, so a reused row never keeps the
 * previous board's data.
 */
package com.meldatia.game.imarble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter of the boards: each row shows the board image, its best stars and time, sized
 * from size, with the selected board's row highlighted.
 */
public class ScoreListAdapter extends ArrayAdapter<ScoreItem>
{
	Context context;
	private int layoutResId;
	private int size;
	/**
	 * The one position that is drawn highlighted; it is fixed when the adapter is built.
	 */
	private int selectedPosition;

	public ScoreListAdapter(Context context, int layoutResId, List<ScoreItem> items, int size, int selectedPosition) {
		super(context, layoutResId, items);
		this.context = context;
		this.layoutResId = layoutResId;
		this.size = size;
		this.selectedPosition = selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ScoreViewHolder holder = null;
		ScoreItem item = getItem(position);
		// A row is inflated only when none is recycled, and the holder saves the three
		// findViewById lookups on every later reuse.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, null);
			holder = new ScoreViewHolder();
			holder.boardImage = (ImageView)row.findViewById(R.id.imgScoreBoard);
			holder.starsImage = (ImageView)row.findViewById(R.id.imgScoreStars);
			holder.timeText = (TextView)row.findViewById(R.id.txtScoreTime);
			row.setTag(holder);
		} else {
			holder = (ScoreViewHolder)row.getTag();
		}

		holder.boardImage.setImageResource(item.boardImage);
		holder.starsImage.setImageResource(ScoreItem.getImageId(item.stars));
		holder.timeText.setText(item.time);
		// Example: size 120 gives a 96x96 board image and a 96x24 star picture.
		int cellSize = size/5;
		setViewSize(holder.boardImage, size-cellSize, size-cellSize);
		setViewSize(holder.starsImage, size-cellSize, cellSize);
		// Resource 0 clears the highlight left on a recycled row.
		row.setBackgroundResource(position == selectedPosition ? R.drawable.menu_hilite: 0);
		return row;
	}

	/**
	 * Changes the view's current layout params in place, then sets them again, which makes the
	 * view lay itself out at the new width and height.
	 */
	void setViewSize(View v, int width, int height)
	{
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.width = width;
		params.height = height;
		v.setLayoutParams(params);
	}

	private class ScoreViewHolder
	{
		ImageView boardImage;
		ImageView starsImage;
		TextView timeText;
	}
}
