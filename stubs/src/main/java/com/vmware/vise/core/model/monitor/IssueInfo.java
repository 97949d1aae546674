// Stand-in for the host's description of one issue shown to the user.
package com.vmware.vise.core.model.monitor;

import java.util.Date;

public class IssueInfo {
   public String typeDisplayName;
   public Date timestamp;
   public Object entity;
   public String entityName;
   public String description;
   public IssueStatus status;
   public Object details;
}
