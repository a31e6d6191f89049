/*
 * Stand-in for the SQL*Plus-style script runner host: asks the user for a value.
 */
package oracle.dbtools.raptor.newscriptrunner;

public interface IGetPromptedFieldProvider {

    /**
     * @param hidden true when the answer is not echoed
     * @return the answer, or null at the end of input
     */
    String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hidden);
}
