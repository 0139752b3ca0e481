/*
 * Shows the plates of one plate set in a grid, where tapping opens a single plate and a long-press
 * selection mode deletes plates. loadPlates must be called first: it creates the database helper,
 * records the set id and loads that set's Images rows in the background. While the modal
 * multi-choice action mode is active, check changes are mirrored into item flags and the adapter's
 * checkPositions. The action item deletes the checked plates from the database and the adapter,
 * then recomputes the set's average count in the background. The retained instance keeps the plate
 * list and set id across recreation.
 */
package com.ixsania.colonycounter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

public class FragmentPlateList extends Fragment {
	private GridView plateGridView;
	private PlateListItemAdapter plateListItemAdapter;
	/**
	 * Assigned only in loadPlates, so the loader and deletePlates depend on loadPlates having run.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * True from onCreateActionMode until onDestroyActionMode; the click listener checks it to
	 * ignore taps while selecting.
	 */
	private boolean multiModeEnabled;

	/**
	 * -1 means no set loaded, so the first call with a real id always queries.
	 */
	private long platesetId = -1;

	private ArrayList<PlateListItem> currentPlateList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_plate_list, container, false);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Context appContext = getActivity().getApplicationContext();

		plateGridView = (GridView) getView().findViewById(R.id.plates_list_grid_view);

		plateListItemAdapter = new PlateListItemAdapter(appContext);
		plateGridView.setAdapter(plateListItemAdapter);
		plateGridView.setOnItemClickListener(new GridItemOnClickListener());
		// Shows the retained list at once after recreation.
		plateListItemAdapter.updateList(currentPlateList);

		// A long press starts the action mode, and GridMultiChoiceModeListener receives its
		// events.
		plateGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		multiModeEnabled = false;

		plateGridView.setMultiChoiceModeListener(new GridMultiChoiceModeListener());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/** Load all plate images of associated to requested plate set to grid view.
	 * @param plateSetId internal identifier of plate set to display.
	 */
	public void loadPlates(long plateSetId, boolean forceNewList) {
		// only load new list if a different plate set is requested, saves needless queries
		if (this.platesetId != plateSetId || forceNewList) {
			dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
			this.platesetId = plateSetId;
			new AsyncPlateListLoader().execute();
		}
	}

	/** Delete the given list of plates from local database and remove them from grid view.
	 * Method will also trigger re-calculation of averaged number of colonies of the
	 * current plate set.
	 * @param plates list of plates to delete
	 */
	private void deletePlates(ArrayList<PlateListItem> plates) {
		Log.d("DEBUG", plates.toString());
		// Each plate is deleted from the database and then removed from the grid adapter.
		for (PlateListItem plate : plates) {
			dbHelper.deleteImageEntry(plate.getId());
			plateListItemAdapter.removePlateFromList(plate);
		}
		// update average number of colonies when plates get removed
		new AsyncColonyAverageCalculator(platesetId).execute(getActivity());
	}

	/** Asynchronously load all plates associated to the selected plate set.
	 */
	private class AsyncPlateListLoader extends AsyncTask<Void, Void, ArrayList<PlateListItem>> {
		private SQLiteDatabase db;

		@Override
		protected ArrayList<PlateListItem> doInBackground(Void... voids) {
			db = dbHelper.getReadableDatabase();

			// define columns that get fetched for every plate
			String[] projection = {
					"_id",
					"plateset_id",
					"image",
					"count",
			};

			// Uses the platesetId current when the task runs; no sort order is given.
			Cursor result = db.query("Images", projection, "plateset_id=" + Long.toString(platesetId), null, null, null, null);
			ArrayList<PlateListItem> plateList = new ArrayList<>();

			while (result.moveToNext()) {
				int pathIndex = result.getColumnIndex("image");
				String tempPath = result.getString(pathIndex);

				int idIndex = result.getColumnIndex("_id");
				int tempId = result.getInt(idIndex);

				int countIndex = result.getColumnIndex("count");
				int tempCount = result.getInt(countIndex);

				plateList.add(new PlateListItem(tempCount, tempPath, tempId));
			}

			result.close();
			db.close();

			return plateList;
		}

		@Override
		protected void onPostExecute(ArrayList<PlateListItem> plateList) {
			super.onPostExecute(plateList);
			// onPostExecute runs on the main thread, so the retained list and adapter are replaced
			// there.
			currentPlateList = plateList;
			plateListItemAdapter.updateList(plateList);
		}
	}

	/** Handles check state changes and action mode events when grid view is in multi selection mode.
	 */
	private class GridMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
		/**
		 * Status bar color read when the action mode opens and again when it closes.
		 */
		int statusBarColor;

		/**
		 * Rebuilds checkPositions from the grid's checked state; entries may be false after
		 * unchecking, so only true ones are kept, for example {2:true, 5:false, 7:true} gives [2,
		 * 7].
		 */
		private void checkItemsOnRotation() {
			plateListItemAdapter.checkPositions = new ArrayList<>();
			SparseBooleanArray positions = plateGridView.getCheckedItemPositions();
			for (int i = 0; i < positions.size(); i++) {
				int position = positions.keyAt(i);
				boolean value = positions.valueAt(i);
				if (value)
					plateListItemAdapter.checkPositions.add(position);
			}
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode actionMode, int position, long l, boolean checked) {
			PlateListItem item = plateListItemAdapter.getItem(position);
			item.setChecked(checked);
			// Positions are only removed here; this method never adds them.
			if (!checked) {
				if (plateListItemAdapter.checkPositions.contains(position)) {
					// Looking up the index first makes remove(int) drop this position's entry
					// rather than the element at index position.
					int index = plateListItemAdapter.checkPositions.indexOf(position);
					plateListItemAdapter.checkPositions.remove(index);
				}
			}
			// Refreshes the grid so checkmarks redraw.
			plateListItemAdapter.updateList(currentPlateList);
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			if (Build.VERSION.SDK_INT >= 21) {
				statusBarColor = getActivity().getWindow().getStatusBarColor();
				getActivity().getWindow()
						.setStatusBarColor(getResources().getColor(R.color.ixsania_gray_dark));
			}
			actionMode.getMenuInflater().inflate(R.menu.menu_select_plates, menu);
			multiModeEnabled = true;

			checkItemsOnRotation();

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// Returns false because the menu never changes after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

			// Items are collected before any deletion, since removing them shifts adapter
			// positions.
			ArrayList<PlateListItem> platesToDelete = new ArrayList<>();
			SparseBooleanArray positions = plateGridView.getCheckedItemPositions();
			for (int i = 0; i < positions.size(); i++) {
				int position = positions.keyAt(i);
				boolean value = positions.valueAt(i);
				if (value)
					platesToDelete.add(plateListItemAdapter.getItem(position));
			}

			deletePlates(platesToDelete);

			// Ending the mode calls onDestroyActionMode, which clears checkmarks and
			// multiModeEnabled.
			actionMode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			plateListItemAdapter.resetCheckmarks();
			multiModeEnabled = false;
			if (Build.VERSION.SDK_INT >= 21) {
				statusBarColor = getActivity().getWindow().getStatusBarColor();
				getActivity().getWindow()
						.setStatusBarColor(getResources().getColor(R.color.ixsania_brand_dark));
			}
		}
	}

	/** Handles click events in grid view.
	 */
	private class GridItemOnClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(!multiModeEnabled) {
				Intent intent = new Intent(getActivity().getApplicationContext(), ActivitySinglePlate.class);
				intent.putExtra("image_id", plateListItemAdapter.getItem(position).getId());
				// The single-plate view receives both the image id and its plate set id.
				intent.putExtra("plateset_id", platesetId);
				startActivity(intent);
			}
		}
	}
}
