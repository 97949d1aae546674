// Stand-in for the server API's base type of alarm actions.
package com.vmware.vim.binding.vim.action;

public abstract class Action {
}
