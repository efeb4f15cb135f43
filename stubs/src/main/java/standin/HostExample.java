package standin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The client host's part, as one short example: loads an inventory into the stand-in server,
 * starts the plug-in from its bean definitions and answers one property query as the host's data
 * service would, printing the result as JSON. Not part of the plug-in.
 *
 * Usage: {@code <inventory file> <Type:value> <property> [<parameter as JSON>]}
 */
public final class HostExample {

   private HostExample() {
   }

   public static void main(String[] args) throws Exception {
      if (args.length < 3) {
         System.err.println("Usage: <inventory file> <Type:value> <property> [<parameter as JSON>]");
         System.exit(2);
      }
      StandInServer server = StandInServer.load(Paths.get(args[0]));
      try (GenericApplicationContext context = startPlugin(server)) {
         Object result = queryProperty(context, server.ref(args[1]), args[2],
               args.length > 3 ? args[3] : null);
         System.out.println(StandInServer.JSON.writerWithDefaultPrettyPrinter()
               .writeValueAsString(result));
      }
   }

   /**
    * Opens the host's session with the server, hands the host's services to a context and
    * starts the plug-in's bean definitions in it.
    */
   public static GenericApplicationContext startPlugin(StandInServer server) {
      VimSessionUtil.register(server.getServerGuid(), server);
      LocalizationUtil.setMessageSource(server::localize);
      GenericApplicationContext context = new GenericApplicationContext();
      ConfigurableListableBeanFactory beans = context.getBeanFactory();
      beans.registerSingleton("queryServiceFactory", new StandInQueryService(server));
      beans.registerSingleton("queryBindingServiceFactory", new StandInQueryBindingService(server));
      beans.registerSingleton("configurationService", server);
      List<String> resourceChildren = List.of("ResourcePool", "VirtualApp", "VirtualMachine");
      beans.registerSingleton("topHostsByCluster",
            new StandInTopNService(server, List.of("HostSystem"), "cluster"));
      beans.registerSingleton("topRpsByCluster",
            new StandInTopNService(server, resourceChildren, "parent"));
      beans.registerSingleton("topRpsByRp", new StandInTopNService(server, resourceChildren, "parent"));
      beans.registerSingleton("topRpsByVApp",
            new StandInTopNService(server, resourceChildren, "parent"));
      beans.registerSingleton("topVmsByHost",
            new StandInTopNService(server, List.of("VirtualMachine"), "host"));
      beans.registerSingleton("topDatastoresByDatacenter",
            new StandInTopNService(server, List.of("Datastore"), "dc"));
      beans.registerSingleton("topDatastoresByPod",
            new StandInTopNService(server, List.of("Datastore"), "parentStoragePod"));
      new XmlBeanDefinitionReader(context).loadBeanDefinitions(
            "classpath:META-INF/spring/bundle-context.xml");
      context.refresh();
      return context;
   }

   /**
    * Calls get&lt;Property&gt;(reference[, parameter]) on the property provider whose method's
    * {@code @type} lists the object's type.
    *
    * @throws IllegalArgumentException when no provider serves the property for that type
    */
   public static Object queryProperty(ApplicationContext context, ManagedObjectReference ref,
         String property, String parameterJson) throws Exception {
      String methodName = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
      for (PropertyProviderBean provider : context.getBeansOfType(PropertyProviderBean.class)
            .values()) {
         for (Method method : provider.getClass().getMethods()) {
            type types = method.getAnnotation(type.class);
            if (types == null || !method.getName().equals(methodName)) {
               continue;
            }
            if (!Arrays.asList(types.value().split(",")).contains(ref.getType())) {
               throw new IllegalArgumentException(property + " is not served for " + ref.getType());
            }
            Object[] arguments = method.getParameterCount() == 1 ? new Object[] { ref }
                  : new Object[] { ref, StandInServer.JSON.readValue(parameterJson,
                        method.getParameterTypes()[1]) };
            try {
               return method.invoke(provider, arguments);
            } catch (InvocationTargetException e) {
               throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
         }
      }
      throw new IllegalArgumentException("No property provider serves " + property);
   }
}
