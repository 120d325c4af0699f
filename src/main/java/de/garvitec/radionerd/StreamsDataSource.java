/*
 * Stations are read and written through the database field that open() sets, so open() must run
 * before any other method. close() closes the helper and with it that database. StreamItem fields
 * map to columns in toValues and back again in cursorToStream.
 */
package de.garvitec.radionerd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the stations in DBHelper's streams table. The list order is the order of the
 * ids: a move keeps the ids in place as list slots and shifts the stations' contents between them.
 */
public class StreamsDataSource {

  /**
   * cursorToStream reads these by position, so the order here fixes indices 0 to 3.
   */
  private static final String[] ALL_COLUMNS = {DBHelper.COLUMN_ID, DBHelper.COLUMN_NAME,
      DBHelper.COLUMN_URL, DBHelper.COLUMN_IMAGEURL};
  private static final String WHERE_ID = DBHelper.COLUMN_ID + " = ?";

  private final DBHelper dbHelper;
  private SQLiteDatabase database;

  public StreamsDataSource(Context context) {
    dbHelper = new DBHelper(context);
  }

  public void open() {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  public void createStream(StreamItem stream) {
    // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value becomes the
    // item's id.
    stream.id = (int) database.insert(DBHelper.TABLE_STREAMS, null, toValues(stream));
  }

  public void updateStream(StreamItem stream) {
    database.update(DBHelper.TABLE_STREAMS, toValues(stream), WHERE_ID,
        new String[]{String.valueOf(stream.getId())});
  }

  public void deleteStream(StreamItem stream) {
    database.delete(DBHelper.TABLE_STREAMS, WHERE_ID, new String[]{String.valueOf(stream.getId())});
  }

  public void deleteAllStreams() {
    database.delete(DBHelper.TABLE_STREAMS, null, null);
  }

  /**
   * Returns null when no station has this id.
   */
  public StreamItem getStream(int id) {
    Cursor cursor = database.query(DBHelper.TABLE_STREAMS, ALL_COLUMNS, WHERE_ID,
        new String[]{String.valueOf(id)}, null, null, null);
    try {
      return cursor.moveToFirst() ? cursorToStream(cursor) : null;
    } finally {
      cursor.close();
    }
  }

  public List<StreamItem> getAllStreams() {
    List<StreamItem> streams = new ArrayList<>();
    // Ordering by id gives the list order that moveStream relies on.
    Cursor cursor = database.query(DBHelper.TABLE_STREAMS, ALL_COLUMNS, null, null, null, null,
        DBHelper.COLUMN_ID);
    try {
      while (cursor.moveToNext()) {
        streams.add(cursorToStream(cursor));
      }
    } finally {
      cursor.close();
    }
    return streams;
  }

  /**
   * Moves the station with this id by offset places in the list; moving 1 to 3 passes +2. The
   * target place is kept within the list.
   */
  public void moveStream(int id, int offset) {
    // Example: ids [1, 2, 3, 4], id 1 and offset +2 give from 0 and to 2. The list becomes
    // stations 2, 3, 1, 4, so row 1 gets station 2's content, row 2 gets station 3's and row 3
    // gets station 1's.
    List<StreamItem> streams = getAllStreams();
    int[] ids = new int[streams.size()];
    int from = -1;
    for (int i = 0; i < ids.length; i++) {
      ids[i] = streams.get(i).getId();
      if (ids[i] == id) {
        from = i;
      }
    }
    // An id that is not in the table changes nothing.
    if (from == -1) {
      return;
    }
    // Clamped to the list: with four stations, from 3 and offset +5 give to 3, so that one row is
    // rewritten with its own content.
    int to = Math.max(0, Math.min(ids.length - 1, from + offset));
    streams.add(to, streams.remove(from));

    // One transaction, so an exception partway through leaves no half-shifted rows.
    database.beginTransaction();
    try {
      for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
        database.update(DBHelper.TABLE_STREAMS, toValues(streams.get(i)), WHERE_ID,
            new String[]{String.valueOf(ids[i])});
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  private static ContentValues toValues(StreamItem stream) {
    ContentValues values = new ContentValues();
    values.put(DBHelper.COLUMN_NAME, stream.getName());
    values.put(DBHelper.COLUMN_URL, stream.getUrl());
    // A null image URL is stored as an empty string, so it reads back as an empty string rather
    // than null.
    values.put(DBHelper.COLUMN_IMAGEURL, stream.getImageUrl() != null ? stream.getImageUrl() : "");
    return values;
  }

  private static StreamItem cursorToStream(Cursor cursor) {
    StreamItem stream = new StreamItem(cursor.getString(1), cursor.getString(2), cursor.getString(3));
    stream.id = cursor.getInt(0);
    return stream;
  }
}
