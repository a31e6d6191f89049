/*
 * Stand-in for Oracle Net's name-value pair (oracle.net.jdbc.nl.NVPair): one entry of a parameter file such as
 * tnsnames.ora, e.g. an alias and its connect descriptor.
 */
package oracle.net.jdbc.nl;

public class NVPair {

    private final String name;
    private final String value;

    public NVPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The value, e.g. "(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=s)))". */
    public String valueToString() {
        return value;
    }
}
