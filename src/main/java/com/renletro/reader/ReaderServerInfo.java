/*
 * Describes one server, with chainable setters so an entry can be built in one expression. Only
 * host and port make up its identity; equals and hashCode ignore name, mport and priority. Two
 * entries for the same address therefore match in sets and maps even when their priorities differ.
 */
package com.renletro.reader;

import java.io.Serializable;

/**
 * One decoding server. Setters return this; the getter of the same name takes no argument. Two
 * entries are equal when host and port are.
 */
public class ReaderServerInfo implements Serializable {
    private String name;
    private String host;
    private int port;
    private int mport;
    /**
     * 0 unless set.
     */
    private int priority = 0;

    public ReaderServerInfo name(String name) {
        this.name = name;
        return this;
    }

    public String name() {
        return name;
    }

    public ReaderServerInfo host(String host) {
        this.host = host;
        return this;
    }

    public String host() {
        return host;
    }

    public ReaderServerInfo port(int port) {
        this.port = port;
        return this;
    }

    public int port() {
        return port;
    }

    public ReaderServerInfo mport(int mport) {
        this.mport = mport;
        return this;
    }

    public int mport() {
        return mport;
    }

    public ReaderServerInfo priority(int priority) {
        this.priority = priority;
        return this;
    }

    public int priority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReaderServerInfo)) {
            return false;
        }
        ReaderServerInfo other = (ReaderServerInfo) o;
        // A null host equals only another null host.
        return port == other.port && (host == null ? other.host == null : host.equals(other.host));
    }

    @Override
    public int hashCode() {
        // Agrees with equals: port 80 on host h gives h.hashCode() * 31 + 80, and a null host
        // counts as 0.
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
