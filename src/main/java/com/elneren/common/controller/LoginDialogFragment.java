/*
 * Login dialog that collects a name and password, validates both fields and sends them through
 * ApiClient. The hosting activity must implement OnLoginListener. onAttach reads the preferences
 * helper through MainActivity's static weak reference, so that reference must already be set when
 * this fragment attaches. On success, the response body becomes the session token, non-empty
 * inputs are stored, product activation is checked and the listener is told. On failure, the
 * activity either shows an error dialog or logs out. The dialog can be cancelled only when a user
 * is already stored.
 */
package com.elneren.common.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.andreabaccega.widget.FormEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.backend.ApiClient;
import com.elneren.common.helper.SharedPreferencesHelper;

import cz.msebera.android.httpclient.Header;

public class LoginDialogFragment extends DialogFragment {

	private final static int STATUS_CODE_INTERNAL_SERVER_ERROR = 500;
	/**
	 * The failure's message must match this exact text. Only a 500 carrying it is treated as
	 * rejected credentials.
	 */
	private static final String AUTHENTICATION_FAILED_MESSAGE = "org.apache.cxf.interceptor.Fault: Authentication Failed";

	private FormEditText nameEditText;
	private FormEditText passwordEditText;
	private MainActivity mainActivity;
	private OnLoginListener onLoginListener;
	private SharedPreferencesHelper sharedPreferencesHelper;
	/**
	 * Copied from the fields at send time. The password field is cleared before the response
	 * arrives, and the callbacks read these copies.
	 */
	private String nameFromInput, passwordFromInput;

	public LoginDialogFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.login_dialog, container);

		nameEditText = (FormEditText) rootView.findViewById(R.id.login_name_et);
		passwordEditText = (FormEditText) rootView.findViewById(R.id.login_password_et);
		passwordEditText.setText("");

		Button sendButton = (Button) rootView.findViewById(R.id.login_send_bt);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (areRequiredFieldsValid()) {
					// The old session token is dropped before the new login sets a fresh one from
					// the response.
					ApiClient.resetSessionToken();

					login();
					
				} else {
					// These watchers clear each field's error as soon as the user types a value
					// that passes validation.
					nameEditText.addTextChangedListener(new ValidityTextWatcher(nameEditText));
					passwordEditText.addTextChangedListener(new ValidityTextWatcher(passwordEditText));
				}
			}
		});

		// This must run before the dialog's content view is set, which the dialog fragment does
		// after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		String usernameFromSharedPreferences = sharedPreferencesHelper.getUsername();

		// A stored name prefills the name field. The password field is always left empty.
		if (!usernameFromSharedPreferences.equals("")) {
			nameEditText.setText(usernameFromSharedPreferences);
		}
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof SherlockFragmentActivity)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a SherlockFragmentActivity.");
		}

		// The activity passed in is only type-checked and cast to the listener. The cast throws if
		// it does not implement OnLoginListener.
		mainActivity = MainActivity.getMainActivity().get();
		sharedPreferencesHelper = mainActivity.getSharedPreferencesHelper();
		onLoginListener = (OnLoginListener) activity;

		// Without a stored user, back and outside touches cannot dismiss the dialog, so the first
		// login has to be completed.
		if (sharedPreferencesHelper.isUserKnown()) {
			setCancelable(true);

		} else {
			setCancelable(false);
		}

		super.onAttach(activity);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		fragmentTransaction.add(this, tag);
		// Allowing state loss lets the dialog be shown after the activity saved its state, where a
		// plain commit would throw.
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void login() {

		// The dialog closes before the request is sent. After a failure, it comes back only
		// through MainActivity.logout when online.
		mainActivity.dismissLoginDialog();
		
		nameFromInput = nameEditText.getText().toString();
		passwordFromInput = passwordEditText.getText().toString();

		passwordEditText.setText("");

		ApiClient.login(mainActivity, nameFromInput, passwordFromInput, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				// The whole body, decoded with the platform default charset, is stored as the
				// session token below.
				String response = new String(responseBody);

				Log.i("### dev","login LIVE, response received");
				Log.i("### dev","login LIVE, statusCode >> " + statusCode);

				if (!nameFromInput.equals("")) {
					sharedPreferencesHelper.saveUsername(nameFromInput);
				}

				if (!passwordFromInput.equals("")) {
					sharedPreferencesHelper.savePassword(passwordFromInput);
				}

				Log.i("### dev","login success! name >> " + nameFromInput);

				ApiClient.setSessionToken(response);
				// Product activation is checked before the listener requests the cube state.
				mainActivity.getMainFragment().checkProductActivation();
				onLoginListener.onLogin();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				Log.w("### dev", "login LIVE, onFailure , statusCode >> " + statusCode);

				if (statusCode == STATUS_CODE_INTERNAL_SERVER_ERROR && error.getMessage().equals(AUTHENTICATION_FAILED_MESSAGE)) {

					mainActivity.showErrorDialogFragment();
				} else {
					// Any other failure, such as another status code or a network error, goes
					// through logout, which reopens this dialog when online.
					mainActivity.logout();
				}

				Log.w("### dev", "login LIVE, onFailure >> " + error.getMessage());
				}
			});
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		super.onCancel(dialog);

		Log.i("### dev","onCancel dialog, called");

		// Cancelling is possible only for a known user, so the listener is notified just as after
		// a successful login.
		onLoginListener.onLogin();
	}

	private boolean areRequiredFieldsValid() {
		// The non-short-circuit & runs testValidity on both fields, so both show their errors in
		// one press.
		return nameEditText.testValidity() & passwordEditText.testValidity();
	}

	public interface OnLoginListener {

		void onLogin();
	}

	private class ValidityTextWatcher implements TextWatcher {

		private final FormEditText editText;

		private ValidityTextWatcher(FormEditText editText) {
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// Runs validation again on every keystroke and removes the error once the text passes.
			if (editText.testValidity()) {
				editText.setError(null);
			}
		}

		@Override
		public void afterTextChanged(Editable editable) { }
		
	}
}
