// Stand-in for the host's one item of a live update: a new value, or a change of a known one.
package com.vmware.vise.vim.commons.messaging;

import java.util.Map;

public class PartialUpdateItem<T> {
   public T data;
   public Object resourceObject;
   public boolean isDelta;
   public Map<String, Object> metadata;

   private PartialUpdateItem(T data, Object resourceObject, boolean isDelta) {
      this.data = data;
      this.resourceObject = resourceObject;
      this.isDelta = isDelta;
   }

   public static <T> PartialUpdateItem<T> of(T data, Object resourceObject) {
      return new PartialUpdateItem<>(data, resourceObject, false);
   }

   public static <T> PartialUpdateItem<T> deltaOf(T data, Object resourceObject) {
      return new PartialUpdateItem<>(data, resourceObject, true);
   }

   public Map<String, Object> getMetadata() {
      return metadata;
   }

   public void setMetadata(Map<String, Object> metadata) {
      this.metadata = metadata;
   }
}
