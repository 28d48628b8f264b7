package app.iptv.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's SQLite database: the provider's categories and streams, and the parental password. */
public class DatabaseHelper extends SQLiteOpenHelper {
   public static final String NAME = "iptv.db";

   public DatabaseHelper(Context context) {
      super(context, NAME, null, 1);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT, type TEXT)");
      db.execSQL("CREATE TABLE streams (stream_id TEXT, name TEXT, content_type TEXT, stream_type TEXT,"
              + " category_id TEXT, container_extension TEXT, url TEXT, icon TEXT)");
      db.execSQL("CREATE TABLE parental_password (password TEXT)");
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   /** Whether category categoryId ("-1": all of them) holds streams of this content and stream type. */
   public boolean hasCategory(String categoryId, String contentType, String streamType) {
      try (Cursor cursor = this.getReadableDatabase().rawQuery(
              "SELECT 1 FROM streams WHERE content_type = ? AND stream_type = ? AND (? = '-1' OR category_id = ?) LIMIT 1",
              new String[]{contentType, streamType, categoryId, categoryId})) {
         return cursor.moveToFirst();
      }
   }
}
