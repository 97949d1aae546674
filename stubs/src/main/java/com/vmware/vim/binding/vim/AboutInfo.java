// Stand-in for the server API's description of a server: its version and operating system.
package com.vmware.vim.binding.vim;

public class AboutInfo {
   public String version;
   public String osType;
}
