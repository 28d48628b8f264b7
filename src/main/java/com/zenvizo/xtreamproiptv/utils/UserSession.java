/*
 * Keeps the provider's movie catalogue in the local database and ends the session. refreshMovies
 * runs fetch twice on its own thread, once for categories and once for streams, and only when both
 * answers parse does it hand them to storeMovies, which swaps the rows in one transaction. The
 * outcome is posted back to the main looper. fetch and the stored stream urls both read the
 * account from AccountStore, and logout clears that account and deletes the database.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.iptv.core.database.AccountStore;
import app.iptv.core.database.DatabaseHelper;
import app.ui.account.RefreshMovieDataCallback;

import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in account's session: refreshing its movies from the provider, and logging it out. */
public final class UserSession {
   private UserSession() {
   }

   /**
    * Downloads the provider's movies of one category ("all" for every one) in the background, replaces
    * the stored ones, and tells the callback on the main thread; on failure the database is left as it was.
    */
   public static void refreshMovies(Context context, String categoryId, RefreshMovieDataCallback callback) {
      // The thread keeps only the application context, so a passed activity is not held while the
      // download runs.
      Context app = context.getApplicationContext();
      Handler main = new Handler(Looper.getMainLooper());
      new Thread(() -> {
         boolean ok;
         try {
            boolean all = "all".equals(categoryId);
            // Categories are always fetched whole; only the streams request is narrowed to the
            // category.
            JSONArray categories = new JSONArray(fetch("get_vod_categories", null));
            JSONArray streams = new JSONArray(fetch("get_vod_streams", all ? null : categoryId));
            // Both downloads finish and parse before anything is written, and storeMovies rolls
            // back on a bad entry, which is how a failure keeps the old rows.
            storeMovies(app, all ? null : categoryId, categories, streams);
            ok = true;
         } catch (IOException | JSONException e) {
            ok = false;
         }
         // A final copy is needed because ok is assigned in two branches, and a lambda may capture
         // only effectively final locals.
         boolean refreshed = ok;
         main.post(() -> {
            if (refreshed) {
               callback.onSuccess();
            } else {
               callback.onFailure();
            }
         });
      }).start();
   }

   private static String fetch(String action, String categoryId) throws IOException {
      String server = AccountStore.INSTANCE.getServerUrl();
      if (server == null) {
         throw new IOException("no account is stored");
      }
      // Appends player_api.php to the server's path and encodes each query value, so a password
      // holding & or spaces stays one parameter. category_id is added only for a narrowed request.
      Uri.Builder uri = Uri.parse(server).buildUpon().appendPath("player_api.php")
              .appendQueryParameter("username", AccountStore.INSTANCE.getUsername())
              .appendQueryParameter("password", AccountStore.INSTANCE.getPassword())
              .appendQueryParameter("action", action);
      if (categoryId != null) {
         uri.appendQueryParameter("category_id", categoryId);
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
      try {
         // Any status other than 200 becomes an IOException, which refreshMovies reports to the
         // callback as a failure.
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("provider answered " + connection.getResponseCode());
         }
         try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream, then decodes the collected
            // bytes as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
               body.write(buffer, 0, n);
            }
            return body.toString(StandardCharsets.UTF_8.name());
         }
      } finally {
         connection.disconnect();
      }
   }

   /** Replaces the movie categories and streams (of one category, or all when categoryId is null). */
   private static void storeMovies(Context context, String categoryId, JSONArray categories, JSONArray streams) throws JSONException {
      SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
      db.beginTransaction();
      try {
         // All movie categories are cleared even for a single-category refresh, which is why the
         // categories are always fetched in full.
         db.delete("categories", "type = 'movie'", null);
         if (categoryId == null) {
            db.delete("streams", "content_type = 'movie'", null);
         } else {
            db.delete("streams", "content_type = 'movie' AND category_id = ?", new String[]{categoryId});
         }
         for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            ContentValues values = new ContentValues();
            // getString throws JSONException on a missing key. The transaction then ends without
            // the success mark, and every delete above is rolled back.
            values.put("category_id", category.getString("category_id"));
            values.put("category_name", category.getString("category_name"));
            values.put("type", "movie");
            db.insert("categories", null, values);
         }
         for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("stream_id", stream.getString("stream_id"));
            values.put("name", stream.getString("name"));
            values.put("content_type", "movie");
            values.put("stream_type", "movie");
            values.put("category_id", stream.getString("category_id"));
            values.put("container_extension", stream.getString("container_extension"));
            // The playable url is built here from the stored account, so each row keeps the server
            // and credentials as they were at refresh time.
            values.put("url", StreamUrlBuilder.INSTANCE.movieUrl(stream.getString("stream_id"), stream.getString("container_extension")));
            db.insert("streams", null, values);
         }
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }
   }

   /** Forgets the account and its data (database, history) and goes back to the start screen. */
   public static void logout(Context context) {
      AccountStore.INSTANCE.clear();
      context.deleteDatabase(DatabaseHelper.NAME);
      // NEW_TASK lets a non-activity context start the screen. CLEAR_TASK drops the screens below
      // it, so Back does not return to the signed-in ones.
      context.startActivity(new Intent(context, DashboardActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
   }
}
