/*
 * Creates and opens the app's SQLite database of plate sets, images, and detected and manual
 * colonies, chained by foreign keys with ON DELETE CASCADE. Deleting a plate set or an image first
 * removes the matching image and thumbnail files from internal storage by id. It then deletes the
 * row, lets SQLite cascade to the dependent rows, and compacts the file with VACUUM. The cascade
 * works only because onOpen turns on foreign key enforcement for each connection.
 */
package com.ixsania.colonycounter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Each type fragment begins with a space because it is appended straight after a column name.
	 */
	private static final String INT_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    private static final String REAL_TYPE = " REAL";

	static final String dbName = "db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * this one is higher.
	 */
	static final int dbVersion = 1;
	/**
	 * No foreign key here. Every other table hangs from this one, directly or through images.
	 */
	static final String createPlatesetsTable = 
		"CREATE TABLE " + DatabaseContracts.PlatesetEntry.TABLE_NAME
		+ " ("
		+ DatabaseContracts.PlatesetEntry._ID + " INTEGER PRIMARY KEY,"
		+ DatabaseContracts.PlatesetEntry.COLUMN_NAME_AVG_COUNT + REAL_TYPE + COMMA_SEP //avg count
		+ DatabaseContracts.PlatesetEntry.COLUMN_NAME_DATE + INT_TYPE + COMMA_SEP //date
		+ DatabaseContracts.PlatesetEntry.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP //name
		+ DatabaseContracts.PlatesetEntry.COLUMN_NAME_NOTE + TEXT_TYPE //note
		+ " )";
	/**
	 * Deleting a plate set row deletes its image rows, and those deletions in turn remove their
	 * colony rows.
	 */
	static final String createImagesTable = 
			"CREATE TABLE " + DatabaseContracts.ImageEntry.TABLE_NAME
			+ " ("
			+ DatabaseContracts.ImageEntry._ID + " INTEGER PRIMARY KEY,"
			+ DatabaseContracts.ImageEntry.COLUMN_NAME_IMAGE_PATH + TEXT_TYPE + COMMA_SEP //path to img
			+ DatabaseContracts.ImageEntry.COLUMN_NAME_PLATESET_ID + INT_TYPE + COMMA_SEP
			+ DatabaseContracts.ImageEntry.COLUMN_NAME_COUNT + INT_TYPE + COMMA_SEP
			+ "FOREIGN KEY(" + DatabaseContracts.ImageEntry.COLUMN_NAME_PLATESET_ID + ") REFERENCES "
			+ DatabaseContracts.PlatesetEntry.TABLE_NAME + "(" + DatabaseContracts.PlatesetEntry._ID + ") ON DELETE CASCADE"
			+ " )";
	// SQLite has no boolean type, so the masked flag is stored as an integer 0 or 1
	static final String createColoniesAutoTable =
			"CREATE TABLE " + DatabaseContracts.ColonyEntryAuto.TABLE_NAME
			+ " ("
			+ DatabaseContracts.ColonyEntryAuto._ID + " INTEGER PRIMARY KEY,"
			+ DatabaseContracts.ColonyEntryAuto.COLUMN_NAME_IMAGE_ID + INT_TYPE + COMMA_SEP
			+ DatabaseContracts.ColonyEntryAuto.COLUMN_NAME_XCOORD + INT_TYPE + COMMA_SEP
			+ DatabaseContracts.ColonyEntryAuto.COLUMN_NAME_YCOORD + INT_TYPE + COMMA_SEP
			+ DatabaseContracts.ColonyEntryAuto.COLUMN_NAME_ZCOORD + INT_TYPE + COMMA_SEP
			+ DatabaseContracts.ColonyEntryAuto.COLUMN_NAME_MASKED + INT_TYPE + COMMA_SEP
			+ "FOREIGN KEY(" + DatabaseContracts.ColonyEntryAuto.COLUMN_NAME_IMAGE_ID + ") REFERENCES "
			+ DatabaseContracts.ImageEntry.TABLE_NAME + "(" + DatabaseContracts.ImageEntry._ID + ") ON DELETE CASCADE"
			+ " )";
	/**
	 * Same shape as the detected table but without masked, since manual colonies are removed
	 * rather than flagged.
	 */
	static final String createColoniesManualTable =
			"CREATE TABLE " + DatabaseContracts.ColonyEntryManual.TABLE_NAME
			+ " ("
			+ DatabaseContracts.ColonyEntryManual._ID + " INTEGER PRIMARY KEY,"
			+ DatabaseContracts.ColonyEntryManual.COLUMN_NAME_IMAGE_ID + INT_TYPE + COMMA_SEP
			+ DatabaseContracts.ColonyEntryManual.COLUMN_NAME_XCOORD + INT_TYPE + COMMA_SEP
			+ DatabaseContracts.ColonyEntryManual.COLUMN_NAME_YCOORD + INT_TYPE + COMMA_SEP
			+ DatabaseContracts.ColonyEntryManual.COLUMN_NAME_ZCOORD + INT_TYPE + COMMA_SEP
			+ "FOREIGN KEY(" + DatabaseContracts.ColonyEntryManual.COLUMN_NAME_IMAGE_ID + ") REFERENCES "
			+ DatabaseContracts.ImageEntry.TABLE_NAME + "(" + DatabaseContracts.ImageEntry._ID + ") ON DELETE CASCADE"
			+ " )";
	
    /**
     * Used to resolve the internal files directory when image files are deleted.
     */
    private Context context;

	/**
	 * Image ids are read before the plate set row is deleted, because the cascade removes the
	 * image rows and would leave no way to find their files.
	 */
	public void deletePlateSetEntry(long plateSetId)
	{
		SQLiteDatabase db = getWritableDatabase();

		// delete image thumbs and images for the plate set
		Cursor result;
		int imageIndex;
		int imageId;

		result = db.query
		(
			DatabaseContracts.ImageEntry.TABLE_NAME, new String[] { DatabaseContracts.ImageEntry._ID },
			DatabaseContracts.ImageEntry.COLUMN_NAME_PLATESET_ID + "=" + Long.toString(plateSetId),
			null, null, null, null
		);

		while (result.moveToNext())
		{
			imageIndex = result.getColumnIndex(DatabaseContracts.ImageEntry._ID);
			imageId = result.getInt(imageIndex);
			// The int id widens to long for the file lookup.
			this.deleteImageAndThumbFromInternalStorage(imageId);
		}
		result.close();

		// delete plate set db entry
		db.delete(DatabaseContracts.PlatesetEntry.TABLE_NAME, DatabaseContracts.PlatesetEntry._ID + "=" + plateSetId, null);
		
		// this will release unused space in the db
		db.execSQL("VACUUM;");
		
		// This ends the connection. Later calls reopen it through getWritableDatabase.
		db.close();
	}

	/**
	 * Only the image row is deleted directly. Its colony rows go with it through the cascade.
	 */
	public void deleteImageEntry(long imageId)
	{
		SQLiteDatabase db = getWritableDatabase();

		// delete image thumb and image for this image id
		this.deleteImageAndThumbFromInternalStorage(imageId);

		// delete image db entry
		db.delete(DatabaseContracts.ImageEntry.TABLE_NAME, DatabaseContracts.ImageEntry._ID + "=" + imageId, null);

		// this will release unused space in the db
		db.execSQL("VACUUM;");

		db.close();
	}

	/**
	 * File names come from the image id, so plate_image_12 and plate_thumb_12 belong to image 12.
	 * File.delete and deleteFile both return false for a missing file rather than throwing, so
	 * calling both is harmless.
	 */
	private void deleteImageAndThumbFromInternalStorage(long imageId)
	{
		Log.d("DEBUG", "deleting image and thumb");

		String imgPath = "plate_image_" + Long.toString(imageId);
		String thumbPath = "plate_thumb_" + Long.toString(imageId);
		File image = new File(context.getFilesDir(), imgPath);
		File thumb = new File(context.getFilesDir(), thumbPath);
		
		image.delete();
		thumb.delete();
		
		context.deleteFile(thumbPath);
		context.deleteFile(imgPath);
	}

    public DatabaseHelper(Context context)
    {
        super(context, dbName, null, dbVersion);
        this.context = context;
    }
	
	/**
	 * Tables are created parent first, in the order of their foreign key references.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
        db.execSQL(createPlatesetsTable);
        db.execSQL(createImagesTable);
        db.execSQL(createColoniesAutoTable);
        db.execSQL(createColoniesManualTable);

		// enable foreign key constraints
		if (!db.isReadOnly())
		   db.execSQL("PRAGMA foreign_keys=ON;");
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * SQLite keeps this setting per connection, so it is applied again every time the database is
	 * opened.
	 */
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		// need to enable foreign key constraints in sqlite, as they are disabled by default
		if (!db.isReadOnly())
		   db.execSQL("PRAGMA foreign_keys=ON;");
	}
}
