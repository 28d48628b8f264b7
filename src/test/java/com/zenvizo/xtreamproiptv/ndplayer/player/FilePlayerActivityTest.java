/*
 * Robolectric tests of the local-file player, driven the same way a user reaches it: each test
 * opens the file list activity, taps an entry and starts FilePlayerActivity with the intent that
 * tap produced. deviceFiles runs before every test. It writes the media files under external
 * storage, records each one in files by bare name and registers a ShadowMediaPlayer entry for each
 * path. The helpers tap, uri, title and choose then drive the list, build the expected URI, read
 * the shown title and answer the resume dialog. ShadowArtRetriever stands in for
 * MediaMetadataRetriever across the whole class, and PlaybackDatabase is read back wherever a test
 * leaves a position behind.
 */
package com.zenvizo.xtreamproiptv.ndplayer.player;

import static com.zenvizo.xtreamproiptv.TestMedia.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.iptv.core.database.AppPrefs;
import app.media.core.helpers.database.PlaybackDatabase;

import com.GOLD.R;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenvizo.xtreamproiptv.TestMedia;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilePlayerActivityTest.ShadowArtRetriever.class)
public class FilePlayerActivityTest {
   /**
    * Keyed by bare file name. A later put with the same name in another folder would replace the
    * earlier one, so the names must stay distinct across folders.
    */
   private final Map<String, File> files = new HashMap<>();

   /** MediaMetadataRetriever with embedded pictures, which Robolectric's own never has. */
   @Implements(MediaMetadataRetriever.class)
   public static class ShadowArtRetriever extends ShadowMediaMetadataRetriever {
      /**
       * Maps a path, exactly as given to setDataSource, to the picture bytes returned for it. The
       * artwork test fills it before the player starts.
       */
      static final Map<String, byte[]> ART = new HashMap<>();
      /**
       * Remembered from the last setDataSource call so that getEmbeddedPicture looks up bytes for
       * that same path.
       */
      private String path;

      @Implementation
      @Override
      protected void setDataSource(String path) {
         this.path = path;
      }

      /**
       * A null result from the map stands for a file without embedded art.
       */
      @Implementation
      protected byte[] getEmbeddedPicture() {
         return ART.get(this.path);
      }
   }

   @Before
   public void deviceFiles() throws Exception {
      // Granted before any activity is built, since every test lists or plays files from external
      // storage.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
      File storage = Environment.getExternalStorageDirectory();
      new File(storage, "Movies").mkdirs();
      new File(storage, "Music").mkdirs();
      // .hidden holds a file that the listing test expects to be left out: five files are written
      // but only four entries are asserted.
      new File(storage, ".hidden").mkdirs();
      // Each pair is a path under external storage and a number passed to TestMedia.wav. c_short
      // gets 1 and is expected to reach its end in the ended-video test, while a_clip gets 40 and
      // is seeked to 12000 ms elsewhere.
      String[][] media = {{"Movies/a_clip.mp4", "40"}, {"Movies/b_clip.mkv", "40"}, {"Movies/c_short.mp4", "1"},
              {"Music/song.wav", "2"}, {".hidden/secret.mp4", "1"}};
      for (String[] m : media) {
         // Every file, whatever its extension, is written by TestMedia.wav.
         File file = TestMedia.wav(new File(storage, m[0]), Integer.parseInt(m[1]));
         this.files.put(file.getName(), file);
         // Gives ShadowMediaPlayer a MediaInfo with duration 1000 and preparation delay 0, keyed
         // by the file's path.
         ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
      }
   }

   /** Local media as the menu opens it: the tapped file's intent for the player. */
   private static Intent tap(String name) {
      // A fresh list activity is built per call, so its listing reflects the files on disk at that
      // moment.
      MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
      ListView view = list.findViewById(R.id.file_list);
      ListAdapter adapter = view.getAdapter();
      for (int i = 0; i < adapter.getCount(); i++) {
         // Items are compared to the bare file name. If nothing matches, no click happens and
         // getNextStartedActivity returns null.
         if (adapter.getItem(i).equals(name)) {
            shadowOf(view).performItemClick(i);
         }
      }
      // The intent MainActivity started on the click. It is not delivered here; callers hand it to
      // TestMedia.start.
      return shadowOf(list).getNextStartedActivity();
   }

