// Stand-in for the host's publisher of the live updates that mutations cause; it keeps them.
package com.vmware.vise.vim.commons.messaging;

import java.util.ArrayList;
import java.util.List;

public class MutationOperationUpdatePublisher {
   public final List<PartialUpdate<?>> published = new ArrayList<>();

   public void publish(PartialUpdate<?> update) {
      published.add(update);
   }
}
