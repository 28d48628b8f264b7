package com.google.android.exoplayer2.ui.q;

/** Keeps the type of what the player is playing. */
public final class PlayerSelectedSinglton {
   private static final PlayerSelectedSinglton INSTANCE = new PlayerSelectedSinglton();
   private String type;

   public static PlayerSelectedSinglton getInstance() {
      return INSTANCE;
   }

   public void c(String type) {
      this.type = type;
   }
}
