/*
 * Orders help-map entries so that required parameters come before optional ones, then by key
 * ignoring case. Required flags are compared as the strings "true" and "false" with the operands
 * swapped. For a required o1 and an optional o2, "false".compareTo("true") is negative, so o1
 * sorts first.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.Help;

import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;

/** Comparator for the Help Map
 * 
 */
class SortMap implements Comparator<Map.Entry<String, StandardParameter>>{

    public int compare(Map.Entry<String, StandardParameter> o1, Map.Entry<String, StandardParameter> o2) {
        int value1 = o2.getValue().isRequiredString().compareTo(o1.getValue().isRequiredString());
        if (value1 == 0) {
            int value2 = o1.getKey().toLowerCase().compareTo(o2.getKey().toLowerCase());
            // Keys that match after lowercasing return 0, because value1 is already 0 here.
            if (value2 == 0) {
                return value1;
            } else {
                return value2;
            }
        }
        return value1;
    }

}
