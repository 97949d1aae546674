// Stand-in for the server API's base type of alarm actions.
package com.vmware.vim.binding.vim.alarm;

public abstract class AlarmAction {
}
