package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.Relationship;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Stand-in for the server's query binding service: fills a {@code @QueryBinding} model from the
 * inventory file, @Property paths from the object, @Relationship chains followed for
 * {@code @NestedQueryBinding} fields, provider set to the reference. Not part of the plug-in.
 */
public class StandInQueryBindingService implements QueryBindingServiceFactory, QueryBindingService {

   private final StandInServer _server;

   public StandInQueryBindingService(StandInServer server) {
      _server = server;
   }

   @Override
   public QueryBindingService getQueryBindingService() {
      return this;
   }

   @Override
   public <T> Prepared<T> prepare(Class<T> modelType) {
      return new Prepared<T>() {
         @Override
         public Prepared<T> opId(String opId) {
            return this;
         }

         @Override
         public T fetch(Object key) {
            return bind(modelType, (ManagedObjectReference) key);
         }
      };
   }

   /**
    * @return the model filled for the object, or null when the inventory has no such object
    */
   private <T> T bind(Class<T> modelType, ManagedObjectReference ref) {
      Inventory.ObjectEntry entry = _server.find(ref);
      if (entry == null) {
         return null;
      }
      try {
         T model = modelType.getDeclaredConstructor().newInstance();
         for (Field field : modelType.getFields()) {
            Property property = field.getAnnotation(Property.class);
            Relationship relationship = field.getAnnotation(Relationship.class);
            if (property != null) {
               String[] steps = property.value().split("/");
               JsonNode node = entry.properties;
               for (int i = 1; i < steps.length && node != null; i++) {
                  node = node.get(steps[i]);
               }
               if (node != null) {
                  field.set(model, StandInServer.JSON.convertValue(node,
                        StandInServer.JSON.constructType(field.getGenericType())));
               }
            } else if (relationship != null && field.isAnnotationPresent(NestedQueryBinding.class)) {
               ManagedObjectReference target = ref;
               for (String step : relationship.value()) {
                  Inventory.ObjectEntry source = target == null ? null : _server.find(target);
                  Object related = source == null ? null
                        : _server.value(source, step.substring(step.indexOf('/') + 1));
                  target = related instanceof List ? (ManagedObjectReference) ((List<?>) related).get(0)
                        : (ManagedObjectReference) related;
               }
               if (target != null) {
                  field.set(model, bind(field.getType(), target));
               }
            }
         }
         if (model instanceof IdentifiableQueryBinding) {
            ((IdentifiableQueryBinding) model).provider = ref;
         }
         return model;
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot bind " + modelType.getName(), e);
      }
   }
}
