/*
 * Setters return the address itself so one can be built in a chain, as SdkManager.configure does;
 * equality compares port and host, and a null host matches only another null host.
 */
package com.renletro.auth;

/** A decode server's host and port. */
public class ServerAddress {
    private String host;
    private int port;

    public ServerAddress setHost(String host) {
        this.host = host;
        return this;
    }

    public ServerAddress setPort(int port) {
        this.port = port;
        return this;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerAddress)) return false;
        ServerAddress other = (ServerAddress) o;
        return port == other.port && (host == null ? other.host == null : host.equals(other.host));
    }

    @Override
    public int hashCode() {
        // A null host counts as 0, so equal addresses always hash alike.
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }
}
