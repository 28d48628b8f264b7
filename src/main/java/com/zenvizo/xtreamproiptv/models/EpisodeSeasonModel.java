/*
 * Holds an episode's id, title, container extension and saved playback position, and can be
 * written to and rebuilt from a Parcel. writeToParcel and the private Parcel constructor handle
 * the four fields in the same order, strings first and the long last. Android uses CREATOR to
 * rebuild the object from a parcel.
 */
package com.zenvizo.xtreamproiptv.models;

import android.os.Parcel;
import android.os.Parcelable;

/** One episode of a series, as the provider lists it. */
public final class EpisodeSeasonModel implements Parcelable {
   private String id;
   private String title;
   private String containerExtension;
   private long lastPosition;

   public EpisodeSeasonModel() {
   }

   /**
    * Reads must follow writeToParcel's order exactly. A new field has to be added at the same
    * place in both.
    */
   private EpisodeSeasonModel(Parcel in) {
      this.id = in.readString();
      this.title = in.readString();
      this.containerExtension = in.readString();
      this.lastPosition = in.readLong();
   }

   public String getId() {
      return this.id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getContainerExtension() {
      return this.containerExtension;
   }

   public void setContainerExtension(String containerExtension) {
      this.containerExtension = containerExtension;
   }

   /** Where playback was left, in milliseconds. */
   public long getLastPosition() {
      return this.lastPosition;
   }

   public void setLastPosition(long lastPosition) {
      this.lastPosition = lastPosition;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.id);
      out.writeString(this.title);
      out.writeString(this.containerExtension);
      out.writeLong(this.lastPosition);
   }

   @Override
   public int describeContents() {
      // 0 means none of the fields is a file descriptor.
      return 0;
   }

   public static final Creator<EpisodeSeasonModel> CREATOR = new Creator<EpisodeSeasonModel>() {
      @Override
      public EpisodeSeasonModel createFromParcel(Parcel in) {
         return new EpisodeSeasonModel(in);
      }

      @Override
      public EpisodeSeasonModel[] newArray(int size) {
         return new EpisodeSeasonModel[size];
      }
   };
}
