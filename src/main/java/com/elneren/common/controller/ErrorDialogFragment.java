/*
 * Shows a non-cancelable, title-less error dialog whose only button logs the user out through the
 * main activity. show is overridden so the fragment is added in a transaction committed with state
 * loss allowed, which lets the dialog appear even after the activity has saved its state.
 */
package com.elneren.common.controller;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.elneren.common.R;

public class ErrorDialogFragment extends DialogFragment{

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       
		// With back and outside taps disabled, the button's logout is the only way to leave the
		// dialog.
		setCancelable(false);

		Log.w("### dev", "onCreateView");
        View rootView= inflater.inflate(R.layout.error_dialog, container);
        Button errorButton = (Button) rootView.findViewById(R.id.error_bt);
        
        errorButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MainActivity.getMainActivity().get().logout();
			}
			
        });

        
        // Window features can only be requested before the dialog's content is set, so the title
        // is removed here while the view is still being built.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        
        return rootView;
    }
	
	@Override
	public void show(FragmentManager manager, String tag) {
		// Unlike plain commit, commitAllowingStateLoss does not throw when the state has already
		// been saved.
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(this, tag);
        fragmentTransaction.commitAllowingStateLoss();
	}
	
	 
}
