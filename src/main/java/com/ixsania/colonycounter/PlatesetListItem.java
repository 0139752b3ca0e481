/*
 * Holds one plate set's label, date, count and id for a list row, plus a thumbnail file path and a
 * bitmap that are filled in after construction.
 */
package com.ixsania.colonycounter;

import android.graphics.Bitmap;

import java.util.Date;

public class PlatesetListItem {
    private Bitmap bitmap;
    private String label;
    private Date date;
    private long count;
    private long id;
    /**
     * An empty path means no thumbnail is known, and the adapter's loader then skips the file read
     * and leaves the bitmap null.
     */
    private String thumbPath;

    public PlatesetListItem(String platesetLabel, Date platesetDate, long platesetCount, long platesetId) {
        label = platesetLabel;
        date = platesetDate;
        count = platesetCount;
        id = platesetId;
        thumbPath = "";
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap newBitmap) {
        bitmap = newBitmap;
    }

    public void setThumbPath(String newPath) {
        thumbPath = newPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getLabel() {
        return label;
    }

    public Date getDate() {
        return date;
    }

    public long getCount() {
        return count;
    }

    public long getId() {
        return id;
    }
}
