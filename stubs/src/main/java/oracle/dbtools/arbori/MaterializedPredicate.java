/*
 * Stand-in for the Arbori engine's rule result (oracle.dbtools.arbori.MaterializedPredicate): the attribute
 * (variable) names of a rule and the tuples of parse nodes that satisfy it.
 */
package oracle.dbtools.arbori;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.ParseNode;

public class MaterializedPredicate {
    private final List<String> attributes;
    private final List<Tuple> tuples = new ArrayList<>();

    MaterializedPredicate(List<String> attributes) {
        this.attributes = attributes;
    }

    void add(Tuple t) {
        tuples.add(t);
    }

    public int arity() {
        return attributes.size();
    }

    public String getAttribute(int i) {
        return attributes.get(i);
    }

    public Iterable<Tuple> getTuples() {
        return tuples;
    }

    public ParseNode getAttribute(Tuple t, String attribute) {
        int i = attributes.indexOf(attribute);
        return i < 0 ? null : t.values[i];
    }

    @Override
    public String toString() {
        return attributes + " x " + tuples.size();
    }
}
