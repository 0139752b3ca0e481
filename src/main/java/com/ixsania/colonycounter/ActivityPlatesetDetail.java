/*
 * Shows and edits one plate set, chosen by the "plateset_id" extra. Loading is a chain of
 * background tasks: AsyncPlatesetLoader reads the PlateSets row and fills the name, notes, date
 * and average views, then starts AsyncPlateCounter, which counts that set's Images rows, shows the
 * count and asks the plate fragment to load the plates. Name and notes are written back by
 * AsyncPlatesetSaver through triggerTextSave, and the saveInProgress flag keeps this to one save
 * at a time. Notes are edited in ActivityEditText, and skipSaveForEditText stops the reload on
 * return, so the stored notes do not overwrite the returned ones. While the name box has focus,
 * touching other views hides the keyboard.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class ActivityPlatesetDetail extends AppCompatActivity {

    /**
     * Request code for the notes editor; onActivityResult passes every other code to the add-plate
     * source dialog.
     */
    private static final int EDIT_TEXT_REQUEST = 2;

    private FragmentPlateList plateFragment;
    private FragmentAddPlateSourceDialog dialogFragment;

    private TextView platesetNameView;
    private TextView platesetNotesView;
    private TextView platesetDateView;
    private TextView platesetPlateCountView;
    private TextView platesetAvgCountView;

    private Long platesetId;
    private DatabaseHelper dbHelper;
    private boolean saveInProgress;
    private boolean skipSaveForEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plateset_detail);

        enableSoftKeyboardAutoDismissal(
                findViewById(R.id.plateset_detail_parent_container));

        android.support.v7.widget.Toolbar toolbar =
                (android.support.v7.widget.Toolbar) findViewById(R.id.plateset_detail_toolbar);
        setSupportActionBar(toolbar);

        // Setup up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Falls back to 0 when the extra is missing, and the queries below then select _id=0.
        platesetId = intent.getLongExtra("plateset_id", 0L);

        platesetNameView = (TextView) findViewById(R.id.plateset_detail_name);
        platesetNotesView = (TextView) findViewById(R.id.plateset_detail_notes);
        platesetDateView = (TextView) findViewById(R.id.plateset_detail_date);
        platesetPlateCountView = (TextView) findViewById(R.id.plateset_detail_number_of_plates);
        platesetAvgCountView = (TextView) findViewById(R.id.plateset_detail_avg_count);

        // Gaining focus installs the keyboard-dismissal touch listeners. Losing focus removes them
        // and saves the name.
        platesetNameView.setOnFocusChangeListener(new PlatesetNameFocusChangedListener());

        // Fires on the keyboard's editor action, such as done. It saves and hides the keyboard,
        // and returning false leaves the default action handling in place.
        platesetNameView.setOnEditorActionListener(new PlatesetTextViewOnActionListener());

        platesetNotesView.setOnClickListener(new NotesClickedListener());
        // The notes view is not edited in place: a click opens the full-screen editor, and this
        // movement method only lets long notes scroll.
        platesetNotesView.setMovementMethod(new ScrollingMovementMethod());

        plateFragment =
                (FragmentPlateList) getFragmentManager().findFragmentById(R.id.plate_list_fragment);

        saveInProgress = false;
        skipSaveForEditText = false;
        dbHelper = new DatabaseHelper(getApplicationContext());
        new AsyncPlatesetLoader().execute();
    }

    /**
     * Reruns the whole load chain, so the fields, the plate count and the plate list are all
     * refreshed.
     */
    public void reloadPlateset() {
        new AsyncPlatesetLoader().execute();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The flag is set by the notes click just before the editor opens, and one restart uses it
        // up, so only that return skips the reload.
        if (skipSaveForEditText) {
            skipSaveForEditText = false;
        } else {
            new AsyncPlatesetLoader().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_plateset_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_plate:
                dialogFragment = FragmentAddPlateSourceDialog.newInstance(platesetId);
                dialogFragment.show(getFragmentManager(), "add_plate_source");
                break;
        }

        // Up navigation is left to super. Add plate asks whether the plate comes from the camera
        // or a picked image.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The keyboard is hidden through the focused view's window token. Clearing the name's focus
     * afterwards also fires its focus listener, which saves the name and removes the dismissal
     * listeners.
     */
    private void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);

        if (platesetNameView.hasFocus()) {
            platesetNameView.clearFocus();
        }
    }

    /**
     * Walks the view tree depth first and gives each view that is not an EditText a touch listener
     * that hides the keyboard. That listener returns false, so the touch still reaches the view's
     * own handling. setOnTouchListener replaces any touch listener already on a view.
     */
    public void enableSoftKeyboardAutoDismissal(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(ActivityPlatesetDetail.this);
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                enableSoftKeyboardAutoDismissal(innerView);
            }
        }
    }

    /**
     * Walks the same tree as enableSoftKeyboardAutoDismissal and sets the touch listener of each
     * non-EditText view to null, which drops any other touch listener those views had as well.
     */
    public void disableSoftKeyboardAutoDismissal(View view) {

        //Remove touch listener for views other than text boxes.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(null);
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                disableSoftKeyboardAutoDismissal(innerView);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case EDIT_TEXT_REQUEST:
                // The notes view is updated before triggerTextSave because the save reads both
                // texts from the views, not from the intent.
                String tempText = intent.getStringExtra("notes");
                platesetNotesView.setText(tempText);
                triggerTextSave(); // Save result
                Toast.makeText(
                        getApplicationContext(),
                        R.string.saved_notes,
                        Toast.LENGTH_SHORT).
                        show();
                break;
            // Any other request code belongs to the add-plate source dialog, which a recreated
            // activity no longer holds.
            default:
                // The new instance is built for the same plate set, so it can finish handling the
                // camera or picker result.
                if (dialogFragment == null) {
                    dialogFragment = FragmentAddPlateSourceDialog.newInstance(platesetId);
                }
                dialogFragment.processActivityResult(
                        requestCode,
                        resultCode,
                        intent,
                        this);
                break;
        }
    }

    /**
     * Copies both texts on the UI thread, so the background saver never touches the views. A
     * trigger that arrives while a save is running is dropped, not queued, so its text is written
     * only if a later trigger follows.
     */
    private void triggerTextSave() {
        if (!saveInProgress) {
            // Set before the saver starts, so a trigger that follows at once, such as the focus
            // loss after the editor action, is dropped; cleared in onPostExecute, so the flag
            // covers the whole save, including closing the database.
            saveInProgress = true;
            String[] updatedText = {
                    platesetNameView.getText().toString(),
                    platesetNotesView.getText().toString()
            };
            new AsyncPlatesetSaver().execute(updatedText);
        }
    }

    /**
     * Updates name and note on the PlateSets row whose _id equals platesetId. params must hold the
     * name first and then the notes. The connection opened here is closed in onPostExecute on the
     * UI thread.
     */
    private class AsyncPlatesetSaver extends AsyncTask<String, Void, Void> {

        private SQLiteDatabase db;

        @Override
        protected Void doInBackground(String... params) {
            Log.d("DEBUG", "Saving plateset...");
            db = dbHelper.getWritableDatabase();

            String nameText = params[0];
            String notesText = params[1];

            ContentValues values = new ContentValues();
            values.put("name", nameText);
            values.put("note", notesText);

            // The id is bound as an argument; since a number string contains no wildcard
            // characters, LIKE here matches only the equal _id.
            String selection = "_id LIKE ?";
            String [] selectionArgs = { String.valueOf(platesetId) };

            db.update(
                    "PlateSets",
                    values,
                    selection,
                    selectionArgs);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d("DEBUG", "Plateset saved.");

            db.close();
            saveInProgress = false;
        }
    }

    private class NotesClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            skipSaveForEditText = true;                    // Skip the reload

            // Start edit text activity
            Intent intent =
                    new Intent(getApplicationContext(), ActivityEditText.class);
            // The editor starts from the notes as shown now.
            intent.putExtra("notes", platesetNotesView.getText().toString());
            startActivityForResult(intent, EDIT_TEXT_REQUEST);
        }
    }

    private class PlatesetTextViewOnActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            triggerTextSave();
            hideSoftKeyboard(ActivityPlatesetDetail.this);
            return false;
        }
    }

    private class PlatesetNameFocusChangedListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                enableSoftKeyboardAutoDismissal(
                        findViewById(R.id.plateset_detail_parent_container));
            } else {
                disableSoftKeyboardAutoDismissal(
                        findViewById(R.id.plateset_detail_parent_container));
                triggerTextSave();
            }
        }
    }

    /**
     * Reads the single PlateSets row for platesetId. The cursor is read and closed on the UI
     * thread in onPostExecute, together with its connection.
     */
    private class AsyncPlatesetLoader extends AsyncTask<Void, Void, Cursor> {

        private SQLiteDatabase db;
        private String[] projection = {
                "_id",
                "avg_count",
                "date",
                "name",
                "note"
        };

        @Override
        protected Cursor doInBackground(Void... params) {
            // A connection of its own: closing it leaves a saver's connection open.
            db = new DatabaseHelper(getApplicationContext()).getReadableDatabase();

            Cursor result =
                    db.query(
                            "PlateSets",
                            projection,
                            "_id=" + Long.toString(platesetId),
                            null,
                            null,
                            null,
                            null
                    );

            return result;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);

            // Extract plateset data
            result.moveToFirst();
            // Columns are looked up by name, so the order of the projection does not matter.
            int nameIndex = result.getColumnIndex("name");
            String tempName = result.getString(nameIndex);
            int notesIndex = result.getColumnIndex("note");
            String tempNotes = result.getString(notesIndex);
            int dateIndex = result.getColumnIndex("date");
            // date holds epoch milliseconds, as written by the creator on the main screen.
            // Date.toString formats it in the device's default time zone.
            Date date = new Date(result.getLong(dateIndex));
            int avgCountIndex = result.getColumnIndex("avg_count");
            long avgCount = result.getLong(avgCountIndex);

            // Update UI
            platesetNameView.setText(tempName);
            platesetNotesView.setText(tempNotes);
            platesetDateView.setText(date.toString());
            platesetAvgCountView.setText(Long.toString(avgCount, 10));

            result.close();
            db.close();

            // Check for plate count
            new AsyncPlateCounter().execute();
        }
    }

    /**
     * Counts the Images rows whose plateset_id matches. Only getCount is used, so the projected
     * columns are never read.
     */
    private class AsyncPlateCounter extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            SQLiteDatabase db = new DatabaseHelper(getApplicationContext()).getReadableDatabase();

            String[] projection = {
                    "_id",
                    "count"
            };

            Cursor result =
                    db.query(
                            "Images",
                            projection,
                            "plateset_id=" + Long.toString(platesetId),
                            null,
                            null,
                            null,
                            null
                    );

            Long count = new Long(result.getCount());

            // Cleanup
            db.close();
            result.close();

            return count;
        }

        @Override
        protected void onPostExecute(Long plateCount) {
            super.onPostExecute(plateCount);

            // Update UI and start plate display
            platesetPlateCountView.setText(Long.toString(plateCount, 10));
            plateFragment.loadPlates(platesetId, true);
        }
    }
}
