/*
 * Fetches the SQL text for a validator query id from the ValidatorQueries.xml resource, loaded
 * through the class loader of CommandParserConstants and resolved for the given connection. It
 * returns null when no query matches that id.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.Queries;

import java.sql.Connection;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.CommandParserConstants;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;

public class ValidatorQuery {

    public static String getQuery(String id, Connection conn){
        QueryXMLSupport xml = QueryXMLSupport.getQueryXMLSupport(new MetaResource(CommandParserConstants.class.getClassLoader(), "oracle/dbtools/raptor/newscriptrunner/parameterparser/ValidatorQueries.xml"));
        Query q = xml.getQuery( id, conn );
        return q == null ? null : q.getSql();
    }

}
