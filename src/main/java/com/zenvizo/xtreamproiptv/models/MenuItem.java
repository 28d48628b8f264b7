/*
 * Mutable holder of an account menu entry's numeric id, title and icon Drawable. MenuAdapter shows
 * the title and icon and reports the id when the row is tapped.
 */
package com.zenvizo.xtreamproiptv.models;

import android.graphics.drawable.Drawable;

/** One entry of the account menu. */
public final class MenuItem {
   private int id;
   private String title;
   private Drawable icon;

   public int getId() {
      return this.id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public Drawable getIcon() {
      return this.icon;
   }

   public void setIcon(Drawable icon) {
      this.icon = icon;
   }
}
