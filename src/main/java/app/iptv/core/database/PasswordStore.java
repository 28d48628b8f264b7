package app.iptv.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/** The parental-control password, kept in the app's database. */
public final class PasswordStore {
   private final DatabaseHelper helper;

   public PasswordStore(Context context) {
      this.helper = new DatabaseHelper(context);
   }

   /** The stored password, or the given fallback while none is stored. */
   public String getPassword(String fallback) {
      try (Cursor cursor = this.helper.getReadableDatabase().rawQuery("SELECT password FROM parental_password", null)) {
         return cursor.moveToFirst() ? cursor.getString(0) : fallback;
      }
   }

   /** Replaces the stored password; returns the number of rows changed. */
   public int updatePassword(String password) {
      ContentValues values = new ContentValues();
      values.put("password", password);
      return this.helper.getWritableDatabase().update("parental_password", values, null, null);
   }
}
