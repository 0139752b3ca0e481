/*
 * Holds one plate row for the list. The colony count, image path and database id are fixed at
 * construction, while the thumbnail starts null and the checked flag starts false; both are set
 * later.
 */
package com.ixsania.colonycounter;

import android.graphics.Bitmap;

public class PlateListItem {

    private int colonyCount;
    private String imgPath;
    private long id;
    private Bitmap imgBmp;
    private boolean checked;

    public PlateListItem( int count, String path, long thisId ) {
        colonyCount = count;
        imgPath = path;
        imgBmp = null;
        id = thisId;
        checked = false;
    }

    public int getCount() {
        return colonyCount;
    }
    public String getImgPath() {
        return imgPath;
    }
    public long getId() { return id; }
    public Bitmap getBitmap() { return imgBmp; }
    public void setBitmap( Bitmap bmp ) { imgBmp = bmp; }
    public boolean getChecked() { return checked; }
    public void setChecked( boolean checked ) { this.checked = checked; }
}
