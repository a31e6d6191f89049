/*
 * Mutable holder of one stored connection entry, made with the no-argument constructor and filled
 * by setters; getInfo returns the same map that was set, not a copy.
 */
package oracle.dbtools.connections.impl;

import java.util.Map;

/**
 * One stored connection of connections.json: {@code {"name":..,"type":..,"info":{..}}}.
 */
public class Connection {

    private String name;
    private String type;
    /**
     * Null until setInfo is called.
     */
    private Map<String, Object> info;

    public Connection() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }
}
