package com.vmware.opsmgmt.client.alarms;

import com.vmware.vim.binding.vim.ElementDescription;

/**
 * A named collection of the states an alarm can test.
 */
public class ServerCollection {
   public String name;
   public ElementDescription[] states;
}
