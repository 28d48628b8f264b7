/*
 * Shows a success or failure toast, with its text taken from the string resources of the context
 * given at construction.
 */
package app.ui.account;

import android.content.Context;

import com.GOLD.R;
import com.zenvizo.xtreamproiptv.utils.ToastUtils;

/** Tells the user how a movie refresh went. */
public final class RefreshMovieDataCallback {
   private final Context context;

   public RefreshMovieDataCallback(Context context) {
      this.context = context;
   }

   public void onSuccess() {
      ToastUtils.INSTANCE.show(this.context.getString(R.string.movie_data_refreshed));
   }

   public void onFailure() {
      ToastUtils.INSTANCE.show(this.context.getString(R.string.movie_data_refresh_failed));
   }
}
