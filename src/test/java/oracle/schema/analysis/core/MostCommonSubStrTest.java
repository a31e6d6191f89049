/*
 * Checks that "CUST_" is found as the commonest prefix and "_ID" as the commonest suffix of four
 * column names, although ORDER_ID lacks the prefix.
 */
package oracle.schema.analysis.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MostCommonSubStrTest {
    @Test
    void commonPrefixAndPostfixOfColumnNames() {
        MostCommonSubStr names = new MostCommonSubStr(new String[] {"CUST_NAME_ID", "CUST_CITY_ID", "CUST_ZIP_ID", "ORDER_ID"});
        assertEquals("CUST_", names.getMostCommonPrefix());
        assertEquals("_ID", names.getMostCommonPostfix());
    }
}
