// Stand-in for the server API's stored alarm definition: the spec plus where it is defined.
package com.vmware.vim.binding.vim.alarm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class AlarmInfo extends AlarmSpec {
   public String key;
   public ManagedObjectReference alarm;
   public ManagedObjectReference entity;
}
