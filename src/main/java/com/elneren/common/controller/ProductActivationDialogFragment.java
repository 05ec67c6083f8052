/*
 * Shows a non-cancelable dialog about product activation expiry, built from the ProductActivation
 * passed to setProductActivation(). That call has to happen before the view is created, because
 * onCreateView reads the object. The message and close button depend on the remaining days: a
 * close button that quits the activity once the activation has expired, a remind-later button
 * before that. The second button opens the web shop URI and dismisses the dialog.
 */
package com.elneren.common.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.elneren.common.R;
import com.elneren.common.model.ProductActivation;

public class ProductActivationDialogFragment extends DialogFragment
{
    private MainActivity mainActivity;

    private TextView messageTextView;
    private Button   closeButton;
    private Button   goToButton;

    /**
     * True once the activation has expired; it decides both the close button label and whether its
     * click finishes the activity.
     */
    private boolean closeForButton;

    private ProductActivation productActivation;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.product_activation_dialog, container);

        messageTextView = (TextView) rootView.findViewById(R.id.product_activation_message_tv);

        closeButton = (Button) rootView.findViewById(R.id.product_activation_remind_or_close_bt);

        goToButton = (Button) rootView.findViewById(R.id.product_activation_go_to_bt);

        // button texts
        buildGoToButton();

        // multi use object
        buildCloseButtonAndMessage();


        // Do not display a title in this dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return rootView;
    }


    /**
     * Throws unless the host is a SherlockFragmentActivity. The buttons use the activity from
     * MainActivity's static accessor, not the attached one.
     */
    @Override
    public void onAttach(Activity activity)
    {
        if (!(activity instanceof SherlockFragmentActivity))
        {
            throw new IllegalStateException(this.getClass().getSimpleName()
                + " must be attached to a SherlockFragmentActivity.");
        }

        mainActivity = MainActivity.getMainActivity().get();

        // Back presses and outside touches cannot dismiss the dialog, so one of its two buttons
        // has to be used.
        setCancelable(Boolean.FALSE);

        super.onAttach(activity);
    }



    private void buildGoToButton()
    {
        goToButton.setText(getString(R.string.product_activation_go_to, productActivation.getBusinessName()));

        goToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(productActivation.getWebShopURI()));
                startActivity(i);

                // close dialog
                dismiss();
            }
        });
    }

    private void buildCloseButtonAndMessage()
    {
        // Example: 5 days shows the days text with 5 and remind-later, 1 shows the expires-today
        // text, and 0 or less shows the expired text with quit.
        if (productActivation.getDaysTillExpiry() > 1)
        {
            messageTextView.setText(getString(R.string.product_activation_expire_in_days, productActivation.getDaysTillExpiry()));
            closeForButton = false;
        }
        else if (productActivation.getDaysTillExpiry() == 1)
        {
            messageTextView.setText(getString(R.string.product_activation_expire_today));
            closeForButton = false;
        }
        else
        {
            messageTextView.setText(getString(R.string.product_activation_expire));
            closeForButton = true;
        }

        if (closeForButton)
        {
            closeButton.setText(getString(R.string.product_activation_quit));

        }
        else {
            closeButton.setText(getString(R.string.product_activation_remind_me_later));
        }


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeForButton) {
                    mainActivity.finish();
                } else {
                    mainActivity.dismissProductActivationDialog();
                }
            }

        });

    }


    /**
     * Commits with state loss allowed, so showing it from a network callback after the activity
     * has saved its state does not throw.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public void setProductActivation(ProductActivation productActivation)
    {
        this.productActivation = productActivation;
    }
}
