/*
 * Shows every plate set in the database as a vertical list and lets the user open a set by tapping
 * it or delete it by swiping its row left. The list loads in two chained background tasks: the
 * first reads the plate sets newest first, and the second adds each set's thumbnail path before
 * the adapter receives the list. An item touch listener passes every event to a gesture detector.
 * The detector's onScroll drags the row under the gesture start, and the ACTION_UP branch decides
 * whether that row snaps back or is deleted. Both sides share touchStartX, currentlySwiping and
 * the two scroll flags, and ACTION_UP resets them.
 */
package com.ixsania.colonycounter;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;

public class FragmentMainList extends Fragment {
	private RecyclerView plateRecyclerView;
	private RecyclerAdapterPlateset plateAdapter;
	private RecyclerView.LayoutManager plateLayoutManager;

	private DatabaseHelper dbHelper;
	private GestureDetectorCompat detector;
	/**
	 * Row dragged by the current gesture; onScroll sets it on the first horizontal step, and
	 * release clears it.
	 */
	private RecyclerAdapterPlateset.ViewHolder currentlySwiping = null;
	private RecyclerAdapterPlateset.ViewHolder currentlyExposed = null;
	/**
	 * X of ACTION_DOWN; both the drag offset and the delete decision are measured from it rather
	 * than from each scroll step.
	 */
	private float touchStartX = 0;
	/**
	 * Set once a gesture moves at 45 degrees or steeper, and held until ACTION_UP so a vertical
	 * list scroll never drags a row.
	 */
	private boolean horizontalScrollDisabled = false;
	/**
	 * True after the first tracked right-to-left step, so later left-to-right steps in the same
	 * gesture still move the row back.
	 */
	private boolean continuedScrollMotion = false;

	/**
	 * Holds items in adapter order; RecyclerView positions index into it to find database ids. The
	 * thumbnail loader replaces it as a whole.
	 */
	private ArrayList<PlatesetListItem> currentPlatesetList = new ArrayList<>();

	/**
	 * Because the instance is retained, onActivityCreated runs again after recreation, but only
	 * the first run starts a database load.
	 */
	private boolean initialLoad = true;


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Keeps currentPlatesetList and initialLoad across configuration changes instead of
		// resetting them.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		plateRecyclerView = (RecyclerView) getView().findViewById(R.id.plateset_recycler_view);
		plateRecyclerView.setHasFixedSize(true);

		plateLayoutManager = new LinearLayoutManager(getActivity());
		plateRecyclerView.setLayoutManager(plateLayoutManager);

		plateAdapter = new RecyclerAdapterPlateset(getActivity().getApplicationContext());
		plateRecyclerView.setAdapter(plateAdapter);
		// Refills a recreated view from the retained list at once; on first launch the list is
		// empty until the loaders finish.
		plateAdapter.updateList(currentPlatesetList);

		// Must exist before the loader starts, because doInBackground reads dbHelper.
		dbHelper = new DatabaseHelper(getActivity().getApplicationContext());

		if (initialLoad) {
			initialLoad = false;
			new AsyncPlatesetListLoader().execute();
		}

