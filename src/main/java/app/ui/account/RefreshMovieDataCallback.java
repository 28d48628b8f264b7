package app.ui.account;

import android.content.Context;

/** Tells the user how a movie refresh went. */
public final class RefreshMovieDataCallback {
   private final Context context;

   public RefreshMovieDataCallback(Context context) {
      this.context = context;
   }
}
