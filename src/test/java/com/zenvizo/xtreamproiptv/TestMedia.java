package com.zenvizo.xtreamproiptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.GOLD.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Media the player tests play, and the wait for what the player does on its own threads. */
public final class TestMedia {
   private TestMedia() {
   }

   /** A silent 16-bit PCM mono WAV of the given length at 8 kHz. */
   public static File wav(File file, int seconds) throws IOException {
      int data = seconds * 8000 * 2;
      ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
      b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
              .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
              .put("data".getBytes()).putInt(data);
      Files.write(file.toPath(), b.array());
      return file;
   }

   /** Serves the folder's files over http on 127.0.0.1 (a missing file is a 404). */
   public static HttpServer serve(File folder) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         File file = new File(folder, exchange.getRequestURI().getPath());
         byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
         exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      return server;
   }

   public static String url(HttpServer server, String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
   }

   /**
    * Starts a player activity as the app does, from a saved state whose track parameters turn the
    * audio renderer off: Robolectric's audio track would take a whole file at once, and without it
    * the position follows the test's clock.
    */
   public static <A extends Activity> ActivityController<A> start(Class<A> player, Intent intent) {
      Bundle state = new Bundle();
      state.putParcelable("track_selector_parameters", new DefaultTrackSelector.ParametersBuilder().setRendererDisabled(1, true).build());
      state.putInt("window", C.INDEX_UNSET);
      return Robolectric.buildActivity(player, intent).setup(state);
   }

   public static SimpleExoPlayer player(Activity activity) {
      return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
   }

   /** Pauses the player being built, waits until it is ready, and gives the uri it plays. */
   public static String pausedAndReady(Activity activity) throws InterruptedException {
      SimpleExoPlayer player = player(activity);
      player.setPlayWhenReady(false);
      assertTrue(waitFor(() -> player.getPlaybackState() == Player.STATE_READY, 10, 10000));
      waitFor(() -> false, 10, 50);
      return player.getCurrentMediaItem().playbackProperties.uri.toString();
   }

   /** Hands the player activity an error through its own player listener, as its player reports one. */
   public static void report(Activity activity, ExoPlaybackException error) throws Exception {
      Constructor<?> listener = Class.forName(activity.getClass().getName() + "$PlayerEventListener").getDeclaredConstructor(activity.getClass());
      listener.setAccessible(true);
      ((Player.EventListener) listener.newInstance(activity)).onPlayerError(error);
   }

   /** Presses and releases a key on the activity's window. */
   public static void press(Activity activity, int keyCode) {
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
   }

   /** Moves the fake clock in steps while the player's threads run, until the condition holds. */
   public static boolean waitFor(BooleanSupplier condition, long stepMs, long timeoutMs) throws InterruptedException {
      long start = System.currentTimeMillis();
      while (!condition.getAsBoolean() && System.currentTimeMillis() - start < timeoutMs) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
         Thread.sleep(1);
      }
      return condition.getAsBoolean();
   }
}