		detector = new GestureDetectorCompat(getActivity(), new RecyclerViewOnGestureListener());
		plateRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean b) {
				// nothing here
			}

			@Override
			public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
				// Feeding the detector first lets tap and scroll callbacks fire; returning false
				// below leaves RecyclerView's own scrolling intact.
				detector.onTouchEvent(motionEvent);

				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					touchStartX = motionEvent.getX();
				}

				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					continuedScrollMotion = false;
					horizontalScrollDisabled = false;
					View view = plateRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
					if (view != null) {
						final RecyclerAdapterPlateset.ViewHolder holder = (RecyclerAdapterPlateset.ViewHolder) plateRecyclerView.getChildViewHolder(view);
						// Only the dragged row is judged here; a release over another row or empty
						// space just snaps the dragged row back.
						if (holder == currentlySwiping) {
							int deviceWidth = holder.backgroundView.getWidth();

							float deleteThreshold = 0.5f * deviceWidth;
							float distanceMoved = touchStartX - motionEvent.getX();

							// Because the threshold is half the width, this test means "moved at
							// most half the width". With a 1000 px row, a 400 px drag snaps back,
							// while a 600 px drag deletes the set and slides the row to -1000.
							if (distanceMoved <= deviceWidth - deleteThreshold) {
								currentlySwiping.animateTranslationX(0);
							} else {
								// The id is read from currentPlatesetList at this position before
								// the database row and then the adapter item are removed.
								final int position = plateRecyclerView.getChildAdapterPosition(view);
								dbHelper.deletePlateSetEntry(currentPlatesetList.get(position).getId());
								plateAdapter.removeItem(position);

								currentlySwiping.animateTranslationX(-deviceWidth);
							}
							currentlySwiping = null;
						} else {
							if (currentlySwiping != null) {
								currentlySwiping.animateTranslationX(0);
								currentlySwiping = null;
							}
						}

					} else {
						if (currentlySwiping != null) {
							currentlySwiping.animateTranslationX(0);
							currentlySwiping = null;
						}
						if (currentlyExposed != null) {
							currentlyExposed.animateTranslationX(0);
							currentlyExposed = null;
						}
					}

				}
				return false;
			}

			@Override
			public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
				// nothing here
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void launchAboutView() {
		Log.d("DEBUG", "launch about view");
		Intent intent = new Intent(getActivity(), ActivityAboutList.class);
		startActivity(intent);
	}

	/** Add new plate set and launch its detail view.
	 * @param newItem the new plateset list item object to add
	 */
	public void addPlatesetListItem(PlatesetListItem newItem) {
		plateAdapter.addItem(newItem);
		// launch detail view when a new entry has been created
		viewPlateSet(newItem.getId());
	}

	/** Open detail view of plate set.
	 * @param plateSetId id in database of requested plate set
	 */
	public void viewPlateSet(long plateSetId) {
		Intent intent = new Intent(getActivity(), ActivityPlatesetDetail.class);
		// add internal plate set id to identify it in the detail view
		intent.putExtra("plateset_id", plateSetId);
		startActivity(intent);
	}

	/**
	 * Reruns both loaders without checking initialLoad, replacing the whole list with fresh
	 * database contents.
	 */
	public void refreshPlatesetList() {
		new AsyncPlatesetListLoader().execute();
	}

	/** Asynchronously load all plate sets in database into recyclerview list.
	 */
	private class AsyncPlatesetListLoader extends AsyncTask<Void, Void, ArrayList<PlatesetListItem>> {
		private SQLiteDatabase db;
		private String[] projection = {
				"_id",
				"avg_count",
				"date",
				"name",
				"note",
		};
		/**
		 * Newest first, so position 0 is the most recent set.
		 */
		private String sortOrder = "date DESC";

		private String[] fromColumns = {"name"};
		private int[] toViews = {R.id.plateset_list_item_name};

		@Override
		protected ArrayList<PlatesetListItem> doInBackground(Void... voids) {
			db = dbHelper.getReadableDatabase();

			Cursor result = db.query("PlateSets", projection, null, null, null, null, sortOrder);

			ArrayList<PlatesetListItem> plateList = new ArrayList<>();

			// Starts before the first row; an empty table yields an empty list.
			while(result.moveToNext()) {
				int labelIndex = result.getColumnIndex("name");
				String label = result.getString(labelIndex);

				int dateIndex = result.getColumnIndex("date");
				// The date column holds milliseconds since the epoch, the unit that Date(long)
				// expects.
				Date date = new Date(result.getLong(dateIndex));

				int countIndex = result.getColumnIndex("avg_count");
				long count = result.getLong(countIndex);

				int idIndex = result.getColumnIndex("_id");
				long itemId = result.getLong(idIndex);

				PlatesetListItem tempItem;
				tempItem = new PlatesetListItem(label, date, count, itemId);

				plateList.add(tempItem);
			}

			result.close();
			db.close();

			return plateList;
		}

		@Override
		protected void onPostExecute(ArrayList<PlatesetListItem> result) {
			super.onPostExecute(result);
			// start second thread to add thumb paths to list items
			new AsyncPlatesetThumbPathLoader().execute(result);
		}
	}

	/** Asynchronously add thumb paths to plate set entries.
	 */
	private class AsyncPlatesetThumbPathLoader extends AsyncTask<ArrayList<PlatesetListItem>, Void, ArrayList<PlatesetListItem>> {
		/**
		 * For each set, takes the first Images row the query returns and derives a thumbnail path
		 * by replacing every "image" with "thumb", for example "a/image1.jpg" becomes
		 * "a/thumb1.jpg". Sets with no images keep no thumbnail path.
		 */
		@Override
		protected ArrayList<PlatesetListItem> doInBackground(ArrayList<PlatesetListItem>... plateSets) {
			// remember calling list
			ArrayList<PlatesetListItem> items = plateSets[0];
			// start local database session
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// loop all list items of initial query
			for (int i = 0; i < items.size(); i++) {
				PlatesetListItem thisItem = items.get(i);
				long platesetId = thisItem.getId();
				// define table for query
				String[] projection = {
						"_id",
						"plateset_id",
						"image",
				};
				// perform query
				Cursor result = db.query("Images", projection, "plateset_id=" + Long.toString(platesetId), null, null, null, null);
				// perform path substitution and add path to current list item
				if (result.moveToFirst()) {
					int pathId = result.getColumnIndex("image");
					String thumbPath = result.getString(pathId).replace("image", "thumb");
					thisItem.setThumbPath(thumbPath);
				}

				if(!result.isClosed()) {
					result.close();
				}
			}

			db.close();

			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<PlatesetListItem> platesetListItems) {
			super.onPostExecute(platesetListItems);
			// update containing list when complete
			currentPlatesetList = platesetListItems;
			plateAdapter.updateList(currentPlatesetList);
		}
	}


	/**
	 * Turns taps into opening a plate set and horizontal scrolls into dragging a row.
	 */
	private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			View view = plateRecyclerView.findChildViewUnder(e.getX(), e.getY());
			if (view != null) {
				int position = plateRecyclerView.getChildAdapterPosition(view);
				// The adapter position indexes currentPlatesetList to get the database id.
				viewPlateSet(currentPlatesetList.get(position).getId());
			}

			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Ratio of vertical to horizontal movement. With dx=10 and dy=5 it is 0.5, which
			// counts as horizontal; a dx of 0 with nonzero dy gives infinity, which counts as
			// steep.
			float scrollAngle = Math.abs(distanceY)/Math.abs(distanceX);
			// distanceX is previous x minus current x, so a positive value means the finger moved
			// left.
			boolean scrollIsRtl = distanceX >= 0;

			// only track motions that go right to left or continue a swipe already in progress
			if (scrollIsRtl || (!scrollIsRtl && continuedScrollMotion)) {
				// ratio of vertical to horizontal movement, 1 corresponds to a 45 degree threshold;
				// steeper motions disable horizontal scrolling
				if (scrollAngle >= 1) {
					horizontalScrollDisabled = true;
					return super.onScroll(e1, e2, distanceX, distanceY);
				}

				// fail fast to prevent frequent checks on later on in swipe gesture
				if (horizontalScrollDisabled) {
					return super.onScroll(e1, e2, distanceX, distanceY);
				}

				// e1 is the down event, so the row where the gesture began is dragged even after
				// the finger leaves it.
				View view = plateRecyclerView.findChildViewUnder(e1.getX(), e1.getY());
				if (view != null) {
					RecyclerAdapterPlateset.ViewHolder holder = (RecyclerAdapterPlateset.ViewHolder) plateRecyclerView.getChildViewHolder(view);
					// if current view holder is different from previous drag'ed holder, reset
					if (currentlyExposed != null && currentlyExposed != holder) {
						currentlyExposed.animateTranslationX(0);
						currentlyExposed = null;
					}

					// The first row grabbed stays the dragged row for the rest of the gesture.
					if (currentlySwiping == null) {
						currentlySwiping = holder;
					}

					// With touchStartX 800 and the finger at 500, the offset is 300 and the row
					// shifts to -300.
					float newOffset = touchStartX - e2.getX();
					currentlySwiping.setTranslationX(-(int) newOffset);
				}

				continuedScrollMotion = true;
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
