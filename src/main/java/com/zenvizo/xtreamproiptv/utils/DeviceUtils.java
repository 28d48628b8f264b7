/*
 * Static helpers that read the device's configuration, clamp and format values, and turn the
 * stored account's expiry seconds into a date string for display.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;

import app.iptv.core.database.AccountStore;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

import java.util.Date;

public final class DeviceUtils {
   private DeviceUtils() {
   }

   public static boolean isTv(Context context) {
      int uiMode = context.getResources().getConfiguration().uiMode;
      // Only the type bits of uiMode are compared, because the night-mode bits share the same
      // field.
      return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
   }

   public static boolean isTv() {
      return isTv(DemoApplication.getApp());
   }

   public static boolean isTablet(Context context) {
      return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
   }

   public static Spanned fromHtml(String html) {
      return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
   }

   /** The value, held to the int range. */
   public static int toIntSafe(Long value) {
      // For example, 3,000,000,000 comes back as 2,147,483,647, while a null value fails when it
      // is unboxed.
      return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
   }

   /** The stored account's expiry as a date in the device's format, or null when none is stored. */
   public static String getExpiryDate(Context context) {
      String seconds = AccountStore.INSTANCE.getExpiry();
      if (seconds == null || seconds.isEmpty()) {
         return null;
      }
      // The stored value is in seconds, so it is scaled to milliseconds: "60" becomes a Date of
      // 60,000 ms. A non-numeric value throws NumberFormatException.
      return android.text.format.DateFormat.getDateFormat(context).format(new Date(Long.parseLong(seconds) * 1000L));
   }
}
