/*
 * Every second, asks each room's RoomSetting to build its pending request, for the rooms of the
 * App held by the main fragment. Like the polling class, it posts a Thread object as a Runnable to
 * a Handler, so run executes on the Handler's looper thread. isRunning and removeCallbacks end the
 * loop.
 */
package com.elneren.common.backend;

import android.os.Handler;
import android.util.Log;

import com.elneren.common.controller.MainActivity;
import com.elneren.common.model.App;
import com.elneren.common.model.Room;
import com.elneren.common.model.RoomSetting;

import java.util.List;

public class RequestThread {

	public static final int ONE_SECOND_IN_MILLIS = 1000;

	private final Handler handler = new Handler();
	private Thread thread;
	private MainActivity mainActivity;
	private boolean isRunning;

	public RequestThread(MainActivity mainActivity) {
		super();
		this.mainActivity = mainActivity;
	}

	public void startRequestThread() {
		this.isRunning = true;

		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					if (!isRunning) {
						return;
					}
					// execute after the specified amount of time
					handler.postDelayed(this, ONE_SECOND_IN_MILLIS);
					checkForRequests();
				}
			};
		}
		handler.postDelayed(thread, ONE_SECOND_IN_MILLIS);
	}

	private void checkForRequests() {
		// Before the App exists nothing is done, and the loop tries again one second later.
		App app = mainActivity.getMainFragment().getApp();
		if (app != null) {
			List<Room> rooms = app.getRooms();
			for (Room room : rooms) {
				RoomSetting roomSetting = room.getRoomSetting();
				// Rooms without a RoomSetting are skipped; buildRequest is invoked on every tick,
				// so it decides itself whether anything needs sending.
				if (roomSetting != null) {
					roomSetting.buildRequest();
				}
			}
		}
	}

	public void stopHandlerThread() {
		// Clearing the flag makes any run already underway return without rescheduling.
		isRunning = false;
		handler.removeCallbacks(thread);
		Log.i("### dev", "request handler.removeCallbacks");
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void destroy() {
		try {
			if (thread != null) {
				thread.join();
			}
			Log.w("### dev", "request thread.join(), called");
		} catch (InterruptedException e) {
			Log.e("### dev", "request InterruptedException, thread.join() >> ", e);
		}
	}

}
