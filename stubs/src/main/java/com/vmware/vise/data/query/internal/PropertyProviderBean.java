// Stand-in for the host's marker of a bean that provides properties of objects.
package com.vmware.vise.data.query.internal;

public interface PropertyProviderBean {
}
