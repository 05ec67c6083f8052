/*
 * Main screen activity that hosts the main fragment and its dialogs, owns the polling and request
 * threads, and loads app configuration from resources. A static weak reference to the latest
 * instance lets fragments, such as the login dialog, reach the activity during attach. On each
 * resume it registers a connectivity receiver, checks the network, and then either starts a login
 * (automatic for a stored user, otherwise through the dialog) or shows the no-internet dialog. It
 * also restarts timed polling. On pause it stops both threads, unregisters the receiver and lets
 * the main fragment save. Connectivity broadcasts received while the activity runs repeat the same
 * network check.
 */
package com.elneren.common.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elneren.common.R;
import com.elneren.common.backend.PollingThread;
import com.elneren.common.backend.RequestThread;
import com.elneren.common.helper.SharedPreferencesHelper;
import com.elneren.common.model.Configuration;

import java.lang.ref.WeakReference;
import java.util.Date;

public class MainActivity extends SherlockFragmentActivity implements LoginDialogFragment.OnLoginListener {

	private static final String LOGIN_DIALOG_FRAGMENT_TAG = "loginDialogFragment";
	private static final String IMPRINT_DIALOG_FRAGMENT_TAG = "imprintDialogFragment";
	private static final String ERROR_NO_INTERNET_DIALOG_FRAGMENT_TAG = "errorNoInternetDialogFragment";
	private static final String PRODUCT_ACTIVATION_DIALOG_FRAGMENT_TAG = "productActivationDialogFragment";
	private static final String ERROR_DIALOG_FRAGMENT_TAG = "errorDialogFragment";
	private static final String MAIN_FRAGMENT_TAG = "mainFragment";

	/**
	 * Holds the latest instance. It is set before super.onCreate, and also in onResume when still
	 * null.
	 */
	private static WeakReference<MainActivity> mainActivity;
	private PollingThread pollingThread;
	private RequestThread requestThread;
	private SharedPreferencesHelper sharedPreferencesHelper;
	private MainFragment mainFragment;
	private LoginDialogFragment loginDialogFragment;
	private ImprintDialogFragment imprintDialogFragment;
	private ErrorNoInternetDialogFragment errorNoInternetDialogFragment;
	private ConnectivityManager connectivityManager;
	private ConnectivityReceiver connectivityReceiver;
	private ErrorDialogFragment errorDialogFragment;
	private ProductActivationDialogFragment productActivationDialogFragment;
	private IntentFilter intentFilter;
	/**
	 * Set on each resume so the receiver ignores the first broadcast after registering. That
	 * broadcast arrives at once because connectivity changes are sent as sticky broadcasts, and
	 * onResume has already done the network check itself.
	 */
	private boolean isResumed;
	/**
	 * Captured in onCreateOptionsMenu. setLastStatusDate needs it and cannot run before the menu
	 * exists.
	 */
	private Menu menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Fragments that super.onCreate restores attach to this activity and read its store
		MainActivity.mainActivity = new WeakReference<MainActivity>(this);
		sharedPreferencesHelper = new SharedPreferencesHelper(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_fragment);

		// Retrieve app config values from resources
		Resources resources = getResources();
		Configuration.setConfigBaseUrl(getString(R.string.EQPortalBaseURL));
		Configuration.setConfigPushInterval(resources.getInteger(R.integer.EQPushInterval));
		Configuration.setConfigLingerTime(resources.getInteger(R.integer.EQRoomSettingLingerTime));
		Configuration.setConfigPeriodicPolls(resources.getIntArray(R.array.EQPollIntervals));
		Configuration.setActionBarImprintEnabled(resources.getBoolean(R.bool.actionbarImprintEnabled));

		// Create the threads
		if (pollingThread == null) {
			pollingThread = new PollingThread(mainActivity.get());
			Log.w("### dev", "new pollingThread instantiation");
		}

		if (requestThread == null) {
			requestThread = new RequestThread(mainActivity.get());
			Log.w("### dev", "new requestThread instantiation");
		}

		// If this activity was newly formed, instantiate new fragments
		if (savedInstanceState == null) {
			mainFragment = new MainFragment();
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, mainFragment, MAIN_FRAGMENT_TAG).commit();