   private String uri(String name) {
      // A file URI string built from the stored File, which is the form pausedAndReady is compared
      // against.
      return Uri.fromFile(this.files.get(name)).toString();
   }

   private static String title(FilePlayerActivity activity) {
      return ((TextView) activity.findViewById(R.id.exo_title)).getText().toString();
   }

   /**
    * choice is 1-based: 1 is Start over, 2 is Resume and 3 is Back, matching the adapter order
    * asserted first. The click passes choice - 1 as both position and id.
    */
   private static void choose(int choice) {
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ListView choices = dialog.getListView();
      assertEquals("Start over", choices.getAdapter().getItem(0));
      assertEquals("Resume", choices.getAdapter().getItem(1));
      assertEquals("Back", choices.getAdapter().getItem(2));
      choices.performItemClick(null, choice - 1, choice - 1);
   }

   @Test
   public void localMediaListsTheDeviceFilesAndPlaysTheTappedOne() throws Exception {
      MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
      ListAdapter adapter = ((ListView) list.findViewById(R.id.file_list)).getAdapter();
      // Four entries, not five: the .hidden file is missing, while the Movies and Music files
      // share one list in the asserted order.
      assertEquals(4, adapter.getCount());
      assertArrayEquals(new Object[]{"a_clip.mp4", "b_clip.mkv", "c_short.mp4", "song.wav"},
              new Object[]{adapter.getItem(0), adapter.getItem(1), adapter.getItem(2), adapter.getItem(3)});

      FilePlayerActivity player = TestMedia.start(FilePlayerActivity.class, tap("b_clip.mkv")).get();
      // pausedAndReady returns the URI the player loaded, compared here as a string with the file
      // URI.
      assertEquals(uri("b_clip.mkv"), TestMedia.pausedAndReady(player));
      assertEquals("b_clip.mkv", title(player));
   }

   @Test
   public void nextAndPreviousWrapAroundThePlaylist() throws Exception {
      FilePlayerActivity activity = TestMedia.start(FilePlayerActivity.class, tap("a_clip.mp4")).get();
      TestMedia.pausedAndReady(activity);
      // Previous from the first entry wraps to c_short.mp4, and next from there wraps back to
      // a_clip.mp4. So song.wav, though listed, is not in this playlist.
      activity.findViewById(R.id.exo_prevv).performClick();
      assertEquals("c_short.mp4", title(activity));
      assertEquals(uri("c_short.mp4"), TestMedia.pausedAndReady(activity));
      activity.findViewById(R.id.exo_nextt).performClick();
      assertEquals("a_clip.mp4", title(activity)); // left part-way before: it asks first
      // Answers the resume prompt with Start over before waiting for the player to become ready.
      choose(1);
      assertEquals(uri("a_clip.mp4"), TestMedia.pausedAndReady(activity));
   }

