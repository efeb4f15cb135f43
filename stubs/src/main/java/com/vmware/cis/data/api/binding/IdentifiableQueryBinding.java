package com.vmware.cis.data.api.binding;

/**
 * Stand-in for the base of query binding models; provider is the bound object's reference.
 */
public class IdentifiableQueryBinding {
   public Object provider;
}
