/*
 * Mutable holder of a category's name, id and type, all Strings. It is Serializable so that it can
 * travel in an Intent extra, and its type serves as the content type for loadStreams.
 */
package com.zenvizo.xtreamproiptv.models;

import java.io.Serializable;

/** A category of streams, handed to StreamWithCatActivity in the extra "model". */
public final class CategoryModel implements Serializable {
   private String name;
   private String categoryId;
   private String type;

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getCategoryId() {
      return this.categoryId;
   }

   public void setCategoryId(String categoryId) {
      this.categoryId = categoryId;
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }
}
