// Stand-in for the host's comparison of a property constraint.
package com.vmware.vise.data.query;

public enum Comparator { EQUALS }
