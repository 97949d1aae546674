// Stand-in for the host's live update sent to a topic: changed items, deleted objects, metadata.
package com.vmware.vise.vim.commons.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartialUpdate<T> {
   public List<PartialUpdateItem<T>> updates = new ArrayList<>();
   public List<Object> deleted = new ArrayList<>();
   public Map<String, Object> metadata = new HashMap<>();
   /** False when the update replaces all earlier values. */
   public boolean isDelta = true;
   private String _destination;

   public static <T> PartialUpdate<T> empty() {
      return new PartialUpdate<>();
   }

   public List<PartialUpdateItem<T>> getUpdates() {
      return updates;
   }

   public String getDestination() {
      return _destination;
   }

   public void setDestination(String destination) {
      _destination = destination;
   }
}
