/*
 * Stores itself in a static field in onCreate, so getApp works without a context. It builds
 * ExoPlayer data source factories whose HTTP requests carry a user agent made from "GOLD". The
 * download tracker is created on the first getDownloadTracker call and reused afterwards.
 */
package com.zenvizo.xtreamproiptv.player;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * The app's Application: the players' data sources and download tracker. The context-free helpers
 * (settings, account, toasts) use the application context it holds.
 */
public class DemoApplication extends Application {
   private static DemoApplication app;
   private DownloadTracker downloadTracker;

   @Override
   public void onCreate() {
      super.onCreate();
      // getApp returns null until this line has run.
      app = this;
   }

   public static DemoApplication getApp() {
      return app;
   }

   public static DemoApplication getInstance(Context context) {
      return (DemoApplication) context.getApplicationContext();
   }

   public DataSource.Factory buildDataSourceFactory() {
      // DefaultDataSourceFactory serves local and file URIs itself and passes http and https ones
      // to the HTTP factory.
      return new DefaultDataSourceFactory(this, this.buildHttpDataSourceFactory());
   }

   public HttpDataSource.Factory buildHttpDataSourceFactory() {
      return new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, "GOLD"));
   }

   public DownloadTracker getDownloadTracker() {
      if (this.downloadTracker == null) {
         this.downloadTracker = new DownloadTracker(new DefaultDownloadIndex(new ExoDatabaseProvider(this)));
      }
      return this.downloadTracker;
   }
}
