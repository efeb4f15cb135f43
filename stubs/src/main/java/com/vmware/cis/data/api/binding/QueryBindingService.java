package com.vmware.cis.data.api.binding;

/**
 * Stand-in for the server's query binding service, which fills a {@code @QueryBinding} model
 * for one object. The stand-in server in the host example answers it.
 */
public interface QueryBindingService {

   <T> Prepared<T> prepare(Class<T> modelType);

   /** A binding query being built. */
   interface Prepared<T> {
      Prepared<T> opId(String opId);

      T fetch(Object key);
   }
}
