/*
 * Robolectric tests of ExternalVideoPlayerActivity, the player reached through VIEW, SEND or a
 * "timeshift" action. media() writes a WAV into a temporary folder and serves that folder over
 * HTTP through TestMedia.serve, so each test can play either the file URI or an http URL. stop()
 * shuts the server and tears down whichever activity open or startPaused last stored in started.
 * The tests check the URI actually loaded, the toast and finish for unsupported or invalid
 * intents, seek accumulation, single key handling, recreation, recovery from a behind-live-window
 * error, the aspect-ratio cycle and the retry sequence on a missing URL.
 */
package com.zenvizo.xtreamproiptv.player;

import static com.zenvizo.xtreamproiptv.TestMedia.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.iptv.core.database.AppPrefs;

import com.GOLD.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;
import com.zenvizo.xtreamproiptv.TestMedia;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalVideoPlayerActivityTest {
   /**
    * The component every handled intent must resolve to. resolveActivity is compared against it,
    * so the package and class must match the manifest entry.
    */
   private static final ComponentName HANDLER = new ComponentName("com.GOLD", ExternalVideoPlayerActivity.class.getName());
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   private File wav;
   private HttpServer server;
   private final ActivityController<?>[] started = new ActivityController<?>[1];

   @Before
   public void media() throws Exception {
      // The same number the local-file tests use for clips that get seeked to 12000 ms.
      this.wav = TestMedia.wav(this.folder.newFile("song.wav"), 40);
      // Serves the folder root, so song.wav and an absent name like missing.wav resolve under the
      // same base URL.
      this.server = TestMedia.serve(this.folder.getRoot());
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
   }

   @After
   public void stop() {
      // A delay of 0 closes the server at once, without waiting for exchanges to finish.
      this.server.stop(0);
      if (this.started[0] != null) {
         this.started[0].pause().stop().destroy();
      }
   }

   private ExternalVideoPlayerActivity open(Intent intent) {
      // setClass makes the intent explicit, so the activity is built even for the intents that the
      // tests expect it to reject.
      intent.setClass(RuntimeEnvironment.getApplication(), ExternalVideoPlayerActivity.class);
      // setup runs create, start, postCreate, resume and visible, so any toast or finish raised on
      // creation is already observable on return.
      this.started[0] = Robolectric.buildActivity(ExternalVideoPlayerActivity.class, intent).setup();
      return (ExternalVideoPlayerActivity) this.started[0].get();
   }

   /** Plays the file from a VIEW intent as TestMedia.start does, paused once ready. */
   private SimpleExoPlayer startPaused() throws InterruptedException {
      this.started[0] = TestMedia.start(ExternalVideoPlayerActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(this.wav), "audio/*"));
      TestMedia.pausedAndReady(this.started[0].get());
      return TestMedia.player(this.started[0].get());
   }

   private static Uri playing(ExternalVideoPlayerActivity activity) throws InterruptedException {
      SimpleExoPlayer player = TestMedia.player(activity);
      // Accepts ENDED as well as READY so that a source already finished still counts as loaded.
      // The test fails if neither state is reached in time.
      assertTrue(waitFor(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED, 10, 10000));
      // Reads the URI from the current media item, so callers compare what was actually loaded
      // rather than what was sent.
      return player.getCurrentMediaItem().playbackProperties.uri;
   }

   @Test
   public void viewIntentFromAnotherAppPlaysTheFileAndShowsItsName() throws Exception {
      Uri file = Uri.fromFile(this.wav);
      ExternalVideoPlayerActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "audio/*"));
      assertEquals(file, playing(activity));
      assertEquals(file.toString().substring(file.toString().indexOf('/') + 1),
              ((TextView) activity.findViewById(R.id.exo_title)).getText().toString());

      Uri http = Uri.parse(TestMedia.url(this.server, "song.wav"));
      Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(http, "audio/*");
      // Checks that the manifest filter also claims http VIEW intents with an audio type, not only
      // file ones.
      assertEquals(HANDLER, view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
      assertEquals(http, playing(open(view)));
   }

   @Test
   public void sendAndTimeshiftPlayTheirUri() throws Exception {
      Uri file = Uri.fromFile(this.wav);
      Intent send = new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, file);
      assertEquals(HANDLER, send.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
      assertEquals(file, playing(open(send)));
      // A specific audio subtype also resolves, and the EXTRA_STREAM URI is what gets played.
      assertEquals(file, playing(open(new Intent(Intent.ACTION_SEND).setType("audio/x-wav").putExtra(Intent.EXTRA_STREAM, file))));
      String url = TestMedia.url(this.server, "song.wav");
      // The timeshift action carries its source as a string extra named url, not as data or
      // EXTRA_STREAM.
      assertEquals(Uri.parse(url), playing(open(new Intent("timeshift").setType("video/*").putExtra("url", url))));
   }

   @Test
   public void intentsWithoutAPlayableUriCloseAsNotSupported() {
      // Each intent lacks one thing the others supply: a MIME type, data, the stream extra, or a
      // handled action.
      Intent[] unsupported = {
            new Intent(Intent.ACTION_VIEW, Uri.fromFile(this.wav)), // no type
            new Intent(Intent.ACTION_VIEW).setType("video/*"), // no data
            new Intent(Intent.ACTION_SEND).setType("video/*"), // no stream
            new Intent("some.other.ACTION").setType("video/*")};
      for (Intent intent : unsupported) {
         // Reset so each assertion sees this intent's toast, not one left over from the previous
         // pass.
         ShadowToast.reset();
         ExternalVideoPlayerActivity activity = open(intent);
         // The intent's text is the assertion message, naming the case that failed.
         assertEquals(intent.toString(), "file not supported", ShadowToast.getTextOfLatestToast());
         assertTrue(activity.isFinishing());
      }
   }

   @Test
   public void unknownAbrAlgorithmFinishes() {
      // An otherwise playable intent with an unrecognized abr_algorithm value must still finish,
      // with its own toast.
      ExternalVideoPlayerActivity activity = open(new Intent(Intent.ACTION_VIEW)
              .setDataAndType(Uri.fromFile(this.wav), "audio/*").putExtra("abr_algorithm", "greedy"));
      assertEquals("Unrecognized ABR algorithm", ShadowToast.getTextOfLatestToast());
      assertTrue(activity.isFinishing());
   }

   @Test
   public void forwardPressesAddUpToOneSeek() throws Exception {
      SimpleExoPlayer player = startPaused();
      ExternalVideoPlayerActivity activity = (ExternalVideoPlayerActivity) this.started[0].get();
      long start = player.getContentPosition();
      // Three quick presses add up: the overlay reads +30s, so each press is worth 10 s.
      for (int i = 0; i < 3; i++) {
         activity.findViewById(R.id.exo_ffwdd).performClick();
      }
      assertEquals("+30s", ((TextView) activity.findViewById(R.id.tv_seek_overlay)).getText().toString());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());
      // Advances the main looper by 1000 ms. By then the pending seek has run in one step of 30000
      // ms and the overlay is hidden.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      assertEquals(start + 30000, player.getContentPosition());
      assertEquals(View.GONE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());
   }

   @Test
   public void aPlayPausePressTogglesOnce() throws Exception {
      SimpleExoPlayer player = startPaused();
      ExternalVideoPlayerActivity activity = (ExternalVideoPlayerActivity) this.started[0].get();
      player.setPlayWhenReady(true);
      ((PlayerView) activity.findViewById(R.id.playerView)).hideController();
      // With the controller hidden, a single press must move playWhenReady from true to false;
      // handling it twice would flip it back.
      TestMedia.press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
      assertFalse(player.getPlayWhenReady());
   }

   @Test
   public void leavingPausesAndARestoredPlayerKeepsItsPlace() throws Exception {
      SimpleExoPlayer player = startPaused();
      player.seekTo(12000);
      player.setPlayWhenReady(true);
      // Pausing the activity must turn playWhenReady off.
      this.started[0].pause();
      assertFalse(player.getPlayWhenReady());
      // The recreated activity has a new player, read again through TestMedia.player, which must
      // still resume near 12000 ms.
      this.started[0].recreate();
      TestMedia.pausedAndReady(this.started[0].get());
      assertEquals(12000, TestMedia.player(this.started[0].get()).getContentPosition(), 50); // within a step of the test's clock
   }

   @Test
   public void aStreamBehindTheLiveWindowIsPreparedAgain() throws Exception {
      String url = TestMedia.url(this.server, "song.wav");
      ExternalVideoPlayerActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
      SimpleExoPlayer failed = TestMedia.player(activity);
      // TestMedia.report delivers the error as the player would. The activity must replace the
      // player with a new instance and prepare the same URL again.
      TestMedia.report(activity, ExoPlaybackException.createForSource(new BehindLiveWindowException()));
      assertNotSame(failed, TestMedia.player(activity));
      assertEquals(url, TestMedia.pausedAndReady(activity));
   }

   @Test
   public void aspectRatioCyclesFromTheStoredIndexAndStoresIt() {
      // Index 3 starts in FILL mode. Each click advances the index by one modulo 5, giving 4, 0
      // and 1 with the labels Zoom, Fit and Fixed width.
      AppPrefs.Settings.INSTANCE.setAspectRatioIndex(3);
      ExternalVideoPlayerActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(this.wav), "audio/*"));
      assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, ((PlayerView) activity.findViewById(R.id.playerView)).getResizeMode());
      String[] labels = {"Zoom", "Fit", "Fixed width"};
      for (int i = 0; i < labels.length; i++) {
         activity.findViewById(R.id.btn_aspect_ratio).performClick();
         assertEquals(labels[i], ((TextView) activity.findViewById(R.id.app_aspect_ratio_text)).getText().toString());
         // (4 + i) % 5 gives 4, 0 and 1 for i = 0, 1 and 2. This shows the index wraps after 4 and
         // is stored on every click.
         assertEquals((4 + i) % 5, AppPrefs.Settings.INSTANCE.getAspectRatioIndex());
      }
   }

   @Test
   public void failingUrlRetriesThenShowsTheStatus() throws Exception {
      // missing.wav is not in the served folder, so every request fails.
      String url = TestMedia.url(this.server, "missing.wav");
      ExternalVideoPlayerActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
      // The first retry toast reads 1/5. The text is compared exactly, including the space before
      // the closing parenthesis.
      assertTrue(waitFor(() -> "Playback error, retrying (1/5 )".equals(ShadowToast.getTextOfLatestToast()), 50, 20000));
      assertTrue(waitFor(() -> activity.findViewById(R.id.app_video_status).getVisibility() == View.VISIBLE, 50, 60000));
      // After the fifth retry the status view appears, and the last toast still reads 5/5.
      assertEquals("Playback error, retrying (5/5 )", ShadowToast.getTextOfLatestToast());
      assertEquals("This stream could not be played", ((TextView) activity.findViewById(R.id.app_video_status_text)).getText().toString());
   }
}
