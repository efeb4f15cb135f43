package standin;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vim.host.VvolVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stand-in for the management server, loaded from an inventory JSON file: its inventory, its
 * performance manager, its configuration and its catalog's localized strings. Not part of the
 * plug-in.
 */
public class StandInServer implements VcService, ConfigurationService {

   /** Reads the inventory; a volume's "type" (VMFS, VVOL or another) picks its class. */
   static final ObjectMapper JSON = new ObjectMapper().registerModule(new SimpleModule()
         .addDeserializer(FileSystemVolume.class, new JsonDeserializer<FileSystemVolume>() {
            @Override
            public FileSystemVolume deserialize(JsonParser parser, DeserializationContext context)
                  throws IOException {
               JsonNode node = parser.readValueAsTree();
               String type = node.path("type").asText();
               if ("VMFS".equals(type) || "VVOL".equals(type)) {
                  Class<? extends FileSystemVolume> volumeType =
                        "VMFS".equals(type) ? VmfsVolume.class : VvolVolume.class;
                  return parser.getCodec().treeToValue(node, volumeType);
               }
               FileSystemVolume volume = new FileSystemVolume();
               volume.type = type;
               volume.name = node.path("name").asText(null);
               return volume;
            }
         }));

   private final Inventory _inventory;
   private final ManagedObjectReference _perfManagerRef;
   private final StandInPerformanceManager _perfManager;
   private final Map<String, String> _messages = new HashMap<>();

   public StandInServer(Inventory inventory) {
      _inventory = inventory;
      _perfManagerRef = new ManagedObjectReference("PerformanceManager", "PerfMgr",
            inventory.serverGuid);
      _perfManager = new StandInPerformanceManager(this);
      for (Inventory.Counter counter : inventory.counters) {
         String group = counter.group.key;
         putMessages("counter." + group + "." + counter.name.key, counter.name.label,
               counter.name.summary);
         putMessages("group." + group, counter.group.label, counter.group.summary);
         putMessages("unit." + counter.unit.key, counter.unit.label, counter.unit.summary);
      }
   }

   public static StandInServer load(Path inventoryFile) throws IOException {
      return new StandInServer(JSON.readValue(inventoryFile.toFile(), Inventory.class));
   }

   public Inventory getInventory() {
      return _inventory;
   }

   public String getServerGuid() {
      return _inventory.serverGuid;
   }

   /**
    * @return the reference named "Type:value" on this server
    */
   public ManagedObjectReference ref(String typeAndValue) {
      int separator = typeAndValue.indexOf(':');
      return new ManagedObjectReference(typeAndValue.substring(0, separator),
            typeAndValue.substring(separator + 1), _inventory.serverGuid);
   }

   ManagedObjectReference ref(Inventory.ObjectEntry entry) {
      return new ManagedObjectReference(entry.type, entry.value, _inventory.serverGuid);
   }

   Inventory.ObjectEntry find(ManagedObjectReference ref) {
      for (Inventory.ObjectEntry entry : _inventory.objects) {
         if (ref(entry).equals(ref)) {
            return entry;
         }
      }
      return null;
   }

   /**
    * @return the objects of the types whose relation names the target, or lists it
    */
   List<Inventory.ObjectEntry> related(Collection<String> types, String relation,
         ManagedObjectReference target) {
      List<Inventory.ObjectEntry> result = new ArrayList<>();
      for (Inventory.ObjectEntry entry : _inventory.objects) {
         Object value = value(entry, relation);
         if (types.contains(entry.type) && (Objects.equals(value, target)
               || value instanceof List && ((List<?>) value).contains(target))) {
            result.add(entry);
         }
      }
      return result;
   }

   /**
    * @return "@modelKey" as the object's reference, a relation as a reference or a list of them,
    *         a property as a plain Java value; null when the object has none of them
    */
   Object value(Inventory.ObjectEntry entry, String name) {
      if ("@modelKey".equals(name)) {
         return ref(entry);
      }
      Object relation = entry.relations.get(name);
      if (relation instanceof String) {
         return ref((String) relation);
      } else if (relation instanceof List) {
         List<ManagedObjectReference> refs = new ArrayList<>();
         for (Object item : (List<?>) relation) {
            refs.add(ref((String) item));
         }
         return refs;
      }
      JsonNode property = entry.properties != null ? entry.properties.get(name) : null;
      return property == null ? null : JSON.convertValue(property, Object.class);
   }

   Inventory.Counter counter(int key) {
      for (Inventory.Counter counter : _inventory.counters) {
         if (counter.key == key) {
            return counter;
         }
      }
      return null;
   }

   /**
    * @return the series of the object's counter at the interval, for one instance or, with
    *         "*", every instance
    */
   List<Inventory.Series> series(ManagedObjectReference ref, int counterKey, String instance,
         int interval) {
      List<Inventory.Series> result = new ArrayList<>();
      for (Inventory.Series series : _inventory.series) {
         if (ref(series.object).equals(ref) && series.counter == counterKey
               && series.interval == interval
               && ("*".equals(instance) || series.instance.equals(instance))) {
            result.add(series);
         }
      }
      return result;
   }

   /**
    * @return the series' samples by time in epoch seconds, after start and up to end (either
    *         null for no bound); the newest falls on the latest whole interval before now
    */
   SortedMap<Long, Long> samples(Inventory.Series series, Long start, Long end) {
      long newest = System.currentTimeMillis() / 1000 / series.interval * series.interval;
      SortedMap<Long, Long> samples = new TreeMap<>();
      int count = series.values.size();
      for (int i = 0; i < count; i++) {
         long time = newest - (long) (count - 1 - i) * series.interval;
         Long value = series.values.get(i);
         if (value != null && (start == null || time > start) && (end == null || time <= end)) {
            samples.put(time, value);
         }
      }
      return samples;
   }

   /**
    * @return the catalog's string for a localization key, or null
    */
   public String localize(String key) {
      return _messages.get(key);
   }

   StandInPerformanceManager getPerformanceManager() {
      return _perfManager;
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      ServiceInstanceContent content = new ServiceInstanceContent();
      content.perfManager = _perfManagerRef;
      return content;
   }

   ManagedObjectReference getPerfManagerRef() {
      return _perfManagerRef;
   }

   @Override
   public Object getManagedObject(ManagedObjectReference ref) {
      if (!_perfManagerRef.equals(ref)) {
         throw new IllegalArgumentException("No managed object " + ref);
      }
      return _perfManager;
   }

   @Override
   public String getProperty(String key) {
      return _inventory.configuration.get(key);
   }

   private void putMessages(String prefix, String label, String summary) {
      _messages.put(prefix + ".label", label);
      _messages.put(prefix + ".summary", summary);
   }
}
