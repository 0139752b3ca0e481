/*
 * Supplies plate set rows to a RecyclerView and loads each row's thumbnail from app-private
 * storage on a background task. updateList swaps in a new list and starts one loader per item, and
 * each loader stores its decoded bitmap on the item and then refreshes the whole list.
 * onBindViewHolder copies an item's fields into a recycled ViewHolder. The ViewHolder groups the
 * row's views so that a horizontal offset or slide animation moves them together.
 */
package com.ixsania.colonycounter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecyclerAdapterPlateset extends RecyclerView.Adapter<RecyclerAdapterPlateset.ViewHolder> {

    private ArrayList<PlatesetListItem> plateSets;
    private final Context appContext;

    public RecyclerAdapterPlateset(Context context) {
        super();
        plateSets = new ArrayList<>();
        appContext = context;
    }

    /**
     * The given list is used directly rather than copied, so later changes to it by the caller
     * show up in the adapter. With n items this starts n tasks, and each one triggers a full
     * refresh when it finishes.
     */
    public void updateList(ArrayList<PlatesetListItem> updatedList) {
        plateSets = updatedList;
        notifyDataSetChanged();
        for (int i = 0; i < plateSets.size(); i++) {
            new AsyncThumbnailLoader().execute(plateSets.get(i));
        }
    }

    /**
     * Unlike updateList, this starts no thumbnail load, so the row shows whatever bitmap the item
     * already holds.
     */
    public void addItem(PlatesetListItem newItem) {
        // always add to the top, so index 0
        plateSets.add(0, newItem);
        notifyItemInserted(0);
    }

    /**
     * The position must be a valid index, or the ArrayList remove throws before any notification
     * is sent.
     */
    public void removeItem(int position) {
        plateSets.remove(position);
        notifyItemRemoved(position);
    }

    private class AsyncThumbnailLoader extends AsyncTask<PlatesetListItem, Void, Bitmap> {

        /**
         * Set in doInBackground and read in onPostExecute, so each task instance handles a single
         * item.
         */
        private PlatesetListItem thisItem;

        @Override
        protected Bitmap doInBackground(PlatesetListItem... params) {
            thisItem = params[0];
            String imagePath = thisItem.getThumbPath();
            FileInputStream inputStream = null;
            if (imagePath.length() > 0) {
                try {
                    // Every occurrence of "image" in the stored path is replaced, so for example
                    // "image_12.png" becomes "thumb_12.png".
                    String thumbPath = imagePath.replace("image", "thumb");
                    inputStream = appContext.openFileInput(thumbPath);
                    // decodeStream returns null when the data cannot be decoded, which leaves the
                    // item without a bitmap.
                    Bitmap thumb = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    return thumb;
                } catch (IOException ex) {
                    // well, couldn't find the thumb
                }
            }
            // This is reached for an empty path or a failed read, and a null result clears the
            // row's image.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap loadedBmp) {
            super.onPostExecute(loadedBmp);
            // This runs on the main thread, so it is safe to change the item and notify the
            // adapter here.
            thisItem.setBitmap(loadedBmp);
            // tell the RecyclerView to refresh the list
            RecyclerAdapterPlateset.this.notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_main_plateset_list, null);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        PlatesetListItem plateSet = plateSets.get(i);
        Log.d("DEBUG", "viewHolder X: " + viewHolder.getCurrentOffset());
        // Holders are recycled, so a row that was slid aside earlier would otherwise show up
        // offset for a different item.
        viewHolder.setTranslationX(0);
        // A null bitmap clears the image, so a recycled holder does not keep showing the previous
        // item's thumbnail.
        viewHolder.thumbImageView.setImageBitmap(plateSet.getBitmap());
        viewHolder.nameTextView.setText(plateSet.getLabel());
        viewHolder.countTextView.setText(appContext.getString(R.string.platesets_average) + " " + Long.toString(plateSet.getCount()));
        Date platesetDateObj = plateSet.getDate();
        // Uses the default locale's medium date style.
        DateFormat format = DateFormat.getDateInstance();
        String formattedDate = format.format(platesetDateObj);
        viewHolder.dateTextView.setText(formattedDate);
    }

    @Override
    public int getItemCount() {
        return plateSets.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameTextView;
        protected TextView dateTextView;
        protected TextView countTextView;
        protected ImageView thumbImageView;
        protected View backgroundView;
        protected ArrayList<View> views;
        /**
         * This is refreshed from the background view's x position each time getCurrentOffset is
         * called.
         */
        private float currentOffset;

        public ViewHolder(View view) {
            super(view);
            nameTextView = (TextView) view.findViewById(R.id.plateset_list_item_name);
            dateTextView = (TextView) view.findViewById(R.id.plateset_list_item_date);
            countTextView = (TextView) view.findViewById(R.id.plateset_list_item_count);
            thumbImageView = (ImageView) view.findViewById(R.id.plateset_list_item_image);
            backgroundView = view.findViewById(R.id.plateset_list_item_background);
            currentOffset = 0;
        }


        public void setTranslationX(int x) {
            for (View view : getViews())
                view.setTranslationX(x);
        }

        /**
         * Each view animates from the background view's current x position to toX over 300 ms, so
         * all views end up aligned even if they started at different offsets.
         */
        public void animateTranslationX(int toX) {
            for (View view : getViews()) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", getCurrentOffset(), toX);
                anim.setDuration(300);
                anim.start();
            }
        }

        public float getCurrentOffset() {
            // getX is the view's left edge plus its translation, so this includes any offset left
            // over from a slide.
            currentOffset = backgroundView.getX();
            return currentOffset;
        }

        /**
         * The list is built on first use and then reused, so setTranslationX and
         * animateTranslationX always act on the same five views.
         */
        public ArrayList<View> getViews() {
            if (views == null) {
                views = new ArrayList<>();
                views.add(nameTextView);
                views.add(dateTextView);
                views.add(countTextView);
                views.add(thumbImageView);
                views.add(backgroundView);
            }
            return views;
        }

    }

}
