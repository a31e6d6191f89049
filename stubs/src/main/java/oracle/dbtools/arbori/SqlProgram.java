/*
 * Stand-in for the Arbori engine's SQL program (oracle.dbtools.arbori.SqlProgram): a program compiled at once
 * and evaluated over SQL parse trees.
 */
package oracle.dbtools.arbori;

import oracle.dbtools.parser.plsql.SqlEarley;

public class SqlProgram extends Program {
    public SqlProgram(String prg, Object struct) throws ScriptException {
        super(SqlEarley.getInstance(), struct);
        compile(prg, null, true);
    }
}
