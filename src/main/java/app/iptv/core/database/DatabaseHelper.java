/*
 * Creates the app's SQLite schema at version 1 and answers two queries over the streams table.
 * hasCategory checks whether any stream matches a content type, stream type and category.
 * loadStreams reads the matching rows into StreamDataModel objects. Both treat the category id
 * "-1" as no category filter. The streams table has no key, so a stream inserted twice is listed
 * twice.
 */
package app.iptv.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvizo.xtreamproiptv.models.StreamDataModel;

import java.util.ArrayList;

/** The app's SQLite database: the provider's categories and streams, watch history, and the parental password. */
public class DatabaseHelper extends SQLiteOpenHelper {
   public static final String NAME = "iptv.db";

   public DatabaseHelper(Context context) {
      // The last argument is the schema version. Because onUpgrade does nothing, raising it would
      // leave the existing tables as they are.
      super(context, NAME, null, 1);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT, type TEXT)");
      db.execSQL("CREATE TABLE streams (stream_id TEXT, name TEXT, content_type TEXT, stream_type TEXT,"
              + " category_id TEXT, container_extension TEXT, url TEXT)");
      db.execSQL("CREATE TABLE parental_password (password TEXT)");
      db.execSQL("CREATE TABLE recent_streams (url TEXT PRIMARY KEY, stream_id TEXT, title TEXT, type TEXT, position INTEGER)");
      db.execSQL("CREATE TABLE recent_episodes (episode_id TEXT PRIMARY KEY, title TEXT, position INTEGER)");
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   /** Whether category categoryId ("-1": all of them) holds streams of this content and stream type. */
   public boolean hasCategory(String categoryId, String contentType, String streamType) {
      // The category id is bound twice, once for the "-1" test and once for the equality. The
      // argument array must follow the placeholder order. try-with-resources closes the cursor.
      try (Cursor cursor = this.getReadableDatabase().rawQuery(
              "SELECT 1 FROM streams WHERE content_type = ? AND stream_type = ? AND (? = '-1' OR category_id = ?) LIMIT 1",
              new String[]{contentType, streamType, categoryId, categoryId})) {
         return cursor.moveToFirst();
      }
   }

   /**
    * The streams of category categoryId ("-1": all of them) with this content type and, unless
    * streamType is null, this stream type, in the provider's order.
    */
   public ArrayList<StreamDataModel> loadStreams(String categoryId, String contentType, String streamType) {
      ArrayList<StreamDataModel> streams = new ArrayList<>();
      // Example: a null streamType gives three placeholders and args {contentType, categoryId,
      // categoryId}. With a streamType, a fourth placeholder follows the category test, and
      // streamType goes last in the args to match. The rows come back in rowid order.
      String sql = "SELECT stream_id, name, stream_type, category_id, container_extension, url FROM streams"
              + " WHERE content_type = ? AND (? = '-1' OR category_id = ?)" + (streamType != null ? " AND stream_type = ?" : "")
              + " ORDER BY rowid";
      String[] args = streamType != null ? new String[]{contentType, categoryId, categoryId, streamType}
              : new String[]{contentType, categoryId, categoryId};
      try (Cursor cursor = this.getReadableDatabase().rawQuery(sql, args)) {
         while (cursor.moveToNext()) {
            StreamDataModel stream = new StreamDataModel();
            // Column indexes follow the SELECT list, not the table. content_type is filtered on
            // but not selected, so index 2 is stream_type.
            stream.setStreamId(cursor.getString(0));
            stream.setTitle(cursor.getString(1));
            stream.setType(cursor.getString(2));
            stream.setCategoryId(cursor.getString(3));
            stream.setContainerExtension(cursor.getString(4));
            stream.setUrl(cursor.getString(5));
            streams.add(stream);
         }
      }
      return streams;
   }
}
