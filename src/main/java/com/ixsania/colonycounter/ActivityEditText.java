/*
 * Edits a notes text for the activity that started it. It fills the editor fragment from the
 * "notes" extra, and on leaving it hands the fragment's current text back as a "notes" result with
 * RESULT_OK. The up arrow and the done action both run cleanupAndFinish, which sets the result,
 * hides the soft keyboard and finishes. The back key sets the same result before the default back
 * handling runs.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

public class ActivityEditText extends AppCompatActivity {

    private FragmentEditText editTextFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        editTextFragment =
                (FragmentEditText) getFragmentManager().findFragmentById(R.id.edit_text_fragment);

        // getStringExtra gives null when the extra is absent, and that null is handed to the
        // fragment as is.
        String notes = getIntent().getStringExtra("notes");
        editTextFragment.setText(notes);

        // Set up toolbar
        android.support.v7.widget.Toolbar toolbar =
                (android.support.v7.widget.Toolbar) findViewById(R.id.edit_text_toolbar);
        setSupportActionBar(toolbar);

        // Setup up button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for any item not handled below, so the framework can still pass that item to
        // other handlers.
        boolean success = false;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                cleanupAndFinish();
                success = true;
                break;
            case R.id.action_edit_text_done:
                cleanupAndFinish();
                success = true;
                break;
        }

        return success;
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super finishes the activity, or the caller receives no
        // notes.
        setupResultIntent();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_text, menu);
        return true;
    }

    public void cleanupAndFinish() {
        // The result is set first, because finish below ends the activity and the caller reads
        // this result in its onActivityResult.
        setupResultIntent();

        // Now hide soft keyboard
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        finish();
    }

    private void setupResultIntent() {
        String myText = editTextFragment.getText();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("notes", myText);
        setResult(Activity.RESULT_OK, resultIntent);
    }
}
