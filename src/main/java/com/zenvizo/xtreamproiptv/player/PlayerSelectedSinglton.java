package com.zenvizo.xtreamproiptv.player;

/** Keeps the type of what the player is playing. */
public final class PlayerSelectedSinglton {
   private static final PlayerSelectedSinglton INSTANCE = new PlayerSelectedSinglton();
   private String type;

   public static PlayerSelectedSinglton getInstance() {
      return INSTANCE;
   }

   public void setType(String type) {
      this.type = type;
   }
}
