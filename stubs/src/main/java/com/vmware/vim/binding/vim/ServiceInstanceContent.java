// Stand-in for the server API's service content: the root folder and the managers of a server.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent {
   public ManagedObjectReference rootFolder;
   public ManagedObjectReference alarmManager;
   public ManagedObjectReference eventManager;
   public ManagedObjectReference perfManager;
   public AboutInfo about;
}
