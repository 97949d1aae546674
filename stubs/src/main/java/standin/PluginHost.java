// Stand-in for the host program that loads the plug-in: it registers the server stand-ins as the
// startup linked group, makes the host's services, loads the plug-in's bundle context with them as
// parent beans, registers each issue adapter with the DataService under every type of its @type,
// and serves requests in one HTTP session.
package standin;

import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.messaging.MutationOperationUpdatePublisher;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;

import java.util.Properties;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpSession;

public class PluginHost implements AutoCloseable {
   public static final String PLUGIN_CONTEXT = "META-INF/spring/bundle-context.xml";

   public final Properties settings;
   public final HostDataService dataService = new HostDataService();
   public final MutationOperationUpdatePublisher publisher = new MutationOperationUpdatePublisher();
   private final ClassPathXmlApplicationContext _plugin;

   public PluginHost(Properties settings, VcService... servers) {
      this.settings = settings;
      VimSessionUtil.setLinkedVcGroupRegistry(new LinkedVcGroupRegistry(new LinkedVcGroup(servers)));
      // Every request runs in this one mock session, whereas the vSphere Client keeps a separate
      // HTTP session for each signed-in user.
      SessionUtil.setHttpSession(new MockHttpSession());

      GenericApplicationContext host = new GenericApplicationContext();
      ConfigurableListableBeanFactory services = host.getBeanFactory();
      services.registerSingleton("dataService", dataService);
      services.registerSingleton("querySpecBuilder", new QuerySpecBuilder());
      services.registerSingleton("queryExecutor", new QueryExecutor(dataService));
      services.registerSingleton("configurationService", new ConfigurationService(settings));
      services.registerSingleton("mutationOperationUpdatePublisher", publisher);
      host.refresh();

      _plugin = new ClassPathXmlApplicationContext(new String[] {PLUGIN_CONTEXT}, host);
      for (IssueAdapterBase adapter : _plugin.getBeansOfType(IssueAdapterBase.class).values()) {
         for (String typeName : adapter.getClass().getAnnotation(type.class).value().split(",")) {
            dataService.registerAdapter(typeName.trim(), adapter);
         }
      }
   }

   public <T> T getBean(Class<T> beanType) {
      return _plugin.getBean(beanType);
   }

   @Override
   public void close() {
      _plugin.close();
   }
}
