/*
 * Offers two sources for a new plate and routes each one: the camera choice starts ActivityCamera
 * directly, and the picker choice starts ACTION_GET_CONTENT from the host activity. The set id
 * travels in the fragment arguments, which the framework restores with the fragment, so
 * processActivityResult can still read it when the picker's result arrives later. The picked Uri
 * goes to AsyncImageSaverFromUri with a DatabaseHelper built on the application context.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks where a new plate comes from: the camera, or an image picked with the system's picker. The
 * picker is started by the activity, so its result reaches the activity's onActivityResult, which
 * hands it back to processActivityResult.
 */
public class FragmentAddPlateSourceDialog extends DialogFragment {

    /**
     * Differs from the notes editor's request code in ActivityPlatesetDetail.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    /**
     * Arguments rather than a constructor parameter, because the framework recreates fragments
     * with the no-argument constructor and restores only their arguments.
     */
    public static FragmentAddPlateSourceDialog newInstance(long platesetId) {
        FragmentAddPlateSourceDialog dialog = new FragmentAddPlateSourceDialog();
        Bundle args = new Bundle();
        args.putLong("plateset_id", platesetId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_plate_source_title)
                .setItems(R.array.add_plate_sources, new SourceClickListener())
                .create();
    }

    /**
     * Stores the picked image as a new plate of the set and analyses it; a cancelled pick or
     * another request changes nothing.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent intent, Activity activity) {
        // Results of other requests may reach here, a cancelled pick returns RESULT_CANCELED, and
        // a cancelled pick may carry no intent, so all three checks are needed.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && intent != null) {
            DatabaseHelper dbHelper = new DatabaseHelper(activity.getApplicationContext());
            new AsyncImageSaverFromUri(dbHelper, getArguments().getLong("plateset_id"), activity)
                    .execute(intent.getData());
        }
    }

    private class SourceClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activity activity = getActivity();
            // which is the position in the add_plate_sources array, so the cases must follow its
            // order; any other position does nothing.
            switch (which) {
                case 0: // camera
                    Intent cameraIntent = new Intent(activity.getApplicationContext(), ActivityCamera.class);
                    cameraIntent.putExtra("plateset_id", getArguments().getLong("plateset_id"));
                    activity.startActivity(cameraIntent);
                    break;
                case 1: // picked image
                    Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickIntent.setType("image/*");
                    // Started from the activity, so the result arrives at the activity's
                    // onActivityResult under this request code.
                    activity.startActivityForResult(pickIntent, PICK_IMAGE_REQUEST);
                    break;
            }
        }
    }
}
