// Stand-in for the host's registry of linked server groups; it serves as its own utilities.
package com.vmware.vise.vim.commons.extensions;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

public class LinkedVcGroupRegistry {
   private final LinkedVcGroup[] _startupGroups;

   public LinkedVcGroupRegistry(LinkedVcGroup... startupGroups) {
      _startupGroups = startupGroups;
   }

   public LinkedVcGroupRegistry getUtils() {
      return this;
   }

   public LinkedVcGroup[] getStartupLinkedVcGroups() {
      return _startupGroups;
   }
}
