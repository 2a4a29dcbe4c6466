/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * what a client session tells about itself to request handlers.
 */
package com.soldanor.session.tables;

import com.soldanor.api.Session;
import com.soldanor.metadata.provider.MetadataProvider;
import com.soldanor.util.log.SessionLogger;

public class SessionContext {

    private final String user;
    private final String adapterSet;
    private final MetadataProvider metadataProvider;
    private final Session session;

    public SessionContext(String user, String adapterSet, MetadataProvider metadataProvider, Session session) {
        this.user = user;
        this.adapterSet = adapterSet;
        this.metadataProvider = metadataProvider;
        this.session = session;
    }

    public String getUser() {
        return user;
    }

    public String getAdapterSet() {
        return adapterSet;
    }

    public MetadataProvider getMetadataProvider() {
        return metadataProvider;
    }

    public Session getSession() {
        return session;
    }

    public SessionLogger getLogger() {
        return new SessionLogger(session);
    }
}
