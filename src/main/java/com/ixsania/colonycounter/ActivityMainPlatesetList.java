/*
 * Runs the main screen, which lists plate sets. On create it starts crash reporting, sends a
 * "Launch" analytics event, installs the toolbar and looks up the list fragment and a database
 * helper. The add action inserts an empty plate-set row on a background thread and hands the
 * matching list item to the fragment on the UI thread. The about action is passed on to the
 * fragment. On restart the fragment reloads its list, so changes made on other screens appear.
 */
package com.ixsania.colonycounter;

import android.app.FragmentManager;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

public class ActivityMainPlatesetList extends AppCompatActivity {

    private FragmentMainList platesetFragment;
    private DatabaseHelper dbHelper;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up first, so it is active for the rest of onCreate.
        Fabric.with(this, new Crashlytics());
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        setContentView(R.layout.activity_main_plateset_list);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Launch")
                .build());

        // Setup toolbar
        android.support.v7.widget.Toolbar toolbar =
                (android.support.v7.widget.Toolbar) findViewById(R.id.plateset_toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fm = getFragmentManager();
        platesetFragment =
                (FragmentMainList) fm.findFragmentById(R.id.plateset_list_fragment);

        // Bound to the application context, not the activity, and shared by every plate-set
        // creator this activity starts.
        dbHelper = new DatabaseHelper(getApplicationContext());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        platesetFragment.refreshPlatesetList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_platesets, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; any other item goes to the superclass, whose answer is
        // returned.
        boolean result = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_plate:
                newPlateset();
                break;
            case R.id.action_about:
                platesetFragment.launchAboutView();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void newPlateset() {
        new AsyncPlatesetCreator().execute();
    }

    /**
     * Inserts a row with average count 0, the current time and an empty name and note, closes the
     * database, and builds a list item from the same values plus the new row id.
     */
    private class AsyncPlatesetCreator extends AsyncTask<Void, Void, PlatesetListItem> {

        private SQLiteDatabase db;

        public AsyncPlatesetCreator() {}

        @Override
        protected PlatesetListItem doInBackground(Void... params) {
            Log.d("DEBUG", "Creating Plate Set asynchronously...");
            db = dbHelper.getWritableDatabase();

            // Create new plateset to show user
            long creationTime = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put("avg_count", 0);
            cv.put("date", creationTime);
            cv.put("name", "");
            cv.put("note", "");

            // insert returns the new row's _id, or -1 if the insert fails; that value is what the
            // list item carries.
            long newRowId = db.insert("PlateSets", null, cv);

            db.close();

            return new PlatesetListItem(
                    "", new Date(creationTime), 0L, newRowId);
        }

        @Override
        protected void onPostExecute(PlatesetListItem newItem) {
            super.onPostExecute(newItem);

            // onPostExecute runs on the UI thread, so the fragment's list can be changed here but
            // not in doInBackground.
            platesetFragment.addPlatesetListItem(newItem);
        }
    }
}
