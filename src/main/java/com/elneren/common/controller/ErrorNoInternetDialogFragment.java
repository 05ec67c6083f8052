/*
 * Inflates the error_no_internet_dialog layout into a dialog that has no title and cannot be
 * cancelled. show adds the fragment in its own transaction, which is committed even after the
 * activity's state is saved.
 */
package com.elneren.common.controller;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.elneren.common.R;

/**
 * Blocking dialog while there is no network. MainActivity dismisses it when the network is back.
 */
public class ErrorNoInternetDialogFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With cancelling off, neither the back key nor a touch outside closes the dialog, so only
		// a call to dismiss removes it.
		setCancelable(false);

		View rootView = inflater.inflate(R.layout.error_no_internet_dialog, container);

		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return rootView;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		fragmentTransaction.add(this, tag);
		// A plain commit would throw once the state is saved; this one goes through, but the
		// dialog is not restored if that state is lost.
		fragmentTransaction.commitAllowingStateLoss();
	}
}
