// Stand-in for the server API's ServiceInstance managed object.
package com.vmware.vim.binding.vim;

public interface ServiceInstance {
   ServiceInstanceContent getContent();
}
