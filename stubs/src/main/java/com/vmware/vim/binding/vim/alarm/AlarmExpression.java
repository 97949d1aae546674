// Stand-in for the server API's base type of alarm expressions.
package com.vmware.vim.binding.vim.alarm;

public abstract class AlarmExpression {
}
