package com.zenvizo.xtreamproiptv.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A provider stream: a movie, a live channel or a catch-up programme. */
public final class StreamDataModel implements Parcelable {
   private String type;

   public StreamDataModel() {
   }

   private StreamDataModel(Parcel in) {
      this.type = in.readString();
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.type);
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
