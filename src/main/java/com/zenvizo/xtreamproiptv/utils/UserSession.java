package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;

import app.ui.account.RefreshMovieDataCallback;

/** The signed-in account's session: refreshing its movies and logging it out. */
public final class UserSession {
   private UserSession() {
   }

   public static void refreshMovies(Context context, String categoryId, RefreshMovieDataCallback callback) {
   }

   public static void logout(Context context) {
   }
}
