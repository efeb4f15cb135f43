/*
 * Answers a top-N query from the inventory: after rejecting a restricted inventory or an unknown
 * counter, it finds the object whose global id matches, sums each related child's samples of the
 * counter over the interval, inserts each child's row into a list kept in descending order of sum
 * (later ties go after earlier ones), and returns at most topN rows, with datums only when
 * verbosity is "verbose".
 */
package standin;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcenter.stats.topn.Datum;
import com.vmware.vcenter.stats.topn.TopResult;
import com.vmware.vcenter.stats.topn.TopRow;
import com.vmware.vcenter.stats.topn.datastore.ByDatacenter;
import com.vmware.vcenter.stats.topn.datastore.ByStoragePod;
import com.vmware.vcenter.stats.topn.host.ByCluster;
import com.vmware.vcenter.stats.topn.resourcechild.ByResourcePool;
import com.vmware.vcenter.stats.topn.resourcechild.ByVapp;
import com.vmware.vcenter.stats.topn.vm.ByHost;
import com.vmware.vim.binding.vim.fault.RestrictedByAdministrator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;

/**
 * Stand-in for the server's top-N services, answering from the inventory file: the children of
 * the object through the service's relation, ranked by the sum of their samples of the counter.
 * One instance serves one of the seven services. Not part of the plug-in.
 */
public class StandInTopNService implements ByCluster,
      com.vmware.vcenter.stats.topn.resourcechild.ByCluster, ByResourcePool, ByVapp, ByHost,
      ByDatacenter, ByStoragePod {

   private final StandInServer _server;
   private final List<String> _childTypes;
   private final String _relation;

   public StandInTopNService(StandInServer server, List<String> childTypes, String relation) {
      _server = server;
      _childTypes = childTypes;
      _relation = relation;
   }

   @Override
   public TopResult get(String counter, long topN, String objectId, long interval,
         Calendar startDate, Calendar endDate, String verbosity,
         InvocationConfig invocationConfig) {
      if (_server.getInventory().restrictedByAdministrator) {
         throw new InternalServerError(RestrictedByAdministrator.class.getName()
               + ": statistics are restricted by an administrator");
      }
      Inventory.Counter found = null;
      for (Inventory.Counter candidate : _server.getInventory().counters) {
         if (found == null && counter.equals(candidate.group.key + "." + candidate.name.key)) {
            found = candidate;
         }
      }
      if (found == null) {
         throw new IllegalArgumentException("Unknown counter " + counter);
      }
      ManagedObjectReference object = null;
      for (Inventory.ObjectEntry entry : _server.getInventory().objects) {
         ManagedObjectReference ref = _server.ref(entry);
         if (CisIdConverter.toGlobalCisId(ref, ref.getServerGuid()).equals(objectId)) {
            object = ref;
         }
      }
      List<TopRow> rows = new ArrayList<>();
      List<Double> sums = new ArrayList<>();
      for (Inventory.ObjectEntry child : _server.related(_childTypes, _relation, object)) {
         ManagedObjectReference ref = _server.ref(child);
         List<Datum> datums = new ArrayList<>();
         double sum = 0;
         for (Inventory.Series series : _server.series(ref, found.key, "", (int) interval)) {
            SortedMap<Long, Long> samples = _server.samples(series,
                  startDate.getTimeInMillis() / 1000, endDate.getTimeInMillis() / 1000);
            for (Map.Entry<Long, Long> sample : samples.entrySet()) {
               Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
               time.setTimeInMillis(sample.getKey() * 1000);
               datums.add(new Datum(time, sample.getValue().doubleValue()));
               sum += sample.getValue();
            }
         }
         int position = 0;
         while (position < sums.size() && sums.get(position) >= sum) {
            position++;
         }
         sums.add(position, sum);
         rows.add(position, new TopRow(CisIdConverter.toGlobalCisId(ref, ref.getServerGuid()),
               child.type, (String) _server.value(child, "name"),
               "verbose".equals(verbosity) ? datums : null));
      }
      return new TopResult(new ArrayList<>(rows.subList(0, (int) Math.min(topN, rows.size()))));
   }
}
