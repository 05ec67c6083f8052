/*
 * Sends the app's HTTP requests to a backend through one shared static AsyncHttpClient and answers
 * each caller through the AsyncHttpResponseHandler it passes in. login posts the credentials;
 * every other call first attaches the session token stored in a shared Session, so setSessionToken
 * has to be given a token before those calls send a useful one. Each URL is the configured base
 * URL with the endpoint name appended, and room commands post small JSON bodies built from roomId,
 * temperature and, for the temporary mode, a date.
 */
package com.elneren.common.backend;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.model.Configuration;
import com.elneren.common.model.Session;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	private static final String LOGIN = "login";

	private static final String CHECK_PRODUCT_ACTIVATION = "checkProductActivation";

	private static final String MAX_CUBE_STATE = "maxCubeState";

	private static final String SET_ROOM_PERMANENT_MODE = "setRoomPermanentMode";

	private static final String SET_ROOM_TEMPORARY_MODE = "setRoomTemporaryMode";

	private static final String SET_ROOM_AUTO_MODE = "setRoomAutoMode";

	private static final String SET_ROOM_AUTO_MODE_WITH_TEMPERATURE = "setRoomAutoModeWithTemperature";

	private static final String CONTENT_TYPE_JSON = "application/json";

	private static final String USER_NAME_KEY = "username";

	private static final String PASSWORD_KEY = "password";

	private static final String ROOM_ID_KEY = "roomId";

	private static final String TEMPERATURE_KEY = "temperature";

	private static final String DATE_KEY = "date";

	private static final String HTTP_AUTH_HEADER_KEY = "Authorization";

	private static final String HTTP_AUTH_HEADER_VALUE = "Basic ";

	private static final String SESSION_TOKEN_KEY = "SessionToken";

	/**
	 * Headers added here stay on the client for every later request from any method in this class.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Holds the token that all non-login calls send; only setSessionToken and resetSessionToken
	 * change it here.
	 */
	private static final Session session = new Session();

	/**
	 * Posts {"username": ..., "password": ...}; on a JSON or encoding exception only the stack
	 * trace is printed and no request is sent, so responseHandler is never called.
	 */
	public static void login(Context context, String username, String password, AsyncHttpResponseHandler responseHandler) {
		Log.d("### dev", "login: username >> " + username);
		try {
			StringEntity stringEntity = null;
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(USER_NAME_KEY, username);
			jsonObject.put(PASSWORD_KEY, password);

			String message = jsonObject.toString();

			stringEntity = new StringEntity(message);

			// The Basic Authorization header is added only when the resource string is non-empty,
			// and it then also accompanies all later requests on the shared client.
			String httpHeader = context.getString(R.string.EQhttpBasicAuth);
			if (httpHeader.isEmpty() == false) {
				client.addHeader(HTTP_AUTH_HEADER_KEY, HTTP_AUTH_HEADER_VALUE + httpHeader);
			}

			// Asynchronous; login does not store a token itself, so the caller must pass one to
			// setSessionToken.
			client.post(context, getAbsoluteUrl(LOGIN), stringEntity, CONTENT_TYPE_JSON, responseHandler);

		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void productActivation(AsyncHttpResponseHandler responseHandler) {
		// Removing first keeps exactly one SessionToken header, carrying the current token, on the
		// shared client.
		client.removeHeader(SESSION_TOKEN_KEY);
		client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());

		// Plain GET with no body, answered asynchronously through responseHandler.
		client.get(getAbsoluteUrl(CHECK_PRODUCT_ACTIVATION), responseHandler);
	}

	public static void maxCubeState(AsyncHttpResponseHandler responseHandler) {
		client.removeHeader(SESSION_TOKEN_KEY);
		client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());
		Log.i("### dev", "session token set >> " + (session.getSessionToken() != null));
		client.get(getAbsoluteUrl(MAX_CUBE_STATE), responseHandler);
	}

	/**
	 * Body is {"roomId": ..., "temperature": ...}, with temperature written as a JSON number.
	 */
	public static void setRoomPermanentMode(int roomId, float temperature, Context context, AsyncHttpResponseHandler responseHandler) {
		Log.d("### dev", "setRoomPermanentMode: roomId >> " + roomId + ", temperature >> " + temperature);
		client.removeHeader(SESSION_TOKEN_KEY);
		client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());

		StringEntity stringEntity = null;
		JSONObject jsonObjectSetRoomPermanentMode = new JSONObject();

		try {
			jsonObjectSetRoomPermanentMode.put(ROOM_ID_KEY, roomId);
			jsonObjectSetRoomPermanentMode.put(TEMPERATURE_KEY, temperature);
			String message = jsonObjectSetRoomPermanentMode.toString();

			stringEntity = new StringEntity(message);

		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(context, getAbsoluteUrl(SET_ROOM_PERMANENT_MODE), stringEntity, CONTENT_TYPE_JSON, responseHandler);
	}

	/**
	 * Same body as permanent mode plus the date string exactly as given; no date formatting
	 * happens here.
	 */
	public static void setRoomTemporaryMode(int roomId, float temperature, String date, Context context, AsyncHttpResponseHandler responseHandler) {
		Log.d("### dev", "setRoomTemporaryMode: roomId >> " + roomId + ", temperature >> " + temperature + ", date >> " + date);

		client.removeHeader(SESSION_TOKEN_KEY);
		client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());

		StringEntity stringEntity = null;
		JSONObject jsonObjectSetRoomTemporaryMode = new JSONObject();
		try {
			jsonObjectSetRoomTemporaryMode.put(ROOM_ID_KEY, roomId);
			jsonObjectSetRoomTemporaryMode.put(TEMPERATURE_KEY, temperature);
			jsonObjectSetRoomTemporaryMode.put(DATE_KEY, date);
			String message = jsonObjectSetRoomTemporaryMode.toString();

			stringEntity = new StringEntity(message);
			Log.e("### dev", "Message: " + message + " StringEnitiy: " + stringEntity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(context, getAbsoluteUrl(SET_ROOM_TEMPORARY_MODE), stringEntity, CONTENT_TYPE_JSON, responseHandler);
	}

	/**
	 * Body carries only roomId and is encoded with an explicit UTF-8 charset.
	 */
	public static void setRoomAutoMode(int roomId, Context context, AsyncHttpResponseHandler responseHandler) {
		Log.d("### dev", "setRoomAutoMode: roomId >> " + roomId);

		client.removeHeader(SESSION_TOKEN_KEY);
		client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());
		Log.i("### dev", "session token set >> " + (session.getSessionToken() != null));

		StringEntity stringEntity = null;
		JSONObject jsonObjectSetRoomAutoMode = new JSONObject();
		try {
			jsonObjectSetRoomAutoMode.put(ROOM_ID_KEY, roomId);
			String message = jsonObjectSetRoomAutoMode.toString();

			stringEntity = new StringEntity(message, "UTF-8");
			Log.i("### dev", "message >> " + message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		client.post(context, getAbsoluteUrl(SET_ROOM_AUTO_MODE), stringEntity, CONTENT_TYPE_JSON, responseHandler);
	}

	/**
	 * Same body shape as setRoomPermanentMode but posted to the auto-mode-with-temperature
	 * endpoint.
	 */
	public static void setRoomAutoModeWithTemperature(int roomId, float temperature, Context context, AsyncHttpResponseHandler responseHandler) {
		Log.d("### dev", "setRoomAutoModeWithTemperature: roomId >> " + roomId + ", temperature >> " + temperature);
		client.removeHeader(SESSION_TOKEN_KEY);
		client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());

		StringEntity stringEntity = null;
		JSONObject jsonObjectSetRoomPermanentMode = new JSONObject();

		try {
			jsonObjectSetRoomPermanentMode.put(ROOM_ID_KEY, roomId);
			jsonObjectSetRoomPermanentMode.put(TEMPERATURE_KEY, temperature);
			String message = jsonObjectSetRoomPermanentMode.toString();

			stringEntity = new StringEntity(message);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(context, getAbsoluteUrl(SET_ROOM_AUTO_MODE_WITH_TEMPERATURE), stringEntity, CONTENT_TYPE_JSON, responseHandler);
	}

	/**
	 * Appends without a separator, so a base ending in "/" plus "login" gives ".../login"; a base
	 * without the slash would run straight into the endpoint name.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		Log.i("### dev", " url test >> " + Configuration.getConfigBaseUrl() + relativeUrl);
		return Configuration.getConfigBaseUrl() + relativeUrl;
	}

	public static void setSessionToken(String sessionToken) {
		session.setSessionToken(sessionToken);
	}

	/**
	 * Later token-bearing calls pass this null to addHeader until setSessionToken stores a new
	 * token.
	 */
	public static void resetSessionToken() {
		session.setSessionToken(null);
	}

}
