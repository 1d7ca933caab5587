/*
 * Stand-in for the Comscore analytics client's configuration (see Analytics): kept in memory only.
 */
package com.comscore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects clients, persistent labels and the application name in private fields that have no
 * getters.
 */
public final class Configuration {

    private final List<PublisherConfiguration> clients = new ArrayList<>();
    private final Map<String, String> persistentLabels = new HashMap<>();
    private String applicationName;

    Configuration() {
    }

    public synchronized void addClient(PublisherConfiguration client) {
        clients.add(client);
    }

    public synchronized void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public synchronized void setPersistentLabel(String name, String value) {
        persistentLabels.put(name, value);
    }
}
