// Stand-in for the host's severity of an issue.
package com.vmware.vise.core.model.monitor;

public enum IssueStatus { ERROR, WARNING, INFO }
