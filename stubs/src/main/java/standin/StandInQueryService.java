package standin;

import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the server's inventory query service, answering from the inventory file. EQUAL on
 * a list-valued relation matches a member; IN takes a collection. Not part of the plug-in.
 */
public class StandInQueryService implements QueryServiceFactory, QueryService {

   private final StandInServer _server;

   public StandInQueryService(StandInServer server) {
      _server = server;
   }

   @Override
   public QueryService getQueryService() {
      return this;
   }

   @Override
   public Builder select(String... properties) {
      return new Query(properties);
   }

   private final class Query implements Builder {
      private final List<String> _properties;
      private List<String> _types = new ArrayList<>();
      private final List<Object[]> _predicates = new ArrayList<>();

      Query(String[] properties) {
         _properties = Arrays.asList(properties);
      }

      @Override
      public Builder from(String... types) {
         _types = Arrays.asList(types);
         return this;
      }

      @Override
      public Builder where(String property, ComparisonOperator operator, Object value) {
         _predicates.add(new Object[] { property, operator, value });
         return this;
      }

      @Override
      public Builder opId(String opId) {
         return this;
      }

      @Override
      public ResultSet fetch() {
         List<ResourceItem> items = new ArrayList<>();
         for (Inventory.ObjectEntry entry : _server.getInventory().objects) {
            if (_types.contains(entry.type) && matches(entry)) {
               Map<String, Object> values = new HashMap<>();
               for (String property : _properties) {
                  values.put(property, _server.value(entry, property));
               }
               items.add(new ResourceItem(_server.ref(entry), values));
            }
         }
         return new ResultSet(items);
      }

      private boolean matches(Inventory.ObjectEntry entry) {
         for (Object[] predicate : _predicates) {
            Object actual = _server.value(entry, (String) predicate[0]);
            List<?> actuals = actual instanceof List ? (List<?>) actual : Arrays.asList(actual);
            boolean match = false;
            for (Object value : actuals) {
               match |= predicate[1] == ComparisonOperator.IN
                     ? ((Collection<?>) predicate[2]).contains(value)
                     : Objects.equals(value, predicate[2]);
            }
            if (!match) {
               return false;
            }
         }
         return true;
      }
   }
}
