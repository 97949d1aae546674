// Stand-in for the host's marker of a bean whose apply/add/remove methods change server objects.
package com.vmware.vise.data.mutation;

public interface MutationProvider {
}
