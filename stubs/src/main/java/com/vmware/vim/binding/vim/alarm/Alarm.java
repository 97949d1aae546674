// Stand-in for the server API's Alarm managed object.
package com.vmware.vim.binding.vim.alarm;

public interface Alarm {
   void reconfigure(AlarmSpec spec) throws Exception;

   void remove() throws Exception;
}
