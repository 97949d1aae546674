// Stand-in for the server API's EventManager managed object.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vim.event.EventDescription.EventArgDesc;

public interface EventManager {
   EventDescription getDescription();

   EventArgDesc[] retrieveArgumentDescription(String eventTypeId);
}
