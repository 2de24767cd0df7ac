/*
 * Keeps the screen on while the user is active and lets it turn off after three minutes without
 * interaction. startKeepScreenOn must run once the window's content view exists; it sets the flag
 * and starts a check that reposts itself on that view. Touches, clicks and resume set the flag
 * again and reset the idle clock.
 */
package com.meldatia.game.imarble;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

public class KeepAwakeActivity extends Activity implements Runnable{

	private final static int CHECK_INTERVAL_MS = 10*1000; // check every 10 s

	private final static int IDLE_TIMEOUT_MS = 3*60*1000;  // 3 minutes

	private View contentView = null;

	private long lastInteractionTime = SystemClock.uptimeMillis();

	public void startKeepScreenOn()
	{
		contentView = findViewById(android.R.id.content);
		contentView.setKeepScreenOn(true);
		// Each run schedules the next, so this one call starts a check that repeats as long as the
		// view processes posted callbacks.
		run();
	}

	@Override
	public void run() {
		// Example: last interaction at 0 ms and a check at 190000 ms gives 190000 > 180000, so the
		// flag is cleared; the loop keeps going so later interaction can restore it.
		if ( SystemClock.uptimeMillis() - lastInteractionTime > IDLE_TIMEOUT_MS) {
			contentView.setKeepScreenOn(false);
		}
		contentView.postDelayed(this, CHECK_INTERVAL_MS);
	}

	@Override
	public void onUserInteraction() {
		contentView.setKeepScreenOn(true);
		lastInteractionTime = SystemClock.uptimeMillis();
		super.onUserInteraction();
	}

	public void onClick(View view)
	{
		contentView.setKeepScreenOn(true);
		lastInteractionTime = SystemClock.uptimeMillis();
	}
	
	@Override
	protected void onResume() {
		contentView.setKeepScreenOn(true);
		lastInteractionTime = SystemClock.uptimeMillis();
		super.onResume();
	}
}
