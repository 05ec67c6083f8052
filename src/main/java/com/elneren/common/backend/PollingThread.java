/*
 * Schedules repeated cube state updates on the MainActivity through a Handler, stepping through a
 * configured list of delays and then repeating the last delay. The Thread object is only used as a
 * Runnable posted to the Handler, so run executes on the Handler's looper thread. The isRunning
 * flag and removeCallbacks together stop the loop.
 */
package com.elneren.common.backend;

import android.os.Handler;
import android.util.Log;

import com.elneren.common.controller.MainActivity;
import com.elneren.common.model.Configuration;

public class PollingThread {

	private int pollCounter;

	private int[] pollTimes;
	private final Handler handler = new Handler();
	private Thread thread;
	private MainActivity mainActivity;
	private boolean isRunning;

	public PollingThread(MainActivity mainActivity) {
		super();
		this.mainActivity = mainActivity;
		// Must hold at least one entry, since pollTimes[0] is read on start.
		pollTimes = Configuration.getCONFIG_PERIODIC_POLLS_IN_MILLIS();
	}

	public void startPollingMacCubeState() {
		this.isRunning = true;

		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					if (!isRunning) {
						return;
					}
					// execute after the specified amount of time
					handler.postDelayed(this, pollTimes[pollCounter]);
					Log.d("### dev", "poll time >> " + pollTimes[pollCounter]);
					mainActivity.performCubeStateUpdate();
					pollCounter++;
					// if pollCounter runs past the array, keep it at the last index
					if (pollCounter > pollTimes.length - 1) {
						pollCounter = pollCounter - 1;
					}
				}
			};
		}
		// The first run comes after pollTimes[0], independent of pollCounter.
		handler.postDelayed(thread, pollTimes[0]);
	}

	public void restartTimedPolling() {
		// Only resets the step; a callback already posted keeps its delay, and the next reschedule
		// uses pollTimes[0] again.
		pollCounter = 0;
	}

	public void stopHandlerThread() {
		// The flag also stops a run that is already executing from doing anything on its next
		// pass.
		isRunning = false;
		handler.removeCallbacks(thread);
		Log.i("### dev", "polling handler.removeCallbacks");
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void destroy() {
		try {
			if (thread != null) {
				thread.join();
			}
			Log.w("### dev", "polling thread.join(), called");
		} catch (InterruptedException e) {
			Log.e("### dev", "polling InterruptedException, thread.join() >> ", e);
		}
	}

}
