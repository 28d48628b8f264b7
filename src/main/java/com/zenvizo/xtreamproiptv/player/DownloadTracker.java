package com.zenvizo.xtreamproiptv.player;

import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.StreamKey;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Answers from ExoPlayer's download index which parts of a stream were downloaded for offline play. */
public final class DownloadTracker {
   private final DownloadIndex downloadIndex;

   DownloadTracker(DownloadIndex downloadIndex) {
      this.downloadIndex = downloadIndex;
   }

   /** The stream keys of the completed download of this uri, or none. */
   public List<StreamKey> getOfflineStreamKeys(Uri uri) {
      try (DownloadCursor cursor = this.downloadIndex.getDownloads(Download.STATE_COMPLETED)) {
         while (cursor.moveToNext()) {
            Download download = cursor.getDownload();
            if (download.request.uri.equals(uri)) {
               return download.request.streamKeys;
            }
         }
      } catch (IOException e) {
         // an unreadable index has no downloads to offer
      }
      return Collections.emptyList();
   }
}
