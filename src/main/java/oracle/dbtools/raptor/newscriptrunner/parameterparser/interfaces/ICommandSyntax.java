package oracle.dbtools.raptor.newscriptrunner.parameterparser.interfaces;

import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;

/**
 * The outer map of the command model is keyed by property set name. Each inner map holds that
 * set's valid property names with their parameters.
 */
public interface ICommandSyntax {
    /**
     * Command short name or long name as in set command set list
     */
    public String getCommandShortName();

    /**
     * Command long name.
     */
    public String getCommandLongName();
    /**
     * Map of maps.
     * Outer map is collection of properties for a value. Key is a set name and inner map is a map of valid properties in the set
     * Inner map is a set of properties each with their StandardParameter object
     */
    public Map<String,Map<String,StandardParameter>> getCommandModel();
}
