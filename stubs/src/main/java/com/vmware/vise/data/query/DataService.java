package com.vmware.vise.data.query;

/**
 * Stand-in for the client host's data service, which reads an object's properties.
 */
public interface DataService {
   PropertyValue[] getProperties(Object object, String[] properties) throws Exception;
}
