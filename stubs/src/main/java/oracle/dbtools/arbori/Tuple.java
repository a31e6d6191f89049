/*
 * Stand-in for the Arbori engine's tuple (oracle.dbtools.arbori.Tuple): one parse node per attribute.
 */
package oracle.dbtools.arbori;

import oracle.dbtools.parser.ParseNode;

public class Tuple {
    final ParseNode[] values;

    Tuple(ParseNode[] values) {
        this.values = values.clone();
    }
}
