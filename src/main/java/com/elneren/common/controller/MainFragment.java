/*
 * Drives the main screen: it logs in with the stored credentials, fetches the cube state, merges
 * it with the locally stored app model and shows the rooms in a list under a house header. login()
 * sets the session token, then sends the product activation check and the state request. A failed
 * state request retries the login once through tryLogin(), and the loggedInAgain flag turns a
 * second failure into a logout. The state JSON is parsed and merged in ParseJsonTask off the UI
 * thread and saved to shared preferences, after which onPostExecute fills or refreshes the list.
 * The room mode requests send one room's values and restart the polling thread on success.
 */
package com.elneren.common.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.adapter.RoomAdapter;
import com.elneren.common.backend.ApiClient;
import com.elneren.common.helper.SharedPreferencesHelper;
import com.elneren.common.model.App;
import com.elneren.common.model.Backend;
import com.elneren.common.model.Configuration;
import com.elneren.common.model.House;
import com.elneren.common.model.ProductActivation;
import com.elneren.common.model.Room;
import com.elneren.common.model.RoomSetting;
import com.elneren.common.view.HouseLayout;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

public class MainFragment extends SherlockFragment {

    private ListView listView;

    private MainActivity mainActivity;

    /**
     * Model the list shows. getApp() loads it lazily from shared preferences, and ParseJsonTask
     * replaces it when the backend response wins the merge.
     */
    private App app;

    /**
     * Last parsed state response. ParseJsonTask writes it on its background thread, and the merge
     * helpers below read it within the same task.
     */
    private Backend backend;

    private SharedPreferencesHelper sharedPreferencesHelper;

    private ProgressBar progressBar;

    /**
     * Created together with houseLayout on the first initViews() call and reused by every later
     * refresh.
     */
    private RoomAdapter roomAdapter;

    private HouseLayout houseLayout;

    // set while the state request follows a login made again after a failed one
    private boolean loggedInAgain;


    /**
     * Only inflates the layout and looks up collaborators. login() and requestMaxCubeState() use
     * the progressBar and sharedPreferencesHelper set here, so they need the view to exist first.
     */
    @Override
    public View onCreateView(final LayoutInflater pInflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) pInflater.inflate(R.layout.main_content, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        mainActivity = MainActivity.getMainActivity().get();
        sharedPreferencesHelper = mainActivity.getSharedPreferencesHelper();
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        return rootView;
    }


    @Override
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    /**
     * The missing adapter marks the first call. That call adds the house header before setAdapter,
     * the order ListView requires on older platform versions. Later calls swap the room list into
     * the existing adapter and redraw the header.
     */
    private void initViews() {

        if (listView.getAdapter() == null) {

            Log.w("### dev", "adapter is null");
            houseLayout = (HouseLayout) View.inflate(mainActivity, R.layout.house, null);
            listView.addHeaderView(houseLayout);

            // Only reached from onPostExecute after it has checked that app is non-null, so
            // getApp() returns the current model here.
            roomAdapter = new RoomAdapter(getActivity(), getApp().getRooms());
            listView.setAdapter(roomAdapter);

        } else {
            Log.w("### dev", "adapter setRowItems");
            roomAdapter.setRowItems(getApp().getRooms());
            roomAdapter.notifyDataSetChanged();
            houseLayout.initHouseAndErrors();
        }
    }


