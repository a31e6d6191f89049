package oracle.dbtools.connections.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The root of connections.json: {@code {"connections":[..]}}.
 */
public class ConnectionsList {

    private List<Connection> connections = new ArrayList<>();

    public ConnectionsList() {
    }

    public List<Connection> getConnections() {
        return connections;
    }

    public void setConnections(List<Connection> connections) {
        // Keeps a copy, so later changes to the caller's list do not show here. Null becomes an
        // empty list.
        this.connections = connections == null ? new ArrayList<>() : new ArrayList<>(connections);
    }

    /**
     * @return the connections of the type, in stored order
     */
    public List<Connection> getConnections(String type) {
        // The type must not be null; entries with a null type never match.
        return connections.stream().filter(c -> type.equals(c.getType())).collect(Collectors.toList());
    }

    /**
     * @return the connection of the type and name, or null
     */
    public Connection getConnection(String type, String name) {
        for (Connection c : connections) {
            // The first match wins when duplicates exist, and a null name never matches.
            if (type.equals(c.getType()) && name != null && name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    public void addConnection(Connection connection) {
        connections.add(connection);
    }

    /**
     * @return true when a connection of the type and name was removed
     */
    public boolean removeConnection(String type, String name) {
        // Only the first matching entry is removed.
        return connections.remove(getConnection(type, name));
    }
}
