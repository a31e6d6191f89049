/*
 * A breakpoint as reported to the debug adapter's client: its line and whether it was verified,
 * written as JSON.
 */
package oracle.dbtools.dap;

import oracle.dbtools.parser.json.Jsonable;

public class Breakpoint implements Jsonable {
    public int line;
    boolean verified;

    public Breakpoint(int line, boolean verified) {
        this.line = line;
        this.verified = verified;
    }

    @Override
    public String toJson() {
        return "{\"verified\":" + verified + ",\"line\":" + line + "}";
    }
}
