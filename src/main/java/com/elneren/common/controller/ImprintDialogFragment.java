/*
 * Shows the imprint, held as an HTML string resource, in a WebView inside a title-less dialog.
 * UTF-8 is set both as the default text encoding and in the data's MIME type, so non-ASCII
 * characters are decoded correctly.
 */
package com.elneren.common.controller;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.elneren.common.R;

public class ImprintDialogFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.w("### dev", "onCreateView");
		View rootView = inflater.inflate(R.layout.imprint_dialog, container);

		WebView webView = (WebView) rootView.findViewById(R.id.imprint_web_view);
		String htmlString = getString(R.string.imprint_html);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.loadData(htmlString, "text/html; charset=utf-8", "utf-8");
		
		Log.d("cLog", htmlString);

		// Requested before the dialog's content is set, which is the only time a window accepts
		// features.
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return rootView;
	}

}
