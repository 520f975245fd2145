package com.melrevel.rmassabni.blackboxfree;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shown when the day's free games are used up: says so, and its only button closes it.
 */
public class FullVersionDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.full_version_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
