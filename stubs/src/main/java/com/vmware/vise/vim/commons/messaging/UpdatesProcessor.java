// Stand-in for the host's interface of a processor of property-collector updates.
package com.vmware.vise.vim.commons.messaging;

import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vise.vim.commons.vcservice.VcService;

public interface UpdatesProcessor<T> {
   PartialUpdate<T> process(String destination, FilterUpdate filterUpdate);

   FilterSpec createFilterSpec(String destination, VcService vc);
}
