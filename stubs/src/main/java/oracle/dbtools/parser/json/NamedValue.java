/*
 * Stand-in for the JSON library's tree (oracle.dbtools.parser.json.NamedValue): a member or element with its
 * key as written (quotes kept, null for array elements and the top), and either its raw atomic text (strings keep
 * their quotes) or its members/elements.
 */
package oracle.dbtools.parser.json;

import java.util.List;

public class NamedValue {
    public String name;
    public String atomic;
    public List<NamedValue> composite;
    /** true for an array, false for an object (when composite) */
    public boolean array;

    public NamedValue(String name) {
        this.name = name;
    }

    /** @return the first member named quotedKey (e.g. "\"uri\""), null when absent */
    public NamedValue child(String quotedKey) {
        if (composite == null)
            return null;
        for (NamedValue v : composite)
            if (quotedKey.equals(v.name))
                return v;
        return null;
    }

    /** @return a string value unquoted and unescaped, another atomic value as written, null for composites */
    public String valueString() {
        if (atomic == null)
            return null;
        if (atomic.startsWith("\""))
            return Util.cleanText(atomic);
        return atomic;
    }

    /** @return the value as JSON text */
    public String toJson() {
        if (composite == null)
            return atomic;
        StringBuilder ret = new StringBuilder(array ? "[" : "{");
        for (int i = 0; i < composite.size(); i++) {
            NamedValue v = composite.get(i);
            ret.append(i == 0 ? "" : ",").append(array ? "" : v.name + ":").append(v.toJson());
        }
        return ret.append(array ? "]" : "}").toString();
    }

    @Override
    public String toString() {
        return (name == null ? "" : name + ":") + toJson();
    }
}
