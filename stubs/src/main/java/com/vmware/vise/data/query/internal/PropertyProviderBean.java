package com.vmware.vise.data.query.internal;

/**
 * Stand-in for the client host's marker of a property provider: the host calls its public
 * get&lt;Property&gt; methods for the types their {@code @type} lists.
 */
public interface PropertyProviderBean {
}
