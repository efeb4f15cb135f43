package com.vmware.vise.util.client.configuration;

/**
 * Stand-in for the client host's configuration service.
 */
public interface ConfigurationService {

   /**
    * @return the setting's value, or null when it is not set
    */
   String getProperty(String key);
}
