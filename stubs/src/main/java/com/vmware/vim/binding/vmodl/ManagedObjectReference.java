/*
 * Equality and hashing use type, value and server GUID together; toString gives type:value, adding
 * :guid only when a GUID is set.
 */
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

/**
 * Stand-in for the management server's managed object reference: a type, a value and the GUID of
 * the server that owns the object.
 */
public class ManagedObjectReference {
   private String _type;
   private String _value;
   private String _serverGuid;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value, String serverGuid) {
      _type = type;
      _value = value;
      _serverGuid = serverGuid;
   }

   public String getType() {
      return _type;
   }

   public void setType(String type) {
      _type = type;
   }

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }

   public String getServerGuid() {
      return _serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      _serverGuid = serverGuid;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference ref = (ManagedObjectReference) other;
      return Objects.equals(_type, ref._type) && Objects.equals(_value, ref._value)
            && Objects.equals(_serverGuid, ref._serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_type, _value, _serverGuid);
   }

   @Override
   public String toString() {
      return _type + ":" + _value + (_serverGuid != null ? ":" + _serverGuid : "");
   }
}
