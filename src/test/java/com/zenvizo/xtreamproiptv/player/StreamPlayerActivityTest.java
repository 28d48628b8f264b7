/*
 * Robolectric tests of StreamPlayerActivity against a local stub provider. Before each test, three
 * WAV files go into an Action folder and ProviderServer serves them for one account. The account
 * store is pointed at that server and a movie refresh fills the database, after which movies holds
 * the loaded rows. tap, title and urlOf use those rows to open the category list, read the shown
 * title and look up expected URLs. The tests cover movie playback and wrap-around, positions saved
 * in WatchHistoryStore, the end-of-movie dialog, live retries, series episodes keyed by id, single
 * handling of key presses, timeshift recreation and recovery, and shared or timeshift URLs.
 */
package com.zenvizo.xtreamproiptv.player;

import static com.zenvizo.xtreamproiptv.TestMedia.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import app.iptv.core.database.AccountStore;
import app.iptv.core.database.DatabaseHelper;
import app.ui.account.RefreshMovieDataCallback;

import com.GOLD.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenvizo.xtreamproiptv.TestMedia;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.models.EpisodeSeasonModel;
import com.zenvizo.xtreamproiptv.models.StreamDataModel;
import com.zenvizo.xtreamproiptv.utils.UserSession;

import iptv.app.core.data.WatchHistoryStore;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerActivityTest {
   @Rule
   public TemporaryFolder media = new TemporaryFolder();
   /**
    * The Robolectric application, used for prefs, the refresh callback, the database helper and
    * WatchHistoryStore.
    */
   private final Context context = RuntimeEnvironment.getApplication();
   private ProviderServer provider;
   /**
    * Filled after the refresh. Tests treat index 0 as Alpha, 1 as Bravo and 2 as Charlie, matching
    * the titles they assert.
    */
   private List<StreamDataModel> movies;

   @Before
   public void refreshMoviesFromTheProvider() throws Exception {
      File action = this.media.newFolder("Action");
      TestMedia.wav(new File(action, "Alpha.wav"), 40);
      TestMedia.wav(new File(action, "Bravo.wav"), 40);
      // Charlie gets 1 where the others get 40. The ended-movie test relies on Charlie finishing,
      // while Alpha is seeked to 12000 ms.
      TestMedia.wav(new File(action, "Charlie.wav"), 1);
      // url() gives the base address that is stored as the server URL below and prefixed to every
      // expected stream URL.
      this.provider = new ProviderServer(0, this.media.getRoot(), "jane", "secret");
      // Committed before the refresh; the live and m3u cases later switch the login type to xtream
      // code m3u.
      this.context.getSharedPreferences("settings", 0).edit().putString("login_type", "xtream code api").commit();
      AccountStore.INSTANCE.setUsername("jane");
      AccountStore.INSTANCE.setPassword("secret");
      AccountStore.INSTANCE.setServerUrl(this.provider.url());
      // The refresh runs asynchronously, and its callback's toast is the signal that the rows can
      // be read.
      UserSession.refreshMovies(this.context, "all", new RefreshMovieDataCallback(this.context));
      assertTrue(waitFor(() -> "Movie data refreshed".equals(ShadowToast.getTextOfLatestToast()), 10, 10000));
      // The loaded rows supply the category id, titles and URLs that every later check compares
      // against.
      this.movies = new DatabaseHelper(this.context).loadStreams("-1", "movie", "movie");
   }

   @After
   public void stopProvider() {
      this.provider.stop();
   }

   /** The movie category as the home screen opens it; the tapped title's intent for the player. */
   private Intent tap(String title) {
      // Builds the model extra the list activity opens with. Its category id comes from the loaded
      // movies, so the list shows those rows.
      CategoryModel category = new CategoryModel();
      category.setName("Action");
      category.setCategoryId(this.movies.get(0).getCategoryId());
      category.setType("movie");
      StreamWithCatActivity list = Robolectric.buildActivity(StreamWithCatActivity.class,
              new Intent(this.context, StreamWithCatActivity.class).putExtra("model", category)).setup().get();
      ListView view = list.findViewById(R.id.stream_list);
      for (int i = 0; i < view.getAdapter().getCount(); i++) {
         // Items are compared to the title. If nothing matches, no click happens and the returned
         // intent is null.
         if (view.getAdapter().getItem(i).equals(title)) {
            shadowOf(view).performItemClick(i);
         }
      }
      return shadowOf(list).getNextStartedActivity();
   }

   private static String title(StreamPlayerActivity activity) {
      return ((TextView) activity.findViewById(R.id.exo_title)).getText().toString();
   }

   /**
    * Throws AssertionError naming the title when no loaded movie has it, so a missing row fails at
    * the lookup.
    */
   private String urlOf(String title) {
      for (StreamDataModel movie : this.movies) {
         if (movie.getTitle().equals(title)) {
            return movie.getUrl();
         }
      }
      throw new AssertionError(title);
   }

   @Test
   public void aTappedMovieOfTheCategoryPlaysFromTheProvider() throws Exception {
      Intent intent = tap("Bravo");
      // The list puts the type and the category id into the player intent.
      assertEquals("movie", intent.getStringExtra("type"));
      assertEquals(this.movies.get(0).getCategoryId(), intent.getStringExtra("category_id"));
      StreamPlayerActivity activity = TestMedia.start(StreamPlayerActivity.class, intent).get();
      assertEquals("Bravo", title(activity));
      // Movie URLs take the form base/movie/<user>/<password>/..., so playback comes from the stub
      // provider over HTTP.
      assertTrue(urlOf("Bravo").startsWith(this.provider.url() + "/movie/jane/secret/"));
      assertEquals(urlOf("Bravo"), TestMedia.pausedAndReady(activity));
   }

   @Test
   public void nextAndPreviousWrapThroughTheList() throws Exception {
      StreamPlayerActivity activity = TestMedia.start(StreamPlayerActivity.class, tap("Alpha")).get();
      TestMedia.pausedAndReady(activity);
      // Previous from the first title wraps to Charlie, and next from Charlie wraps back to Alpha,
      // which plays without any prompt.
      activity.findViewById(R.id.exo_prevv).performClick();
      assertEquals("Charlie", title(activity));
      assertEquals(urlOf("Charlie"), TestMedia.pausedAndReady(activity));
      activity.findViewById(R.id.exo_nextt).performClick();
      assertEquals("Alpha", title(activity));
      assertEquals(urlOf("Alpha"), TestMedia.pausedAndReady(activity));
   }

   @Test
   public void aMovieLeftPartWayResumesWhereItWasLeft() throws Exception {
      ActivityController<StreamPlayerActivity> first = TestMedia.start(StreamPlayerActivity.class, tap("Alpha"));
      TestMedia.pausedAndReady(first.get());
      TestMedia.player(first.get()).seekTo(12000);
      // Leaving the activity stores the last position, keyed by the stream URL.
      first.pause().stop().destroy();
      WatchHistoryStore history = new WatchHistoryStore(this.context);
      assertEquals(12000, history.getSavedPosition(urlOf("Alpha")));

      // A second tap resumes at once, with no dialog to answer.
      StreamPlayerActivity again = TestMedia.start(StreamPlayerActivity.class, tap("Alpha")).get();
      TestMedia.pausedAndReady(again);
      assertEquals(12000, TestMedia.player(again).getContentPosition(), 50); // within a step of the test's clock
   }

   @Test
   public void anEndedMovieLeavesTheRecentsAndOffersTheNextTitle() throws Exception {
      StreamDataModel charlie = this.movies.get(2);
      // The position is set as the string "500" and saved as a recent movie, so the player starts
      // with history for Charlie.
      charlie.setLastPosition("500");
      WatchHistoryStore history = new WatchHistoryStore(this.context);
      history.saveRecent(charlie, "movie");

      StreamPlayerActivity activity = TestMedia.start(StreamPlayerActivity.class, tap("Charlie")).get();
      // Charlie is short, so playback ends and a dialog offering the next title appears. By then
      // its saved position must be gone.
      assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 10, 10000));
      assertFalse(history.hasSavedPosition(charlie.getUrl()));
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      // The dialog's message is the next title, Alpha after wrapping from the last entry.
      assertEquals("Alpha", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Idling the main looper lets the work posted by the positive button load the next title.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("Alpha", title(activity));
      assertEquals(urlOf("Alpha"), TestMedia.pausedAndReady(activity));

      StreamPlayerActivity cancelled = TestMedia.start(StreamPlayerActivity.class, tap("Charlie")).get();
      // Waits for a dialog other than the previous one, so the negative button is pressed on the
      // new activity's prompt.
      assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != dialog, 10, 10000));
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      // Cancelling finishes the player instead of moving on.
      assertTrue(cancelled.isFinishing());
   }

   @Test
   public void aLiveStreamRetriesItsEndAndItsErrorsThenShowsTheStatus() throws Exception {
      // Both live cases run under the m3u login type, with the model carrying its full URL.
      this.context.getSharedPreferences("settings", 0).edit().putString("login_type", "xtream code m3u").commit();
      StreamDataModel ending = new StreamDataModel();
      ending.setType("live");
      ending.setTitle("News");
      ending.setCategoryId("7");
      // Reuses Charlie's short file as a live source. Reaching its end must bring the first retry
      // toast, just as an error would.
      ending.setUrl(urlOf("Charlie"));
      ActivityController<StreamPlayerActivity> ended = TestMedia.start(StreamPlayerActivity.class, new Intent().putExtra("model", ending).putExtra("type", "live"));
      assertTrue(waitFor(() -> "Playback error, retrying (1/5 )".equals(ShadowToast.getTextOfLatestToast()), 50, 20000));
      // Torn down before the second case so that its retries don't overwrite the toasts checked
      // below.
      ended.pause().stop().destroy();

      StreamDataModel failing = new StreamDataModel();
      failing.setType("live");
      failing.setCategoryId("7");
      // 404.ts is not served, so every attempt fails until all five retries are used.
      failing.setUrl(this.provider.url() + "/live/jane/secret/404.ts");
      StreamPlayerActivity activity = TestMedia.start(StreamPlayerActivity.class, new Intent().putExtra("model", failing).putExtra("type", "live")).get();
      assertTrue(waitFor(() -> activity.findViewById(R.id.app_video_status).getVisibility() == View.VISIBLE, 50, 60000));
      assertEquals("Playback error, retrying (5/5 )", ShadowToast.getTextOfLatestToast());
      assertEquals("This stream could not be played", ((TextView) activity.findViewById(R.id.app_video_status_text)).getText().toString());
   }

   @Test
   public void seriesEpisodesPlayFromTheListAndKeepTheirPlaceById() throws Exception {
      // Episodes reuse Alpha's and Bravo's stream ids with a wav extension, so their URLs point at
      // files the provider serves.
      ArrayList<EpisodeSeasonModel> list = new ArrayList<>();
      for (StreamDataModel movie : this.movies.subList(0, 2)) {
         EpisodeSeasonModel episode = new EpisodeSeasonModel();
         episode.setId(movie.getStreamId());
         episode.setTitle("Episode " + movie.getTitle());
         episode.setContainerExtension("wav");
         list.add(episode);
      }
      // Starts on the second episode and passes the whole list, which gives the player neighbours
      // for next and previous.
      StreamPlayerActivity activity = TestMedia.start(StreamPlayerActivity.class, new Intent().putExtra("type", "series").putExtra("model", list.get(1))
              .putParcelableArrayListExtra("episode_list", list)).get();
      assertEquals("Episode Bravo", title(activity));
      // Series URLs take the form base/series/<user>/<password>/<id>.<extension>.
      assertEquals(this.provider.url() + "/series/jane/secret/" + list.get(1).getId() + ".wav", TestMedia.pausedAndReady(activity));
      TestMedia.player(activity).seekTo(7000);
      // A short pause whose condition is never true, giving playback time to settle at 7000 ms
      // before leaving the episode.
      waitFor(() -> false, 10, 50);
      // Next from the last episode wraps to the first and saves the left episode's position by its
      // id, not by URL.
      activity.findViewById(R.id.exo_nextt).performClick();
      assertEquals("Episode Alpha", title(activity));
      assertEquals(7000, new WatchHistoryStore(this.context).getEpisodeSavedPosition(list.get(1).getId()));
      TestMedia.pausedAndReady(activity);
      ((PlayerView) activity.findViewById(R.id.playerView)).showController();
      // Previous returns to Episode Bravo, which must resume at its saved 7000 ms without a
      // prompt.
      activity.findViewById(R.id.exo_prevv).performClick();
      TestMedia.pausedAndReady(activity);
      assertEquals(7000, TestMedia.player(activity).getContentPosition());

      this.context.getSharedPreferences("settings", 0).edit().putString("login_type", "xtream code m3u").commit();
      StreamDataModel m3uEpisode = new StreamDataModel();
      m3uEpisode.setType("series");
      m3uEpisode.setTitle("Pilot");
      m3uEpisode.setCategoryId("9");
      m3uEpisode.setUrl(urlOf("Bravo"));
      // Under m3u, a series model with no episode list or id plays its own URL and shows its own
      // title.
      StreamPlayerActivity m3u = TestMedia.start(StreamPlayerActivity.class, new Intent().putExtra("type", "series").putExtra("model", m3uEpisode)).get();
      assertEquals("Pilot", title(m3u));
      assertEquals(urlOf("Bravo"), TestMedia.pausedAndReady(m3u));
   }

   @Test
   public void aKeyPressActsOnce() throws Exception {
      InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as on a phone: no control holds the focus
      StreamPlayerActivity activity = TestMedia.start(StreamPlayerActivity.class, tap("Alpha")).get();
      TestMedia.pausedAndReady(activity);
      SimpleExoPlayer player = TestMedia.player(activity);
      player.setPlayWhenReady(true);
      ((PlayerView) activity.findViewById(R.id.playerView)).showController();
      // With the controller shown, one press must leave playWhenReady false; handling it twice
      // would flip it back to true.
      TestMedia.press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
      assertFalse(player.getPlayWhenReady());

      long start = player.getContentPosition();
      // Fast forward here moves by 10000 ms, and the move is applied once the looper advances 1000
      // ms.
      TestMedia.press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      assertEquals(start + 10000, player.getContentPosition());
   }

   @Test
   public void leavingPausesAndARestoredTimeshiftKeepsItsPlace() throws Exception {
      // A timeshift intent carries only a url extra, with no model or list.
      ActivityController<StreamPlayerActivity> controller = TestMedia.start(StreamPlayerActivity.class, new Intent().putExtra("type", "timeshift").putExtra("url", urlOf("Alpha")));
      TestMedia.pausedAndReady(controller.get());
      SimpleExoPlayer player = TestMedia.player(controller.get());
      player.seekTo(12000);
      player.setPlayWhenReady(true);
      // Pausing must turn playWhenReady off, and recreate must then bring the new player back near
      // 12000 ms.
      controller.pause();
      assertFalse(player.getPlayWhenReady());
      controller.recreate();
      TestMedia.pausedAndReady(controller.get());
      assertEquals(12000, TestMedia.player(controller.get()).getContentPosition(), 50); // within a step of the test's clock
   }

   @Test
   public void aStreamBehindTheLiveWindowIsPreparedAgain() throws Exception {
      StreamPlayerActivity activity = TestMedia.start(StreamPlayerActivity.class, new Intent().putExtra("type", "timeshift").putExtra("url", urlOf("Alpha"))).get();
      SimpleExoPlayer failed = TestMedia.player(activity);
      // The error must bring a fresh player instance that prepares the same URL again.
      TestMedia.report(activity, ExoPlaybackException.createForSource(new BehindLiveWindowException()));
      assertNotSame(failed, TestMedia.player(activity));
      assertEquals(urlOf("Alpha"), TestMedia.pausedAndReady(activity));
   }

   @Test
   public void timeshiftAndSharedItemsPlayTheirUrl() throws Exception {
      StreamPlayerActivity activity = TestMedia.start(StreamPlayerActivity.class, new Intent().putExtra("type", "timeshift")
              .putExtra("url", urlOf("Alpha")).putExtra("title", "Yesterday 20:00")).get();
      // The title extra is shown as given.
      assertEquals("Yesterday 20:00", title(activity));
      // Next is hidden for timeshift, which has no list to move through.
      assertEquals(View.GONE, activity.findViewById(R.id.exo_nextt).getVisibility());
      assertEquals(urlOf("Alpha"), TestMedia.pausedAndReady(activity));

      // A SEND intent plays its EXTRA_STREAM URI even without type or model extras.
      StreamPlayerActivity shared = TestMedia.start(StreamPlayerActivity.class, new Intent(Intent.ACTION_SEND).setType("video/mp4")
              .putExtra(Intent.EXTRA_STREAM, Uri.parse(urlOf("Bravo")))).get();
      assertEquals(urlOf("Bravo"), TestMedia.pausedAndReady(shared));
   }
}