			// Created lazily through the getter, which later calls also use, so the same instance
			// is kept.
			loginDialogFragment = getLoginDialogFragment();
			errorNoInternetDialogFragment = new ErrorNoInternetDialogFragment();
			productActivationDialogFragment = new ProductActivationDialogFragment();
			errorDialogFragment = new ErrorDialogFragment();
			imprintDialogFragment = new ImprintDialogFragment();
		} else {
			// A recreated activity takes back the fragments that the fragment manager restored
			mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
			loginDialogFragment = (LoginDialogFragment) restored(LOGIN_DIALOG_FRAGMENT_TAG, new LoginDialogFragment());
			errorNoInternetDialogFragment = (ErrorNoInternetDialogFragment) restored(ERROR_NO_INTERNET_DIALOG_FRAGMENT_TAG, new ErrorNoInternetDialogFragment());
			productActivationDialogFragment = (ProductActivationDialogFragment) restored(PRODUCT_ACTIVATION_DIALOG_FRAGMENT_TAG, new ProductActivationDialogFragment());
			errorDialogFragment = (ErrorDialogFragment) restored(ERROR_DIALOG_FRAGMENT_TAG, new ErrorDialogFragment());
			imprintDialogFragment = (ImprintDialogFragment) restored(IMPRINT_DIALOG_FRAGMENT_TAG, new ImprintDialogFragment());
		}

		// Config actionbar
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// The home button opens the imprint only under this flag, matching the check in
		// onOptionsItemSelected.
		if (Configuration.isActionBarImprintEnabled()) {
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		if (mainActivity == null) {
			mainActivity = new WeakReference<MainActivity>(this);
		}

		isResumed = true;

		// Set up a broadcast receiver to listen for connectivity state changes reported by the system.
		// We use it to immediately determine whether our app is in offline mode or not.
		if (connectivityReceiver == null) {
			connectivityReceiver = new ConnectivityReceiver();
		}

		if (intentFilter == null) {
			intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		}

		// Registered on every resume and unregistered in onPause, so broadcasts arrive only while
		// the activity is in the foreground.
		registerReceiver(connectivityReceiver, intentFilter);

		showDialogWithCheck();

		if (pollingThread != null) {
			// Polling stopped in onPause is restarted here.
			pollingThread.restartTimedPolling();
		}

		Log.i("### dev", "onResume(), called");
	}

	@Override
	protected void onPause() {

		//To avoid nullPointerException
		if (pollingThread != null) {
			pollingThread.stopHandlerThread();
		}//To avoid nullPointerException
		if (requestThread != null) {
			requestThread.stopHandlerThread();
		}
		
		if (connectivityReceiver != null) {
			// Clearing the last state makes the first change after the next resume count as new.
			connectivityReceiver.resetDetailedState();
			unregisterReceiver(connectivityReceiver);
		}

		// getMainFragment creates and adds a main fragment if none exists, so this save call
		// always has a target.
		getMainFragment().saveAppIfNeeded();

		Log.i("### dev", "onPause(), called");

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		Log.i("### dev", "onDestroy(), called");

		if (pollingThread != null) {
			Log.w("### dev", "onDestroy(), destroy pollingThread");
			pollingThread.destroy();
		}

		if (requestThread != null) {
			Log.w("### dev", "onDestroy(), destroy requestThread");
			requestThread.destroy();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.item_list, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		// Both checks run and fall through to super, so handled items still reach the default
		// handling.
		if(itemId == R.id.logout_item_abs) {
			logout();
		}

		if(itemId == android.R.id.home && Configuration.isActionBarImprintEnabled()) {
			showImprintDialog();
		}

		return super.onOptionsItemSelected(item);
	}

	private void startLogIn() {

		// A stored user is logged in by the main fragment without the dialog. Otherwise, the login
		// dialog collects credentials.
		if (sharedPreferencesHelper.isUserKnown()) {

			startAutomaticLogin();
		} else {

			showLoginDialog();
		}
	}

	private void startAutomaticLogin() {

		mainFragment.login();
	}

	private void showDialogWithCheck() {

		// Online: close the no-internet dialog and log in. Offline: stop both threads, close the
		// login dialog and show the no-internet one.
		if (isInternetAvailable()) {

			dismissNoInternetDialog();
			startLogIn();

		} else {

			if (pollingThread != null) {
				pollingThread.stopHandlerThread();
			}

			if (requestThread != null) {
				requestThread.stopHandlerThread();
			}

			dismissLoginDialog();
			showNoInternetDialog();
		}
	}

	public void logout() {

		// Polling stops before the login dialog appears. Stored credentials are not cleared here.
		if (isInternetAvailable()) {

			pollingThread.stopHandlerThread();
			showLoginDialog();
			dismissErrorDialog();			
			
		} else {
			showNoInternetDialog();
			dismissErrorDialog();
		}
	}

	public void showLoginDialog() {

		try {
			// added, not visible: a dialog restored after a recreation has no window yet on resume
			if (!getLoginDialogFragment().isAdded()) {
				// Skipped when the static reference has lost its instance.
				if (getMainActivity().get() != null) {
					getLoginDialogFragment().show(getSupportFragmentManager(), LOGIN_DIALOG_FRAGMENT_TAG);
				}
			}
		} catch (Exception e) {
			// Failures while showing are only logged, so a failed show leaves no dialog and does
			// not crash.
			Log.e("### dev", "Exception on showDialog >> ", e);
		}
	}

	public void dismissLoginDialog() {

		// Dismisses only a visible dialog. A dialog that is added but has no window yet stays in
		// place.
		if (getLoginDialogFragment() != null && loginDialogFragment.isVisible()) {
			
			getLoginDialogFragment().dismiss();

			Log.i("### dev", "loginDialogFragment dismiss");
		}
	}

	public void showErrorDialogFragment() {

		// Polling is stopped before the error dialog appears. It restarts on the next resume.
		pollingThread.stopHandlerThread();
		
		if (!errorDialogFragment.isVisible()) {
			errorDialogFragment.show(getSupportFragmentManager(), ERROR_DIALOG_FRAGMENT_TAG);
		}
	}

	public void dismissErrorDialog() {

		if (errorDialogFragment != null && errorDialogFragment.isVisible()) {
			
			errorDialogFragment.dismiss();

			Log.i("### dev", "errorDialogFragment dismiss");
		}
	}
	
	public void showImprintDialog() {

		pollingThread.stopHandlerThread();
		
		if (!imprintDialogFragment.isVisible()) {
			imprintDialogFragment.show(getSupportFragmentManager(), IMPRINT_DIALOG_FRAGMENT_TAG);
		}
	}
	
	public ProductActivationDialogFragment showProductActivationDialog() {

		if (!productActivationDialogFragment.isVisible()) {
			productActivationDialogFragment.
			show(getSupportFragmentManager(), PRODUCT_ACTIVATION_DIALOG_FRAGMENT_TAG);
		}

		// The instance is returned even when it is already visible, so the caller can always work
		// with the shown dialog.
		return productActivationDialogFragment;
	}
	
	public void dismissProductActivationDialog() {

		if (productActivationDialogFragment != null && productActivationDialogFragment.isVisible()) {

			productActivationDialogFragment.dismiss();

			Log.i("### dev", "productActivationDialogFragment dismiss");
		}
	}

	public void showNoInternetDialog() {

		if (!errorNoInternetDialogFragment.isAdded()) {

			if (getMainActivity().get() != null) {
				errorNoInternetDialogFragment.show(getSupportFragmentManager(), ERROR_NO_INTERNET_DIALOG_FRAGMENT_TAG);
			}
		}
	}

	public void dismissNoInternetDialog() {

		if (errorNoInternetDialogFragment != null && errorNoInternetDialogFragment.isVisible()) {
			
			errorNoInternetDialogFragment.dismiss();

			Log.i("### dev", "errorNoInternetDialogFragment dismiss");
		}
	}

	public void startPollingThread() {

		// Starts only when the thread is not running, so repeated calls do not start it twice.
		if (!pollingThread.isRunning()) {
			Log.i("### dev", "startPollingThread(), called");
			pollingThread.startPollingMacCubeState();
		}
	}

	public void startRequestThread() {

		if (!requestThread.isRunning()) {
			Log.i("### dev", "startRequestThread(), called");
			requestThread.startRequestThread();
		}
	}

	public SharedPreferencesHelper getSharedPreferencesHelper() {

		return sharedPreferencesHelper;
	}

	public MainFragment getMainFragment() {

		// Creates and adds a main fragment on first use when none was created or restored.
		if (mainFragment == null) {
			mainFragment = new MainFragment();
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, mainFragment, MAIN_FRAGMENT_TAG).commit();
		}

		return mainFragment;
	}

	private Fragment restored(String tag, Fragment fragment) {

		Fragment restoredFragment = getSupportFragmentManager().findFragmentByTag(tag);

		// Falls back to the fresh instance when the fragment manager holds nothing under the tag.
		return restoredFragment != null ? restoredFragment : fragment;
	}

	private LoginDialogFragment getLoginDialogFragment() {

		if (loginDialogFragment == null) {
			loginDialogFragment = new LoginDialogFragment();
		}

		return loginDialogFragment;
	}

	public static WeakReference<MainActivity> getMainActivity() {

		return mainActivity;
	}	

	public PollingThread getPollingThread() {

		return pollingThread;
	}

	@Override
	public void onLogin() {

		// Also reached from the login dialog after a success or a cancel. It does nothing before
		// the main fragment exists.
		if (mainFragment != null) {
			mainFragment.requestMaxCubeState();
		}
	}

	public void performCubeStateUpdate() {
		if (mainFragment != null) {
			mainFragment.requestMaxCubeState();
		}
	}

	public boolean isInternetAvailable() {

		if (connectivityManager == null) {

			// The system service is fetched once and cached for later checks and for the receiver.
			connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		}

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// True only when an active network exists and is connected. A network that is still
		// connecting counts as offline.
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {

			return true;
		} else {

			return false;
		}
	}

	@Override
	public void onBackPressed() {

		// Each press removes one overlay: the room overlay first, then the holiday overlay. The
		// activity finishes only when neither is present.
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("fragmentRoomTag");
		if (currentFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
		} else {
			currentFragment = getSupportFragmentManager().findFragmentByTag("fragmentHolidayTag");
			if (currentFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
			} else {
				finish();
			}
		}
	}

	public void removeAllOverlayFragments() {
		// Unlike back handling, this removes both overlays in one call.
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("fragmentRoomTag");
		if (currentFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
		}
		currentFragment = getSupportFragmentManager().findFragmentByTag("fragmentHolidayTag");
		if (currentFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
		}
	}

	public void setLastStatusDate(Date date) {

	    // menu is null until onCreateOptionsMenu has run.
	    final MenuItem statusItem = menu.findItem(R.id.status_date);

	    // runOnUiThread runs at once on the UI thread and posts otherwise, so callers on other
	    // threads can update the title.
	    if (statusItem != null) runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("### dev", "StatusDateUpdated: ");
					String statusString = "", hourString = "", minuteString = "";
					// Hours and minutes are zero-padded to two digits. For example, 9:05 becomes
					// "Status 09:05" and 14:30 stays "Status 14:30".
					if (date.getHours() >= 10) hourString += date.getHours();
					else hourString += "0" + date.getHours();
					if (date.getMinutes() >= 10) minuteString += date.getMinutes();
					else minuteString += "0" + date.getMinutes();
					statusString = "Status " + hourString + ":" + minuteString;
					Log.i("### dev", "UpdateVals: " + statusString);
					statusItem.setTitle(statusString);
				}
	    	});
	}

	public class ConnectivityReceiver extends BroadcastReceiver {

		private final static String ACTION = ConnectivityManager.CONNECTIVITY_ACTION;

		private NetworkInfo.DetailedState detailedState;

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null && intent.getAction().equals(ACTION)) {

				// Skips the broadcast that arrives right after a resume, since onResume has
				// already checked the network.
				if (!isResumed) {

					NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

					// A missing network always triggers a check. Otherwise, a check runs only when
					// the detailed state changed: a second broadcast reporting the same state as
					// before is ignored.
					if (activeNetworkInfo == null || detailedState != activeNetworkInfo.getDetailedState()) {

						detailedState = activeNetworkInfo == null ? null : activeNetworkInfo.getDetailedState();
						showDialogWithCheck();
					}
				}

				// Cleared after every matching broadcast, so only the first one after a resume is
				// skipped.
				isResumed = false;
			}			
		}

		public void resetDetailedState() {

			// Called from onPause, so after a resume any state reported later counts as a change.
			detailedState =  null;
		}
	}

}
