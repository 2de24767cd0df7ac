/*
 * Shows an array of drawable resource IDs as a list of image rows, marking one position as
 * selected with a highlight background. Each row is inflated once, sized and padded, and its
 * ImageView cached in a holder kept in the row's tag; recycled rows reuse that holder and only
 * rebind the image and highlight.
 */
package com.meldatia.game.imarble;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class ImageChoiceAdapter extends ArrayAdapter<Integer>
{
	private Context context;
	private Integer[] items = null;
	private int selectedPosition;
	private int itemSize;
	private int padding;
	/**
	 * Applied only when a row is first inflated, so setSelectorResId must be called before rows
	 * are built to affect them.
	 */
	private int selectorResId = 0;

	public ImageChoiceAdapter(Context context, Integer[] resources, int selectedPosition, int itemSize, int padding)
	{
		super(context, android.R.layout.select_dialog_item, resources);
		this.context = context;
		this.items = resources;
		this.selectedPosition = selectedPosition;
		this.itemSize = itemSize;
		this.padding = padding;
	}

	public void setSelectorResId(int selectorResId) {
		this.selectorResId = selectorResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		RowViewHolder holder = null;

		if (row == null) 
		{
			row = View.inflate(context, R.layout.submenu_row, null);
			holder = new RowViewHolder();
			holder.image = (ImageView)row.findViewById(R.id.imgSubMenuRow);

			row.setPadding(0, padding, 0, padding);
			// Padding is subtracted twice so the row stays itemSize tall: with itemSize 100 and
			// padding 10 the image is 80x80, plus 10 above and 10 below.
			setViewSize(holder.image, itemSize-2*padding, itemSize-2*padding);
			holder.image.setBackgroundResource(selectorResId);
			row.setTag(holder);
		}
		else  
		{
			holder = (RowViewHolder)row.getTag();
		}

		holder.image.setImageResource(items[position]);
		// Recycled rows may still carry the highlight from another position, so non-selected rows
		// are explicitly reset to no background.
		row.setBackgroundResource(position == selectedPosition ? R.drawable.menu_hilite: 0);

		return row;
	}

	/**
	 * Relies on the view already having layout params from the inflated layout.
	 */
	void setViewSize(View v, int width, int height)
	{
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.width = width;
		params.height = height;		
		v.setLayoutParams(params);
	}

	public class RowViewHolder
	{
		ImageView image;
	}

	public void setSelectedPosition(int position)
	{
		selectedPosition=position;
		// Rebinds visible rows so the highlight moves to the new position.
		notifyDataSetChanged();
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}
}
