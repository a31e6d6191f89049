package oracle.dbtools.jdbc.tns;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.util.InputOutputStreams;
import oracle.net.jdbc.nl.NLException;
import oracle.net.jdbc.nl.NLParamParser;
import oracle.net.jdbc.nl.NVPair;

/**
 * A representation of an Oracle tnsnames.ora file.
 *
 */
public final class TNSNames
{
    /**
     * A builder of immutable tns entries.
     */
    public static final class Builder
    {
        private final Map<String, TNSEntry> tnsEntries;

        private Builder()
        {
            this((Map<String, TNSEntry>)null);
        }

        private Builder(Map<String, TNSEntry> tnsEntries)
        {
            // A fresh map, so later set calls never change the map passed in, including the one an
            // existing TNSNames hands to modify().
            this.tnsEntries = new LinkedHashMap<>();
            if(tnsEntries != null)
                for(final Map.Entry<String, TNSEntry> entry : tnsEntries.entrySet())
                {
                    final String key = entry.getKey().toString();
                    final TNSEntry value = entry.getValue();
                    set(key, value);
                }
        }

        /**
         * Set the TNS entry for the specified name.
         */
        public Builder set(String serviceAlias, TNSEntry tnsEntry)
        {
            // A null entry removes the alias. Keys are stored upper case, so aliases differing
            // only in case replace one another, and the last one set wins.
            if(tnsEntry == null)
                tnsEntries.remove(serviceAlias.toUpperCase());
            else
                tnsEntries.put(serviceAlias.toUpperCase(), tnsEntry);
            return this;
        }

        /**
         * Build an immutable TNS names object.
         */
        public TNSNames build()
        {
            // An empty builder gives the shared EMPTY instance.
            return tnsEntries.isEmpty() ? EMPTY : new TNSNames(tnsEntries);
        }
    }

    private static final TNSNames EMPTY = new TNSNames(Collections.emptyMap());

    private static final InputOutputStreams STREAMS = InputOutputStreams.instance();

    /**
     * Returns the empty TNS names collection.
     */
    public static final TNSNames empty()
    {
        return EMPTY;
    }

    /**
     * Returns a TNS names builder.
     */
    static final Builder builder()
    {
        return new Builder();
    }

    /**
     * Returns a TNS names builder from the specified TNS names file.
     * @throws IOException if an I/O error occurs reading the TNS names.
     */
    static final Builder builder(InputStream content) throws IOException
    {
        final Builder b = builder();
        // NLParamParser does the tnsnames.ora parsing; only the top-level names become aliases.
        try(Reader r = STREAMS.reader(content))
        {
            final NLParamParser parser = new NLParamParser(r);
            for(final String serviceAlias : parser.getNLPAllNames())
            {
                // Each alias maps to its connection descriptor text
                final NVPair value = parser.getNLPListElement(serviceAlias);
                final String connectionDescriptor = value.valueToString();
                final TNSEntry tnsEntry = TNSEntry.builder(connectionDescriptor).build();
                // An alias that appears again in the file replaces the earlier entry.
                b.set(serviceAlias, tnsEntry);
            }
        }
        catch(NLException e)
        {
            // Parse errors become IOException, so callers handle one exception type for both a
            // missing file and a malformed one.
            throw new IOException(e);
        }
        return b;
    }

    /**
     * Returns the TNS names object read from the specified TNS names file.
     * @throws IOException if an I/O error occurs reading the TNS names.
     */
    public static final TNSNames read(InputStream content) throws IOException
    {
        return builder(content).build();
    }

    private final Map<String, TNSEntry> tnsEntries;

    /*
     * @param tnsEntries a TNS names map, or null to make an empty TNS names collection.
     */
    private TNSNames(Map<String, TNSEntry> tnsEntries)
    {
        // The TreeMap copy sorts aliases and detaches this object from the builder's map. The
        // unmodifiable view keeps it from changing afterwards.
        this.tnsEntries = Collections.unmodifiableMap(tnsEntries != null ? new TreeMap<>(tnsEntries) : new TreeMap<>());
    }

    /**
     * Tests if this TNS names collection is empty.
     */
    public boolean isEmpty()
    {
        return tnsEntries.isEmpty();
    }

    /**
     * Returns the set of tnsnames for this TNS names collection.
     */
    public Set<String> nsNames()
    {
        return Collections.unmodifiableSet(tnsEntries.keySet());
    }

    /**
     * Returns the collection of TNS entries for this TNS names collection.
     */
    public Collection<TNSEntry> tnsEntries()
    {
        return Collections.unmodifiableCollection(tnsEntries.values());
    }

    /**
     * Returns the TNS entry mapped to the specified tnsname, or null if no such TNS entry.
     */
    public TNSEntry getTNSEntry(String serviceAlias)
    {
        // Upper-cased like the stored keys, so lookups ignore case. The alias must not be null.
        final String normalized = serviceAlias.toUpperCase();
        return tnsEntries.get(normalized);
    }

    /**
     * Returns a TNS names builder for this TNS names collection.
     */
    public Builder modify()
    {
        // The builder starts from a copy, so changes through it never affect this instance.
        return new Builder(tnsEntries);
    }
}
