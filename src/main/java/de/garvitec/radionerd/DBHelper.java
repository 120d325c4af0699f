/*
 * Creates and versions the SQLite file "streams.db", which holds one streams table: an
 * autoincrement _id plus non-null name, url and imageurl text. SQLiteOpenHelper calls onCreate
 * when the file is new and onUpgrade when DATABASE_VERSION rises above the installed version.
 */
package de.garvitec.radionerd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

  public static final String TABLE_STREAMS = "streams";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_URL = "url";
  public static final String COLUMN_IMAGEURL = "imageurl";

  private static final String DATABASE_NAME = "streams.db";
  /**
   * Raising this number runs onUpgrade on existing installs, which wipes the table.
   */
  private static final int DATABASE_VERSION = 1;

  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_STREAMS
      + "( " + COLUMN_ID + " integer primary key autoincrement, "
      + COLUMN_NAME + " text not null, "
      + COLUMN_URL + " text not null, "
      + COLUMN_IMAGEURL + " text not null" + ");";



  public DBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // All three text columns are NOT NULL, so inserting a stream with a null name, url or image
    // URL fails; the importer supplies "" for a missing image URL.
    database.execSQL(DATABASE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(DBHelper.class.getName(),
        "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    // There is no migration: the table is dropped and recreated, so every saved stream is lost.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAMS);
    onCreate(db);
  }

}
