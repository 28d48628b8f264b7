package app.iptv.core;

import com.GOLD.R;

/** One holder of the view ids that the fragments and players look up. */
public final class ViewIds {
   public static final int recyclerView = R.id.recyclerView;
   public static final int tvName = R.id.tvName;
   public static final int tvUsername = R.id.tvUsername;
   public static final int tvURL = R.id.tvURL;
   public static final int iv_next = R.id.iv_next;
   public static final int tvManageProfile = R.id.tvManageProfile;
   public static final int etOldPassword = R.id.etOldPassword;
   public static final int etNewPassword = R.id.etNewPassword;
   public static final int etConfirmPassword = R.id.etConfirmPassword;
   public static final int btn_positive = R.id.btn_positive;
   public static final int btn_negative = R.id.btn_negative;
   public static final int rl_backdrop = R.id.rl_backdrop;
   public static final int iv_backdrop = R.id.iv_backdrop;
   public static final int playerView = R.id.playerView;
   public static final int progressBar = R.id.progressBar;
   public static final int ll_seek_overlay = R.id.ll_seek_overlay;
   public static final int tv_seek_overlay = R.id.tv_seek_overlay;
   public static final int app_video_status = R.id.app_video_status;
   public static final int app_video_status_text = R.id.app_video_status_text;

   private ViewIds() {
   }
}
