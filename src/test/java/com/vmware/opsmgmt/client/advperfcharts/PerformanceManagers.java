package com.vmware.opsmgmt.client.advperfcharts;

import com.vmware.vim.binding.vim.PerformanceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * Performance managers for tests that answer the named calls with the given functions of their
 * arguments, and hand every other call to a delegate, or refuse it when there is none.
 */
public final class PerformanceManagers {

   private PerformanceManagers() {
   }

   public static PerformanceManager answering(Map<String, Function<Object[], Object>> answers,
         PerformanceManager delegate) {
      return (PerformanceManager) Proxy.newProxyInstance(PerformanceManager.class.getClassLoader(),
            new Class<?>[] { PerformanceManager.class }, (proxy, method, args) -> {
               Function<Object[], Object> answer = answers.get(method.getName());
               if (answer != null) {
                  return answer.apply(args);
               }
               if (delegate == null) {
                  throw new UnsupportedOperationException(method.getName());
               }
               try {
                  return method.invoke(delegate, args);
               } catch (InvocationTargetException e) {
                  throw e.getCause();
               }
            });
   }
}
