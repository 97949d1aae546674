// Stand-in for the host's way of joining nested constraints.
package com.vmware.vise.data.query;

public enum Conjoiner { OR }
