/*
 * Carries one stream's ids, title, type, category, container extension, url and saved position as
 * strings between screens, for example in the "model" extra to StreamPlayerActivity. The Parcel
 * constructor reads the eight fields in the order writeToParcel writes them. playlistId has a
 * getter but no setter, so an object built with the public constructor keeps it null, and within
 * this class only a parcel can fill it.
 */
package com.zenvizo.xtreamproiptv.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A provider stream: a movie, a live channel or a catch-up programme. Its url identifies it. */
public final class StreamDataModel implements Parcelable {
   private String streamId;
   private String title;
   /**
    * loadStreams fills this from the stream_type column, not from content_type.
    */
   private String type;
   private String categoryId;
   private String playlistId;
   private String containerExtension;
   private String url;
   /**
    * Kept as a string, so callers parse it before using it as a number. It stays null until set.
    */
   private String lastPosition;

   public StreamDataModel() {
   }

   /**
    * The reads must mirror writeToParcel. All eight fields are strings, so a mismatch would shift
    * values into the wrong fields without any error.
    */
   private StreamDataModel(Parcel in) {
      this.streamId = in.readString();
      this.title = in.readString();
      this.type = in.readString();
      this.categoryId = in.readString();
      this.playlistId = in.readString();
      this.containerExtension = in.readString();
      this.url = in.readString();
      this.lastPosition = in.readString();
   }

   public String getStreamId() {
      return this.streamId;
   }

   public void setStreamId(String streamId) {
      this.streamId = streamId;
   }

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getCategoryId() {
      return this.categoryId;
   }

   public void setCategoryId(String categoryId) {
      this.categoryId = categoryId;
   }

   public String getPlaylistId() {
      return this.playlistId;
   }

   public String getContainerExtension() {
      return this.containerExtension;
   }

   public void setContainerExtension(String containerExtension) {
      this.containerExtension = containerExtension;
   }

   public String getUrl() {
      return this.url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   /** Where playback was left, in milliseconds, as a string. */
   public String getLastPosition() {
      return this.lastPosition;
   }

   public void setLastPosition(String lastPosition) {
      this.lastPosition = lastPosition;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.streamId);
      out.writeString(this.title);
      out.writeString(this.type);
      out.writeString(this.categoryId);
      out.writeString(this.playlistId);
      out.writeString(this.containerExtension);
      out.writeString(this.url);
      out.writeString(this.lastPosition);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public static final Creator<StreamDataModel> CREATOR = new Creator<StreamDataModel>() {
      @Override
      public StreamDataModel createFromParcel(Parcel in) {
         return new StreamDataModel(in);
      }

      @Override
      public StreamDataModel[] newArray(int size) {
         return new StreamDataModel[size];
      }
   };
}