    /**
     * starts the automatic login and checks the product activation
     */
    public void login() {
        // Every failure path below hides the progress bar again before logging out.
        progressBar.setVisibility(View.VISIBLE);
        Log.i("### dev", "SP name >> " + sharedPreferencesHelper.getUsername());
        ApiClient.login(mainActivity, sharedPreferencesHelper.getUsername(), sharedPreferencesHelper.getPassword(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String string = new String(response);

                Log.i("### dev", "automatic login LIVE, statusCode >> " + statusCode);
                // The whole response body becomes the session token for the following requests, so
                // it has to be set before the two calls below.
                ApiClient.setSessionToken(string);

                // Both requests are sent without waiting for each other, so their answers can
                // arrive in either order.
                checkProductActivation();

                requestMaxCubeState();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                progressBar.setVisibility(View.INVISIBLE);
                Log.w("### dev", "automatic login LIVE, onFailure , statusCode >> " + statusCode);
                Log.w("### dev", "automatic login LIVE, onFailure >> " + e);
                // A failed automatic login ends the session instead of retrying.
                mainActivity.logout();
            }

        });

    }

    /**
     * Same login as login(), called by requestMaxCubeState() after a failed state request. It
     * skips the activation check and sets loggedInAgain, so a second state failure logs out
     * instead of looping.
     */
    public void tryLogin() {
        progressBar.setVisibility(View.VISIBLE);
        Log.i("### dev", "SP name >> " + sharedPreferencesHelper.getUsername());
        ApiClient.login(mainActivity, sharedPreferencesHelper.getUsername(), sharedPreferencesHelper.getPassword(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String string = new String(response);

                Log.i("### dev", "automatic login LIVE, statusCode >> " + statusCode);
                ApiClient.setSessionToken(string);

                // no productActivation check
                loggedInAgain = true;
                requestMaxCubeState();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                progressBar.setVisibility(View.INVISIBLE);
                Log.w("### dev", "automatic login LIVE, onFailure , statusCode >> " + statusCode);
                Log.w("### dev", "automatic login LIVE, onFailure >> " + e);
                mainActivity.logout();
            }

        });
    }

    public void checkProductActivation() {
        Log.i("### dev", "checkProductActivation(), called >> ");
        ApiClient.productActivation(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String string = new String(response);

                Log.w("### dev", "checkProductActivation, response >> " + string);
                productActivation(string);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // On a failed request the activity is told to dismiss the activation dialog,
                // whether or not one is showing.
                mainActivity.dismissProductActivationDialog();
                Log.w("### dev", "checkProductActivation, onFailure , statusCode >> " + statusCode);
                Log.e("### dev", "checkProductActivation, onFailure >> " + e);
            }
        });
    }

    /**
     * parses the product activation response and shows the dialog if the user has to be informed about the expiry
     */
    private void productActivation(String response) {
        // Any parse error is caught and only logged, so the main screen carries on without the
        // dialog. This includes a null result from Gson on an empty body, which fails at the
        // isInformAboutExpiry() call.
        try {
            ProductActivation productActivation = new Gson().fromJson(response, ProductActivation.class);

            if (productActivation.isInformAboutExpiry()) {
                // The activation data is handed over right after the dialog is requested; the
                // dialog reads it when it builds its view.
                ProductActivationDialogFragment productActivationDialogFragment = mainActivity.showProductActivationDialog();
                productActivationDialogFragment.setProductActivation(productActivation);
            }

        } catch (Exception e) {
            Log.e("### dev", "error on parsing productActivation, from backend >> ", e);
        }

    }



    /**
     * Fetches the full cube state. On success it starts the activity's threads and parses the JSON
     * in ParseJsonTask; on failure it retries the login once.
     */
    public void requestMaxCubeState() {

        Log.i("### dev", "requestMaxCubeState(), called >> ");

        // progress indicator
        if (!sharedPreferencesHelper.isUserKnown()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ApiClient.maxCubeState(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // Clearing the flag on success means a later failure gets a fresh login retry.
                loggedInAgain = false;
                // The threads are started before the response is parsed, whatever the parse result
                // turns out to be.
                mainActivity.startPollingThread();
                mainActivity.startRequestThread();

                Log.i("### dev", "requestMaxCubeState, statusCode >> " + statusCode);

                String string = new String(response);

                // Parsing and merging run in the background; the list is only touched later, in
                // onPostExecute on the UI thread.
                new ParseJsonTask(string).execute();

                // progress indication
                progressBar.setVisibility(View.INVISIBLE);


            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {

                Log.w("### dev", "requestMaxCubeState, onFailure , statusCode >> " + statusCode);
                Log.w("### dev", "requestMaxCubeState, onFailure >> " + e);
                Log.w("### dev", "start auto login, session token expired");

                progressBar.setVisibility(View.INVISIBLE);

                // Trace: on the first failure the flag is false, so tryLogin() runs and sets it.
                // If the state request that follows also fails, this branch logs out.
                if (loggedInAgain) {
                    // the state fails even after a new login: stop here, as a failed login does
                    loggedInAgain = false;
                    mainActivity.logout();
                } else {
                    tryLogin();
                }
            }


        });

    }


    /**
     * Sends the room's current point temperature. app must already be loaded and contain roomId,
     * since the room is used without a null check.
     */
    public void requestSetRoomToPermanent(int roomId) {

        Room room = app.getRoomById(roomId);
        float temperature = room.getPointTemperature();
        Log.i("### dev", "requestSetRoomToPermanent, with Temperature >> " + temperature);

        ApiClient.setRoomPermanentMode(roomId, temperature, mainActivity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String string = new String(response);

                Log.i("### dev", "requestSetRoomToPermanent, response >> " + string);
                Log.i("### dev", "requestSetRoomToPermanent, statusCode >> " + statusCode);

                // restart the polling after a successful change
                mainActivity.getPollingThread().restartTimedPolling();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {

                Log.w("### dev", "requestSetRoomToPermanent, onFailure , statusCode >> " + statusCode);
                Log.w("### dev", "requestSetRoomToPermanent, onFailure >> " + e);
            }

        });
    }

    /**
     * Unlike the other two mode requests, sends only the room id and no temperature.
     */
    public void requestSetRoomToAuto(int roomId) {

        ApiClient.setRoomAutoMode(roomId, mainActivity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String string = new String(response);

                Log.i("### dev", "requestSetRoomToAuto, response >> " + string);
                Log.i("### dev", "requestSetRoomToAuto, statusCode >> " + statusCode);

                // restart the polling after a successful change
                mainActivity.getPollingThread().restartTimedPolling();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Log.w("### dev", "requestSetRoomToAuto, onFailure , statusCode >> " + statusCode);
                Log.w("### dev", "requestSetRoomToAuto, onFailure >> " + e);
            }

        });
    }


    /**
     * Reads the point temperature from app like requestSetRoomToPermanent(), so the same
     * precondition on app and roomId applies.
     */
    public void requestSetRoomToAutoWithTemperature(int roomId) {

        Room room = app.getRoomById(roomId);
        float temperature = room.getPointTemperature();
        Log.i("### dev", "requestSetRoomToAutoWithTemperature, with Temperature >> " + temperature);

        ApiClient.setRoomAutoModeWithTemperature(roomId, temperature, mainActivity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String string = new String(response);

                Log.i("### dev", "requestSetRoomToAutoWithTemperature, response >> " + string);
                Log.i("### dev", "requestSetRoomToAutoWithTemperature, statusCode >> " + statusCode);

                // restart the polling after a successful change
                mainActivity.getPollingThread().restartTimedPolling();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {

                Log.w("### dev", "requestSetRoomToAutoWithTemperature, onFailure , statusCode >> " + statusCode);
                Log.w("### dev", "requestSetRoomToAutoWithTemperature, onFailure >> " + e);
            }
        });
    }


    /**
     * Returns true only when a model exists after the merge; false makes onPostExecute log out.
     */
    private class ParseJsonTask extends AsyncTask<Void, Void, Boolean> {

        private String response;


        public ParseJsonTask(String response) {
            Log.i("### dev", "ParseJsonTask, called");
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Stored in the fragment field so the helpers below can read it. Gson yields null
                // for an empty body, and each step below checks for that.
                backend = new Gson().fromJson(response, Backend.class);

                // backend null-safe methods
                createRoomSettingsForAllBackendRooms();

                // getApp() may load the model from shared preferences here, so tempApp is null
                // only when nothing readable is stored.
                App tempApp = getApp();

                if (backend != null) {

                    if (tempApp == null) {

                        // app == null
                        saveBackendResponseAndCreateAppModel();

                    } else  {

                        // app != null
                        checkForChangedUser();

                        mainActivity.setLastStatusDate(backend.getCubeLastPing().getDate());
                        Log.i("### dev", "BackendDate: " + backend.getCubeLastPing().getDate().getHours() + ":" + backend.getCubeLastPing().getDate().getMinutes());

                        // The backend wins only when its last cube ping is strictly later than the
                        // stored one, e.g. 10:05 against 10:00. Equal or missing dates keep the
                        // app model and drop the response. After a user change,
                        // checkForChangedUser() has already copied the backend, so both dates
                        // match and this is false.
                        if (isAppOutdated(backend.getCubeLastPing().getDate(), app.getCubeLastPing().getDate())) {
                            Log.d("### dev", "app is outdated");

                            // Local room edits are copied into the backend model only when both
                            // have the same room count; otherwise the backend rooms replace
                            // everything.
                            if (app.getRooms().size() == backend.getRooms().size()) {

                                // check for room changes
                                checkForRoomUpdates();
                            }  else {
                                Log.w("### dev", "app and backend room size is different, use the backend model");
                            }

                            // The JSON round trip turns the merged Backend into an App, and the
                            // same string is stored.
                            String jsonFromBackend = new Gson().toJson(backend);
                            app = new Gson().fromJson(jsonFromBackend, App.class);
                            sharedPreferencesHelper.saveData(jsonFromBackend);

                        } else {
                            Log.d("### dev", "the app, is not outdated, use the app model");
                        }

                    }
                }


            } catch (Exception e) {
                Log.e("### dev", "error parsing the JSON from backend >> ", e);
                return false;
            }

            // without a model (an empty answer and nothing stored) there is nothing to show
            return app != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so view updates and logout happen here rather than in
            // doInBackground.
            if (result) {
                initViews();
            } else {
                mainActivity.logout();
            }
        }
    }



    /**
     * When the user changed, the backend model replaces app at once and the flag is cleared.
     * Otherwise only view states are carried into backend, which matters only if backend later
     * replaces app.
     */
    private void checkForChangedUser() {

        if (sharedPreferencesHelper.isUserChanged()) {
            sharedPreferencesHelper.setUserChanged(false);

            Log.w("### dev", "User changed, the backend model is used");

            String jsonFromBackend = new Gson().toJson(backend);
            app = new Gson().fromJson(jsonFromBackend, App.class);
            sharedPreferencesHelper.saveData(jsonFromBackend);


        } else {
            Log.w("### dev", "User not changed, transfer view states");

            // handle the "inView" states from the app
            transferViewContainerStates();

        }

    }


    private void saveBackendResponseAndCreateAppModel() {
        // the backend model is taken as it is, so a user change is dealt with
        sharedPreferencesHelper.setUserChanged(false);
        // The stored string and the one parsed into app both come from the same backend object.
        sharedPreferencesHelper.saveData(new Gson().toJson(backend));

        String jsonFromBackend = new Gson().toJson(backend);
        app = new Gson().fromJson(jsonFromBackend, App.class);
    }

    /**
     * Gives every backend room a new RoomSetting seeded with its control mode and the configured
     * linger interval. This runs before any merge, so rooms without a local edit get a setting
     * too.
     */
    private void createRoomSettingsForAllBackendRooms() {

        if (backend != null) {
            for (Room room : backend.getRooms()) {
                room.setRoomSetting(new RoomSetting(room.getId()));

                String controlMode = room.getControlMode();

                room.getRoomSetting().setControlMode(controlMode);

                // set the linger time interval
                room.getRoomSetting().setRoomSettingLingerTimeInterval(Configuration.getCONFIG_LINGER_Time_IN_MILLIS());

                Log.i("### dev", "backend room Id >> " + room.getId() + ", control mode >> " + controlMode);
            }
        }

    }


    /**
     * Keeps a local edit only when three things hold: the app room is marked changed, its linger
     * time is at or after the backend's last ping, and the backend values differ from the edit.
     * Rooms are matched by id because the backend list can be unordered.
     */
    private void checkForRoomUpdates() {
        long timeFromLastBackendCall = backend.getCubeLastPing().getDate().getTime();

        for (Room backendRoom : backend.getRooms()) {

            // this is needed because the room list from the backend can be un-ordered
            Room appRoom = app.getRoomById(backendRoom.getId());

            if (appRoom == null) {
                // a room that the app doesn't know has no local change to keep
                continue;
            }

            // The linger time is compared directly with the ping's millisecond timestamp, so both
            // are absolute epoch times; timeDiff is only logged.
            long settingLingerTime = appRoom.getRoomSetting().getRoomSettingLingerTime();

            long timeDiff = settingLingerTime - timeFromLastBackendCall;

            Log.d("### dev", "time difference >> " + timeDiff);

            Log.d("### dev", "appRoom.getRoomSetting().getTemperature() >> " + appRoom.getRoomSetting().getTemperature());
            Log.d("### dev", "backendRoom.getPointTemperature() >> " + backendRoom.getPointTemperature());

            Log.d("### dev", "appRoom.getRoomSetting().getControlMode() >> " + appRoom.getRoomSetting().getControlMode());
            Log.d("### dev", "backendRoom.getControlMode() >> " + backendRoom.getControlMode());

            if (appRoom.isRoomSettingChanged()) {

                Log.w("### dev", "room setting changed, roomId >> " + appRoom.getId());

                // check for linger time
                if (settingLingerTime >= timeFromLastBackendCall) {

                    // Example: linger until 12:00:30, ping at 12:00:10, edit of 21.0 in auto
                    // against a backend value of 19.5 in auto. The temperatures differ, so the
                    // edit is copied into the backend room.
                    if (backendRoom.getPointTemperature() == appRoom.getRoomSetting().getTemperature() && backendRoom.getControlMode().equals(appRoom.getRoomSetting().getControlMode())) {
                        Log.w("### dev", "changes equals backend response, keep the backend model");
                    } else {
                        Log.w("### dev", "app changes, not in backend response, for roomId >>" + appRoom.getId());
                        transferRoomSettingsToBackendModel(appRoom);
                    }

                } else {
                    //room setting are reset to backend response
                    Log.w("### dev", "linger-time is over, keep the backend room");
                }
            } else {
                //backendRoom is ok, so nothing to do
                Log.w("### dev", "room setting not changed, room Id >> " + appRoom.getId());
            }
        }
    }

    /**
     * Copies the local edit into the backend room with the same id: its setting, point
     * temperature, control mode, changed flag and pulsing state. A missing backend room is
     * skipped.
     */
    private void transferRoomSettingsToBackendModel(Room appRoom) {

        Log.w("### dev", "transferRoomSettingsToBackendModel, called");
        int appRoomId = appRoom.getId();

        Log.i("### dev", "appRoomId >> " + appRoomId);

        Room backendRoom = backend.getRoomById(appRoomId);

        if (backendRoom != null) {

            backendRoom.setRoomSetting(appRoom.getRoomSetting());

            long appLingerTime = appRoom.getRoomSetting().getRoomSettingLingerTime();
            // keep the original linger time
            backendRoom.getRoomSetting().setRoomSettingLingerTime(appLingerTime);

            backendRoom.setPointTemperature(appRoom.getPointTemperature());
            // The setting's temperature is taken from the app room's point temperature, not from
            // the app room's setting.
            backendRoom.getRoomSetting().setTemperature(appRoom.getPointTemperature());

            backendRoom.setControlMode(appRoom.getControlMode());
            backendRoom.setRoomSettingChanged(appRoom.isRoomSettingChanged());

            backendRoom.setPulsing(appRoom.isPulsing());

        }
    }



    /**
     * Carries the expanded flags and container heights from app into backend, for the house and
     * for each room found in both by id. Rooms that exist only in backend keep their parsed
     * values.
     */
    private void transferViewContainerStates() {

        if (app != null && backend != null) {

            // transfer the isExpanded state of the Container
            House appHouse = app.getHouse();
            House backendHouse = backend.getHouse();

            if (backendHouse != null && appHouse != null) {

                backendHouse.setExpanded(appHouse.isExpanded());
                backendHouse.setContainerHeight(appHouse.getContainerHeight());
            }


            if (backend.getRooms() != null) {
                for (Room backendRoom : backend.getRooms()) {

                    int roomId = backendRoom.getId();

                    Room appRoom = app.getRoomById(roomId);
                    if (appRoom != null) {

                        boolean isExpanded = appRoom.isExpanded();
                        int containerHeight = appRoom.getContainerHeight();


                        backendRoom.setExpanded(isExpanded);
                        backendRoom.setContainerHeight(containerHeight);

                    }
                }
            }
        }

    }


    /**
     * A null date on either side counts as not outdated, which keeps the app model.
     */
    private boolean isAppOutdated(Date backendDate, Date appDate) {

        if (backendDate != null && appDate != null) {
            return backendDate.after(appDate);

        }
        else {
            return false;
        }


    }




    /**
     * Writes the current model, including local room edits, back to shared preferences; before a
     * model exists it does nothing.
     */
    public void saveAppIfNeeded() {
        if (app != null) {
            sharedPreferencesHelper.saveData(new Gson().toJson(app));
        }

    }

    /**
     * Lazily builds app from the stored JSON. It can run before onCreateView, so it fetches the
     * preferences helper and the activity itself when they are missing.
     */
    public App getApp() {

        if (app == null) {

            if (sharedPreferencesHelper == null) {

                if (mainActivity == null) {
                    mainActivity = MainActivity.getMainActivity().get();
                }

                sharedPreferencesHelper = mainActivity.getSharedPreferencesHelper();
            }

            String appFromSharedPreferences = sharedPreferencesHelper.getData();

            // An empty stored string means nothing was saved, and app stays null.
            if (!appFromSharedPreferences.equals("")) {
                Log.i("### dev", "there is a Json app saved in SharedPreferences, create app model");

                try {
                    app = new Gson().fromJson(appFromSharedPreferences, App.class);

                } catch (Exception e) {

                    Log.w("### dev", "json is mal formed >> ", e);

                    // reset the SharedPreferences string
                    sharedPreferencesHelper.saveData("");
                }


            }
        }

        return app;
    }

    public RoomAdapter getRoomAdapter() {
        return roomAdapter;
    }


}