   @Test
   public void aVideoLeftPartWayAsksToResume() throws Exception {
      Intent intent = tap("a_clip.mp4");
      ActivityController<FilePlayerActivity> first = TestMedia.start(FilePlayerActivity.class, intent);
      TestMedia.pausedAndReady(first.get());
      // 12000 ms is the position expected back from PlaybackDatabase below.
      TestMedia.player(first.get()).seekTo(12000);
      TestMedia.player(first.get()).setPlayWhenReady(true);
      // Pausing the activity must drop playWhenReady. Stop and destroy then leave the saved
      // position in the database.
      first.pause();
      assertFalse(TestMedia.player(first.get()).getPlayWhenReady());
      first.stop().destroy();
      PlaybackDatabase db = new PlaybackDatabase(RuntimeEnvironment.getApplication());
      // The position is looked up by absolute file path, not by URI.
      assertEquals(12000, db.getPosition(this.files.get("a_clip.mp4").getPath()));

      // Indexed by choice - 1: Start over must land at 0 and Resume at the stored 12000.
      long[] expected = {0, 12000};
      for (int choice = 1; choice <= 2; choice++) {
         // Each pass starts a fresh activity from the same intent and answers the latest dialog.
         FilePlayerActivity again = TestMedia.start(FilePlayerActivity.class, intent).get();
         choose(choice);
         TestMedia.pausedAndReady(again);
         assertEquals(expected[choice - 1], TestMedia.player(again).getContentPosition());
      }

      FilePlayerActivity back = TestMedia.start(FilePlayerActivity.class, intent).get();
      // Back finishes the player without playing anything.
      choose(3);
      assertTrue(back.isFinishing());
   }

   @Test
   public void anEndedVideoKeepsNoEntryAndTheNextOnePlays() throws Exception {
      String shortPath = this.files.get("c_short.mp4").getPath();
      PlaybackDatabase db = new PlaybackDatabase(RuntimeEnvironment.getApplication());
      // Inserts a row directly with position 500 so that the player prompts for c_short. Both id
      // and path are the absolute path.
      db.getWritableDatabase().execSQL("INSERT INTO files (id, name, path, position) VALUES (?, 'c_short.mp4', ?, 500)",
              new Object[]{shortPath, shortPath});
      FilePlayerActivity activity = TestMedia.start(FilePlayerActivity.class, tap("c_short.mp4")).get();
      // After Start over, the short file plays to its end and the player moves on to a_clip.mp4,
      // the next entry after wrapping.
      choose(1);
      assertTrue(waitFor(() -> title(activity).equals("a_clip.mp4"), 10, 10000));
      // Reaching the end removes the file's row instead of storing a final position.
      assertFalse(db.hasFile(shortPath));

      FilePlayerActivity again = TestMedia.start(FilePlayerActivity.class, tap("c_short.mp4")).get(); // no entry now
      // No choose call here: the player must go on to a_clip.mp4 without any answer.
      assertTrue(waitFor(() -> title(again).equals("a_clip.mp4"), 10, 10000));
      assertFalse(db.hasFile(shortPath));
   }

   @Test
   public void aRecreatedPlayerKeepsItsPlaceAndTheStoredAspectRatio() throws Exception {
      // Index 3 must map to RESIZE_MODE_FILL, as the next assertion checks.
      AppPrefs.Settings.INSTANCE.setAspectRatioIndex(3);
      ActivityController<FilePlayerActivity> controller = TestMedia.start(FilePlayerActivity.class, tap("song.wav"));
      assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, ((PlayerView) controller.get().findViewById(R.id.playerView)).getResizeMode());
      TestMedia.pausedAndReady(controller.get());
      TestMedia.player(controller.get()).seekTo(1500);
      // recreate destroys the activity and creates a new one from saved state, so the position
      // must survive that round trip.
      controller.recreate();
      TestMedia.pausedAndReady(controller.get());
      assertEquals(1500, TestMedia.player(controller.get()).getContentPosition(), 50); // within a step of the test's clock
   }

   @Test
   public void anAudioFilesEmbeddedPictureIsTheBackdrop() throws Exception {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // A 4×4 PNG made at run time, so the bytes form a real image that can be decoded.
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
      // Keyed by the absolute path, the same form the shadow receives in setDataSource.
      ShadowArtRetriever.ART.put(this.files.get("song.wav").getPath(), png.toByteArray());

      FilePlayerActivity activity = TestMedia.start(FilePlayerActivity.class, tap("song.wav")).get();
      // For an audio file with a picture, the backdrop container must be visible and iv_backdrop
      // must hold a bitmap.
      assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_backdrop).getVisibility());
      assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_backdrop)).getDrawable()).getBitmap());
      assertEquals(uri("song.wav"), TestMedia.pausedAndReady(activity));
   }
}
