/*
 * Shows one plate image with its colony marks, loads both from SQLite in the background, and lets
 * the user add colonies in mark mode or remove them in mask mode. AsyncImageLoader reads the image
 * row, decodes the bitmap and collects automatic and manual colonies, then hands everything to
 * ColonyView on the UI thread. Mark and mask modes are started from the options menu and run
 * inside a contextual action bar. Accepting sends ColonyView's result to one of two saver tasks,
 * which write the database and refresh the counts, while any other way of closing the bar discards
 * the edit. Scale and translation setters zoom and pan the image frame within bounds that depend
 * on the current scale. The instance is retained, so the saved* fields carry the bitmap, colonies
 * and mask from onPause into the next onActivityCreated.
 */
package com.ixsania.colonycounter;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FragmentSinglePlate extends Fragment {

    // Fields

    private DatabaseHelper dbHelper;
    /**
     * -1 until the first loadImage, so any real id differs from it on the first call.
     */
    private Long imageId = Long.valueOf(-1);
    private Long platesetId = Long.valueOf(-1);

    /**
     * Passed to ColonyView, and decides which action bar title and which save or cancel path runs;
     * set back to "default" whenever the action mode ends.
     */
    private String interactionMode = "default"; // Can be default, mask or mark
    private ImageView imageView;
    private ColonyView colonyView;
    private RelativeLayout zoomLayout;

    /**
     * Written by the loader's background thread and kept across activity recreation; its width is
     * what ColonyView receives as the image width.
     */
    private Bitmap currentBitmap = null;
    /**
     * Snapshots of ColonyView state taken in onPause; the loader replaces the automatic and manual
     * lists with fresh database rows but keeps the temp list and mask data.
     */
    private ArrayList<Colony> savedColonies = new ArrayList<>();
    private ArrayList<Colony> savedCustomColonies = new ArrayList<>();
    private ArrayList<Colony> savedTempColonies = new ArrayList<>();
    private ArrayList<float[]> savedMaskOvals = new ArrayList<>();
    private Path savedMaskPath = new Path();
    private Path savedMaskSmoothingPath = new Path();

    /**
     * Zoom state: the scale is kept between 1 and 4, the pivot and *Orig values are captured at
     * the start of a pan, and constraintX/Y hold the largest allowed absolute translation at the
     * current scale.
     */
    private float currentScaleFactor = 1.0f;
    private float translationX = 0.0f;
    private float translationY = 0.0f;
    private float translationPivotX = 0.0f;
    private float translationPivotY = 0.0f;
    private float translationXOrig = 0.0f;
    private float translationYOrig = 0.0f;
    private float constraintX = 0.0f;
    private float constraintY = 0.0f;

    /**
     * Set once the contextual bar is started; updateActionModeCount only writes a subtitle while
     * it is non-null.
     */
    ActionMode actionMode = null;
    /**
     * Blocks overlapping loads; it is cleared only when AsyncImageLoader finishes.
     */
    private boolean loading = false;

    // Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields across activity recreation so only the views are
        // rebuilt; options-menu callbacks are enabled next.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_single_plate, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create all the necessary references
        imageView = (ImageView)getView().findViewById(R.id.plate_single_view_image);
        colonyView = (ColonyView)getView().findViewById(R.id.plate_single_view_colonies);
        zoomLayout = (RelativeLayout)getView().findViewById(R.id.plate_single_view_zoom_frame);
        dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
        int imgWidth = 0;

        // A bitmap here means a load already finished before recreation, so the frame is shown at
        // full opacity at once instead of fading in; otherwise ColonyView is given a width of 0.
        if (currentBitmap != null) {
            imgWidth = currentBitmap.getWidth();
            zoomLayout.setVisibility(View.VISIBLE);
            zoomLayout.setAlpha(1f);
        }
        imageView.setImageBitmap(currentBitmap);

        // Hands the retained colonies and mask back to the freshly inflated ColonyView.
        colonyView.setSavedStateData(savedColonies, savedCustomColonies, savedTempColonies, imgWidth,
                savedMaskOvals, savedMaskPath, savedMaskSmoothingPath);
        colonyView.setInteractionMode(interactionMode);
        updateToolbarCount(colonyView.getCount());
        // Reopens the contextual bar if the fragment was in mark or mask mode when it was
        // recreated.
        if (interactionMode != "default") {
            showContextualActionBar();
        }

        // Set the zoom settings
        zoomLayout.setScaleX(currentScaleFactor);
        zoomLayout.setScaleY(currentScaleFactor);
        zoomLayout.setTranslationX(translationX);
        zoomLayout.setTranslationY(translationY);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Copies ColonyView's current lists and paths into fields so they outlive the view;
        // onActivityCreated passes them back.
        savedColonies = colonyView.getColonies();
        savedCustomColonies = colonyView.getCustomColonies();
        savedTempColonies = colonyView.getTempColonies();
        savedMaskOvals = colonyView.getMaskOvals();
        savedMaskPath = colonyView.getMaskPath();
        savedMaskSmoothingPath = colonyView.getMaskSmoothingPath();
    }

    public void showContextualActionBar() {

        // A new callback is made each time, so its cancelOp flag starts true again. The status bar
        // is darkened only on API 21 and later, where setStatusBarColor exists, and
        // onDestroyActionMode restores it.
        actionMode = getActivity().startActionMode(new ActionModeCallback());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.ixsania_gray_dark));
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_single_plate, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home finishes the activity and returns before the mode-switching code below.
            case android.R.id.home:
                getActivity().finish();
                return true;
            case R.id.plate_single_view_button_mark:
                interactionMode = "mark";
                break;
            case R.id.plate_single_view_button_mask:
                interactionMode = "mask";
                break;
        }

        // Puts the view into the chosen mode and opens the bar that holds the accept action.
        colonyView.setInteractionMode(interactionMode);
        showContextualActionBar();
        return true;
    }

    public void loadImage( long thisImageId, long thisPlatesetId, boolean forceReload ) {
        // Loads only when the id changes or a reload is forced. A call made while a load is
        // running is dropped, not queued. The ids are stored before the task starts because the
        // background thread reads imageId.
        if ( ( imageId != thisImageId || forceReload ) && loading == false ) {
            imageId = thisImageId;
            platesetId = thisPlatesetId;
            loading = true;
            dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
            AsyncImageLoader loader = new AsyncImageLoader();
            loader.execute();
        }
    }

    public void updateToolbarCount( int count ) {
        // Requires the host activity to be ActivitySinglePlate; the title is the colony label
        // followed by the count, for example the label then "42".
        Toolbar tb = (Toolbar) ((ActivitySinglePlate) getActivity()).findViewById(R.id.plate_single_view_toolbar);
        tb.setTitle(getResources().getString(R.string.plate_single_view_toolbar_colonies)
                + String.valueOf(count));
    }

    public void updateActionModeCount( int count ) {
        if (actionMode != null) {
            actionMode.setSubtitle(getResources().getString(R.string.plate_single_view_toolbar_colonies)
                    + String.valueOf(count));
        }
    }

    public void setScale( float scaleFactor, float focusX, float focusY ) {

        // Limit scale factor to between 1.0x and 4.0x
        currentScaleFactor *= scaleFactor;
        if (1.0f > currentScaleFactor) {
            currentScaleFactor = 1.0f;
        } else if (currentScaleFactor > 4.0f) {
            currentScaleFactor = 4.0f;
        }
        zoomLayout.setScaleX(currentScaleFactor);
        zoomLayout.setScaleY(currentScaleFactor);

        // Figure out a new translation boundary
        float zoomLayoutWidth = zoomLayout.getWidth();
        float zoomLayoutHeight = zoomLayout.getHeight();
        // With the pivot at the centre, the scaled frame overhangs each side by (scale - 1) * size
        // / 2. For example, width 800 at scale 2 gives 400, so a pan within ±400 keeps the image
        // covering the frame. At scale 1 the bound is 0, which forces the translation back to 0.
        constraintX = Math.abs((zoomLayoutWidth - zoomLayoutWidth * currentScaleFactor) * 0.5f);
        constraintY = Math.abs((zoomLayoutHeight - zoomLayoutHeight * currentScaleFactor) * 0.5f);

        // Reset the translation at focal point of scale zoom
        setTranslation(focusX, focusY);

    }

    public void setTranslationPivot( float pivotX, float pivotY ) {
        // Sets the pivot for translation
        translationPivotX = pivotX;
        translationPivotY = pivotY;
        translationXOrig = translationX;
        translationYOrig = translationY;
        zoomLayout.setPivotX(zoomLayout.getWidth() / 2);
        zoomLayout.setPivotY(zoomLayout.getHeight() / 2);
    }

    public void setTranslation( float x, float y ) {
        // For example, an origin of 100, a pivot at 300 and a finger at 350 give 150; with
        // constraintX at 120 the result becomes 120.
        translationX = translationXOrig + ( x - translationPivotX );
        translationY = translationYOrig + ( y - translationPivotY );
        float[] constrainedValues = constrainTranslation(currentScaleFactor, translationX, translationY);
        translationX = constrainedValues[0];
        translationY = constrainedValues[1];
        zoomLayout.setTranslationX(translationX);
        zoomLayout.setTranslationY(translationY);
    }

    private float[] constrainTranslation( float scaleFactor, float x, float y ) {
        float candidateX = x;
        float candidateY = y;
        // Clamps each axis into [-constraint, constraint]; scaleFactor is used only in the log
        // line.
        if (candidateX > constraintX) {
            candidateX = constraintX;
        } else if (candidateX < constraintX * -1) {
            candidateX = constraintX * -1;
        }
        if (candidateY > constraintY) {
            candidateY = constraintY;
        } else if (candidateY < constraintY * -1) {
            candidateY = constraintY * -1;
        }
        float[] returnArr = {candidateX, candidateY};

        Log.d("debug", "Constraining translation: " + x + ", " + y + " @ scale " + scaleFactor
                + ", dims " + zoomLayout.getWidth() + ", " + zoomLayout.getHeight() + ", constraint " + constraintX + ", " + constraintY);
        return returnArr;
    }

    public void saveMarkedColonies() {

        // finishMarking(true) returns the newly marked colonies; the saver inserts them and then
        // appends them to ColonyView with their database ids.
        ArrayList<Colony> newColonies = colonyView.finishMarking(true);
        AsyncCustomColonySaver sqlDbTask = new AsyncCustomColonySaver();
        sqlDbTask.execute(newColonies);

    }

    public void saveMaskedColonies() {

        // Element 0 holds automatic colonies to flag as masked, and element 1 holds manual
        // colonies to delete.
        ArrayList<ArrayList<Colony>> maskedColonies = colonyView.finishMasking(true);
        AsyncColonyMaskSaver sqlDbTask = new AsyncColonyMaskSaver(maskedColonies.get(0), maskedColonies.get(1));
        sqlDbTask.execute();

    }

    public void cancelMarkedColonies() {
        // Discards the pending marks, then redraws the view.
        colonyView.finishMarking(false);
        colonyView.invalidate();
    }

    public void cancelMaskedColonies() {
        colonyView.finishMasking(false);
    }

    private class ActionModeCallback implements ActionMode.Callback {

        /**
         * Stays true unless accept is pressed, so closing the bar any other way discards the
         * pending edit.
         */
        private boolean cancelOp = true;

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_single_plate_mark, menu);

            // In mark mode the subtitle shows the count of tentatively placed colonies; mask mode
            // shows no subtitle.
            if (interactionMode == "mark") {
                mode.setTitle(R.string.plate_single_view_tap_to_add_colonies);
                mode.setSubtitle(getResources().getString(R.string.plate_single_view_toolbar_colonies)
                        + colonyView.getTempCount());
            } else {
                mode.setTitle(R.string.plate_single_view_draw_to_remove_colonies);
                mode.setSubtitle(null);
            }
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu needed no update.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.plate_single_view_action_mode_accept) {
                if (interactionMode == "mark") {
                    saveMarkedColonies();
                } else if (interactionMode == "mask") {
                    saveMaskedColonies();
                }
                // Must be cleared before mode.finish(), because finish runs onDestroyActionMode,
                // which reads this flag.
                cancelOp = false;
                mode.finish();
                return true;
            } else {
                return false;
            }
        }

        public void onDestroyActionMode(ActionMode mode) {
            if (cancelOp) {
                if (interactionMode == "mark") {
                    cancelMarkedColonies();
                } else if (interactionMode == "mask") {
                    cancelMaskedColonies();
                }
            }
            // Every way of closing the bar ends in default mode with the brand status bar colour.
            interactionMode = "default";
            colonyView.setInteractionMode(interactionMode);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.ixsania_brand_dark));
            }
        }
    }

    private class AsyncImageLoader extends AsyncTask<Void, Void, Void> {

        private String[] projection = {
                "_id",
                "image",
                "plateset_id"
        };
        private SQLiteDatabase db;
        private ArrayList<Colony> coloniesAuto = new ArrayList<>();
        private ArrayList<Colony> coloniesCustom = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the UI thread. An empty path skips decoding, and an IOException is
            // swallowed, so currentBitmap keeps its earlier value in either case.
            db = dbHelper.getReadableDatabase();

            // Query the database to get the image path, then decode the file and
            // load the Bitmap to send to ImageView
            Cursor result = db.query("Images", projection, ("_id=" + Long.toString(imageId)), null, null, null, null);
            result.moveToFirst();
            int pathIndex = result.getColumnIndex("image");
            String imagePath = result.getString(pathIndex);
            if (imagePath.length() > 0) {

                try {
                    FileInputStream inputStream = getActivity().openFileInput(imagePath);
                    currentBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                }
            }

            result.close();

            // Get all the automatic colony marks
            String[] projection = {
                    "_id",
                    "xcoord",
                    "ycoord",
                    "zcoord",
                    "masked",
                    "image_id"
            };

            // A masked column greater than 0 becomes true.
            result = db.query("ColoniesAuto", projection, ("image_id=" + Long.toString(imageId)), null, null, null, null);
            while (result.moveToNext()) {
                int idIndex = result.getColumnIndex("_id");
                long idVal = result.getLong(idIndex);
                int xIndex = result.getColumnIndex("xcoord");
                double xVal = result.getDouble(xIndex);
                int yIndex = result.getColumnIndex("ycoord");
                double yVal = result.getDouble(yIndex);
                int zIndex = result.getColumnIndex("zcoord");
                double zVal = result.getDouble(zIndex);
                int maskedIndex = result.getColumnIndex("masked");
                boolean masked = (result.getInt(maskedIndex) > 0);
                coloniesAuto.add(new Colony(idVal, xVal, yVal, zVal, masked));
            }

            result.close();

            // Get all the custom colony marks
            String[] projection2 = {
                    "_id",
                    "xcoord",
                    "ycoord",
                    "zcoord",
                    "image_id"
            };

            // Manual colonies are always loaded as unmasked.
            result = db.query("ColoniesManual", projection2, ("image_id=" + Long.toString(imageId)), null, null, null, null);
            while (result.moveToNext()) {
                int idIndex = result.getColumnIndex("_id");
                long idVal = result.getLong(idIndex);
                int xIndex = result.getColumnIndex("xcoord");
                double xVal = result.getDouble(xIndex);
                int yIndex = result.getColumnIndex("ycoord");
                double yVal = result.getDouble(yIndex);
                int zIndex = result.getColumnIndex("zcoord");
                double zVal = result.getDouble(zIndex);
                coloniesCustom.add(new Colony(idVal, xVal, yVal, zVal, false));
            }

            result.close();
            // The database is closed only after all three queries have been read.
            db.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread. It replaces the automatic and manual lists, passes the temp
            // and mask data through unchanged, and uses a width of 0 when no bitmap was decoded.
            savedColonies = coloniesAuto;
            savedCustomColonies = coloniesCustom;
            imageView.setImageBitmap(currentBitmap);
            colonyView.setSavedStateData(savedColonies, savedCustomColonies, savedTempColonies,
                    currentBitmap != null ? currentBitmap.getWidth() : 0, savedMaskOvals, savedMaskPath, savedMaskSmoothingPath);
            updateToolbarCount(colonyView.getCount());
            // Cleared here so the next loadImage can start.
            loading = false;

            // Fades the frame in from transparent over 200 ms.
            zoomLayout.setAlpha(0f);
            zoomLayout.setVisibility(View.VISIBLE);
            zoomLayout.animate().alpha(1f).setDuration(200).setListener(null);
        }
    }

    private class AsyncColonyMaskSaver extends AsyncTask<Void, Void, Void> {

        private ArrayList<Colony> maskColonies;
        private ArrayList<Colony> removeColonies;

        public AsyncColonyMaskSaver( ArrayList<Colony> coloniesToMask, ArrayList<Colony> coloniesToRemove ) {
            maskColonies = coloniesToMask;
            removeColonies = coloniesToRemove;
        }

        @Override
        protected Void doInBackground(Void... params) {

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Mask colonies in the auto-count table
            int i;
            // Automatic colonies keep their rows and only get masked = 1.
            for (i = 0; i < maskColonies.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("masked", 1);
                String selection = "_id LIKE ?";
                String[] selectionArgs = {String.valueOf(maskColonies.get(i).getId())};
                db.update("ColoniesAuto", cv, selection, selectionArgs);
            }

            // Remove colonies in the manual-count table
            for (i = 0; i < removeColonies.size(); i++) {
                String selection = "_id LIKE ?";
                String[] selectionArgs = {String.valueOf(removeColonies.get(i).getId())};
                db.delete("ColoniesManual", selection, selectionArgs);
            }

            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // ColonyView already holds the finished mask, so its count is current before the
            // plate-list count is refreshed.
            updateToolbarCount( colonyView.getCount() );

            // Update colony count on plate list
            AsyncColonyCountUpdater countUpdater = new AsyncColonyCountUpdater(imageId, platesetId);
            countUpdater.execute(getActivity());
        }
    }

    private class AsyncCustomColonySaver extends AsyncTask<ArrayList<Colony>, Void, ArrayList<Colony>> {

        @Override
        protected ArrayList<Colony> doInBackground(ArrayList<Colony>... params) {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ArrayList<Colony> colonies = params[0];
            int i;
            for (i = 0; i < colonies.size(); i++) {

                ContentValues cv = new ContentValues();
                Colony thisColony = colonies.get(i);
                cv.put("image_id", imageId);
                cv.put("xcoord", thisColony.getX());
                cv.put("ycoord", thisColony.getY());
                cv.put("zcoord", thisColony.getZ());
                // insert returns the new row id, or -1 on error. That id is stored on the Colony
                // so a later mask can find the row to delete.
                long newId = db.insert("ColoniesManual", null, cv);
                thisColony.setId(newId);
            }

            db.close();
            return colonies;
        }

        @Override
        protected void onPostExecute(ArrayList<Colony> customColonies) {
            super.onPostExecute(customColonies);

            // Appended only after the ids are assigned, then the toolbar and plate-list counts are
            // refreshed.
            colonyView.appendCustomColonies(customColonies);
            updateToolbarCount( colonyView.getCount() );

            // Update colony count on plate list
            AsyncColonyCountUpdater countUpdater = new AsyncColonyCountUpdater(imageId, platesetId);
            countUpdater.execute(getActivity());
        }
    }
}
