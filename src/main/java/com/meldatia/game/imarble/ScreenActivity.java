/*
 * Base activity for the game's screens. onCreate locks to sensor portrait, hides the title and
 * status bar before any content is set, opens private preferences, measures the display into
 * static fields shared by all screens, derives the board size, and starts the keep-awake loop. The
 * rest are helpers subclasses use to show or hide views, tile backgrounds, size views and text,
 * and write preferences.
 */
package com.meldatia.game.imarble;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class ScreenActivity extends KeepAwakeActivity
{
	final int gridSize = 11;
	/**
	 * 11*11 = 121 cells.
	 */
	final int cellCount = gridSize*gridSize; 	

	/**
	 * Static, so they hold the metrics from the latest onCreate of any screen.
	 */
	static int screenWidth;
	static int screenHeight;
	static int minDimension;

	static int boardPixels;

	private static float density = 0.0f;
	private static float densityDpi;

	SharedPreferences prefs;
	boolean flagSet = false;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		prefs = getSharedPreferences("com.meldatia.game.imarble.prefs",
				MODE_PRIVATE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		densityDpi = dm.densityDpi;


		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		minDimension = Math.min(screenWidth, screenHeight);
		// Example: 1080x1920 gives buttonsHeight 135 and boardHeight 1785, so boardPixels is 1080;
		// 1920x1080 gives boardHeight 945, so boardPixels is 945.
		int buttonsHeight = minDimension/8;
		int boardWidth = minDimension;
		int boardHeight = screenHeight - buttonsHeight;
		boardPixels = Math.min(boardWidth,boardHeight);

		// Runs after the window features are requested, since it looks up the window's content
		// view.
		startKeepScreenOn();
	}

	boolean isVisible(int id)
	{
		// An id with no matching view makes this throw.
		return (findViewById(id).getVisibility() == View.VISIBLE);		
	}

	boolean isPortrait()
	{
		Configuration config = getResources().getConfiguration();
		return (config.orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	void hideViews(int ...ids)
	{
		// Ids with no matching view are skipped silently and the rest are still hidden.
		for (int id: ids)
		{
			try {
				findViewById(id).setVisibility(View.GONE);
			} catch (Exception e) {
				// ignore;
			}
		}
	}

	void hideView(int id)
	{
		try {
			findViewById(id).setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

	void showView(int id)
	{
		try {
			findViewById(id).setVisibility(View.VISIBLE);
		} catch (Exception e) {

		}

	}

	void showViews(int ...ids)
	{
		for (int id: ids)
		{
			try {
				findViewById(id).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				// ignore;
			}
		}		
	}

	void setTiledBackground(int id, int drawable_res_id)
	{ 
		View view = findViewById(id);
		view.setBackgroundResource(drawable_res_id);
		Drawable d = view.getBackground();
		// Only bitmap backgrounds are tiled; others are left as set.
		if (d == null) return;
		if (d instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) view.getBackground();
			bd.mutate(); // make sure that we aren't sharing state anymore
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	protected void setScreenBackground(int id, int screen)
	{
		// screen must be in 0..79, the range of bigScreenImages.
		setTiledBackground(id, DrawableTables.bigScreenImages[screen]);
	}

	@SuppressLint("NewApi")
	void setBackgroundCompat(View v, Drawable d)
	{
		// setBackground exists only from Jelly Bean on, so older versions use the deprecated call.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(d);
		} else {
			v.setBackground(d);
		}
	}

	Drawable layerDrawables(Drawable d1, Drawable d2)
	{
		Drawable[] array = new Drawable[2];
		array[0] = d1;
		array[1] = d2;
		// The second drawable is drawn over the first.
		return new LayerDrawable(array);
	}

	/**
	 * arr must be ascending: the scan stops at the first larger element, so item 5 in {1,3,7,9}
	 * returns false on reaching 7; an empty array returns false.
	 */
	boolean containsSorted(int item, int[]arr)
	{
		boolean result = false;
		for(int i = 0; i < arr.length; i++) {
			if (arr[i] == item){
				result=true; break;
			}
			if (arr[i] > item) {result=false; break;}
		}
		return result;
	}

	void saveString(String key, String value)
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		// commit writes to disk synchronously on the calling thread.
		edit.commit();
	}
	
	void saveBoolean(String key, Boolean value)
	{
		SharedPreferences.Editor edit = prefs.edit();
		// A null value fails when unboxed.
		edit.putBoolean(key, value);
		edit.commit();
	}
	
	void saveInt(String key, int value)
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}
	
	void setTextSizeCompat(View v, int textSize)
	{
		// Size is in raw pixels, not scaled units.
		if (v instanceof TextView) {
			((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		else if (v instanceof Button) {
			((Button)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		else if (v instanceof EditText){
			((EditText)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		else if (v instanceof AutoCompleteTextView){
			((AutoCompleteTextView)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		else if (v instanceof CheckBox) {
			((CheckBox)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	void setViewSizeAndTextSize(View v, int width, int height, int textSize)
	{
		ViewGroup.LayoutParams params = v.getLayoutParams();
		// Values of zero or less leave width, height or text size unchanged.
		if (width>0) params.width = width;
		if (height>0) params.height = height;		
		v.setLayoutParams(params);
		if (textSize > 0) setTextSizeCompat(v, textSize);
	}

	void setViewSizeById(int id, int width, int height, int textSize)
	{
		View v = findViewById(id);
		setViewSizeAndTextSize(v, width, height, textSize);
	}

	void setViewsSize(int width, int height, int textSize, int... ids) 
	{
		// Each listed view gets the same width, height and text size.
		for (int id: ids) {
			View view = findViewById(id);
			setViewSizeAndTextSize(view, width, height, textSize);
		}
	}

}
