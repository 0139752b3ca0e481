/*
 * Feeds PlateListItem rows to a list view, inflating or reusing a row layout that shows a
 * thumbnail, a colony count and a checkmark. Setting a new list starts one background thumbnail
 * load per item, and each finished load stores the bitmap on its item and redraws the list.
 * Checked rows are tracked as positions in the public checkPositions list, which marks items
 * checked in updateList and getView and is cleared only by resetCheckmarks.
 */
package com.ixsania.colonycounter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlateListItemAdapter extends BaseAdapter {

    private final Context appContext;
    private List<PlateListItem> plates = Collections.emptyList();
    /**
     * Each stored position must index into the current list, or getItem fails when the marks are
     * reapplied.
     */
    public ArrayList<Integer> checkPositions = new ArrayList<>();

    public PlateListItemAdapter(Context context) {
        this.appContext = context;
    }

    public void updateList(List<PlateListItem> updatedList) {
        this.plates = updatedList;
        // Thumbnails arrive later, so rows first draw with a null bitmap.
        this.notifyDataSetChanged();

        // Load any associated Bitmaps
        int i;
        for ( i = 0; i < plates.size(); i++ ) {
            new AsyncThumbnailLoader().execute(plates.get(i));
        }

        // Update any checkmarks
        for ( int position : checkPositions ) {
            // Reapplies the checks by position, so they follow whatever item now sits at each
            // index.
            getItem( position ).setChecked( true );
        }
    }

    public void removePlateFromList( PlateListItem plate ) {
        boolean removed = plates.remove( plate );
        if (removed) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return plates.size();
    }

    @Override
    public PlateListItem getItem(int position) {
        return plates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the plate's database id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Check if the existing view is being reused, otherwise inflate the view
        View rowView = convertView;
        if ( rowView == null ) {

            LayoutInflater inflater = LayoutInflater.from(appContext);
            rowView = inflater.inflate(R.layout.list_item_all_plates_single, parent, false);
        }

        ImageView plateImg = (ImageView) rowView.findViewById(R.id.platelist_list_item_image);
        TextView plateCount = (TextView) rowView.findViewById(R.id.platelist_list_item_count);
        ImageView checkImg = (ImageView) rowView.findViewById(R.id.platelist_list_item_checkbox);
        PlateListItem currentPlate = getItem(position);

        // This only ever sets the checked flag; clearing it needs resetCheckmarks or
        // setChecked(false).
        if (checkPositions.contains((Integer) position)) {
            currentPlate.setChecked(true);
        }

        plateImg.setImageBitmap(currentPlate.getBitmap());
        plateCount.setText(Integer.toString(currentPlate.getCount()));
        if (currentPlate.getChecked()) {
            checkImg.setVisibility(View.VISIBLE);
        } else {
            checkImg.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    public void resetCheckmarks() {
        // Replaces the list rather than clearing it, so any outside reference keeps the old
        // positions.
        checkPositions = new ArrayList<Integer>();
        for ( PlateListItem item : plates ) {
            item.setChecked(false);
        }
    }

    private class AsyncThumbnailLoader extends AsyncTask<PlateListItem, Void, Bitmap> {

        /**
         * Kept so onPostExecute knows which item gets the bitmap.
         */
        private PlateListItem thisItem;

        @Override
        protected Bitmap doInBackground(PlateListItem... params) {

            Bitmap loadedBmp = null;
            thisItem = params[0];

            String imagePath = thisItem.getImgPath();
            if (imagePath.length() > 0) {

                try {
                    // Every occurrence of "image" in the path becomes "thumb", for example
                    // "image_7.png" becomes "thumb_7.png". A missing file leaves the bitmap null.
                    imagePath = imagePath.replace("image", "thumb");
                    FileInputStream inputStream = appContext.openFileInput(imagePath);
                    loadedBmp = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (IOException e) {}
            }

            return loadedBmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            thisItem.setBitmap(result);
            // Each finished load triggers a full redraw of the list.
            notifyDataSetChanged();
        }
    }
}
