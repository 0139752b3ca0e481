/*
 * Holds the table and column names that DatabaseHelper's schema uses, one nested holder per table.
 * Each holder inherits the _ID key column from BaseColumns. Marking the holders abstract keeps
 * them from being instantiated.
 */
package com.ixsania.colonycounter;

import android.provider.BaseColumns;

public class DatabaseContracts
{
	public DatabaseContracts(){}
	
	/**
	 * Images link to a plate set through plateset_id and store a file path and a count.
	 */
	public static abstract class ImageEntry implements BaseColumns
	{
		public static final String TABLE_NAME = "Images";
		public static final String COLUMN_NAME_PLATESET_ID = "plateset_id";
		public static final String COLUMN_NAME_IMAGE_PATH = "image";
		public static final String COLUMN_NAME_COUNT = "count";
	}
	
	/**
	 * Root table. Image rows reference its _ID.
	 */
	public static abstract class PlatesetEntry implements BaseColumns
	{
		public static final String TABLE_NAME = "PlateSets";
		public static final String COLUMN_NAME_AVG_COUNT = "avg_count";
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_NAME = "name";
		public static final String COLUMN_NAME_NOTE = "note";
	}
	
	/**
	 * Detected colonies carry a masked flag, and manual ones do not.
	 */
	public static abstract class ColonyEntryAuto implements BaseColumns
	{
		public static final String TABLE_NAME = "ColoniesAuto";
		public static final String COLUMN_NAME_IMAGE_ID = "image_id";
		public static final String COLUMN_NAME_XCOORD = "xcoord";
		public static final String COLUMN_NAME_YCOORD = "ycoord";
		public static final String COLUMN_NAME_ZCOORD = "zcoord";
		public static final String COLUMN_NAME_MASKED = "masked";
	}
	
	public static abstract class ColonyEntryManual implements BaseColumns
	{
		public static final String TABLE_NAME = "ColoniesManual";
		public static final String COLUMN_NAME_IMAGE_ID = "image_id";
		public static final String COLUMN_NAME_XCOORD = "xcoord";
		public static final String COLUMN_NAME_YCOORD = "ycoord";
		public static final String COLUMN_NAME_ZCOORD = "zcoord";
	}
}
