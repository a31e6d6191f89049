/*
 * Holds the lists read from a JSON manifest: string lists for types, actions, connections,
 * viewers, reports and common queries, plus DDL entries that each carry a class, object type, id,
 * query XML and name/value binds. createManifest parses a stream with jackson-jr set to reject
 * unknown properties, and returns null after logging when the JSON cannot be processed. The
 * getters return the stored collections themselves, so a property that was never set reads as null
 * rather than as an empty collection. Bind and DDLInfo take their ordering and hash from their
 * text form.
 */
package oracle.dbtools.xml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import oracle.dbtools.util.Logger;

/**
 * Bean read from the META-INF/metadata.json file.
 */
public final class MetadataManifest {
    private Collection<String> types;
    private Collection<String> actions;
    private Collection<String> connections;
    private Collection<String> viewers;
    private Collection<String> reports;
    private Collection<String> commonQueries;
    private Collection<DDLInfo> oracleddlinfo;
        
    public static final String METADATA_FILE = "META-INF/metadata.json";

    public MetadataManifest() {
        super();
    }
    
    public static MetadataManifest createManifest(InputStream in) throws IOException {
        MetadataManifest mf = null;
    	// FAIL_ON_UNKNOWN_BEAN_PROPERTY makes any JSON key with no matching bean property raise a
    	// JsonProcessingException, which the catch below turns into a logged null result.
    	JSON json = JSON.std.with(JSON.Feature.FAIL_ON_UNKNOWN_BEAN_PROPERTY);
    	try{
    	// Only JsonProcessingException is caught; any other IOException from reading the stream
    	// still reaches the caller.
    	mf = json.beanFrom(MetadataManifest.class, in);
    	}catch (JsonProcessingException e){
    		Logger.severe(MetadataManifest.class, e.getLocalizedMessage());
    	}
        // Null when parsing failed, so callers must check the result before reading any list from
        // it.
        return mf;
    }
    
    private void setTypes(Collection<String> types) {
        this.types = types;
    }
    
    private void setActions(Collection<String> actions) {
        this.actions = actions;
    }
    
    private void setConnections(Collection<String> connections) {
        this.connections = connections;
    }
    
    private void setViewers(Collection<String> viewers) {
        this.viewers = viewers;
    }
    
    private void setReports(Collection<String> reports) {
        this.reports = reports;
    }
    
    private void setCommonQueries(Collection<String> queries) {
        this.commonQueries = queries;
    }
    
    private void setOracleddlinfo(Collection<DDLInfo> ddlinfo) {
        this.oracleddlinfo = ddlinfo;
    }
    
    public Collection<String> types() {
        return types;
    }
    
    public Collection<String> actions() {
        return actions;
    }
    
    public Collection<String> connections() {
        return connections;
    }
    
    public Collection<String> viewers() {
        return viewers;
    }
    
    public Collection<String> reports() {
        return reports;
    }
    
    public Collection<String> commonQueries() {
        return commonQueries;
    }
    
    public Collection<DDLInfo> getOracleDDLInfo() {
        return oracleddlinfo;
    }
    
    /**
     * A name/value pair whose identity is the text name->value; name "a" and value "1" give
     * "a->1", and a null name gives "null->1".
     */
    public static class Bind implements Comparable<Bind>{
        String name;
        String value;
        
        public Bind() {
            super();
        }
        
        private void setName(String name) {
            this.name = name;
        }
        
        private void setValue(String value) {
            this.value = value;
        }
        
        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return getName() +"->" + getValue();
        }

        /**
         * Hashes the combined text, so two binds with the same name and value hash alike.
         */
        public int hashCode() {
            return toString().hashCode();
        }

        /**
         * Lexicographic on the whole text, so names sharing a prefix are ordered by the next
         * character, which may be the '-' of the arrow.
         */
        public int compareTo(Bind bind) {
            return toString().compareTo(bind.toString());
        }
    }
    
    /**
     * One DDL entry whose text form, hash and ordering all use objectType alone, so two entries
     * with the same object type compare as 0 whatever their other fields hold.
     */
    public static class DDLInfo implements Comparable<DDLInfo>{
        String clazz;
        String objectType;
        String ddlId;
        String queryXML;
        Collection<Bind> binds;
        
        public DDLInfo() {
            super();
        }
        
        private void setClazz(String clazz) {
            this.clazz = clazz;
        }
    
        private void setObjectType(String objectType) {
            this.objectType = objectType;
        }
    
        private void setDdlId(String ddlId) {
            this.ddlId = ddlId;
        }
    
        private void setQueryXML(String query) {
            this.queryXML = query;
        }
    
        private void setBinds(Collection<Bind> binds) {
            this.binds = binds;
        }
    
        public String getObjectType() {
            return objectType;
        }
    
        public String getQueryXML() {
            return queryXML;
        }
    
        public String getClazz() {
            return clazz;
        }
    
        public String getDdlId() {
            return ddlId;
        }
    
        public Collection<Bind> getBinds() {
            return binds;
        }

        @Override
        public String toString() {
            return getObjectType();
        }

        public int hashCode() {
            // A null objectType makes this and compareTo throw NullPointerException.
            return getObjectType().hashCode();
        }

        public int compareTo(DDLInfo ddlInfo) {
            return getObjectType().compareTo(ddlInfo.getObjectType());
        }
    }
}
