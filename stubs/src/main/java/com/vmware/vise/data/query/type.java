// Stand-in for the host's annotation naming the object types a provider serves, comma separated.
package com.vmware.vise.data.query;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface type {
   String value();
}
