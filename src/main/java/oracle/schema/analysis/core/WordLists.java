/*
 * Holds the column-name word lists used to classify names into HintType categories: an exact-name
 * map plus prefix, postfix and contains lists of HintPair. They are static, so every instance
 * shares them, and the static getters return whatever the latest constructor built. Constructing
 * an instance resets all four and loads built-in English entries. loadWordFilesLists can then walk
 * a directory tree and add entries from properties files, where each file's extension decides the
 * target list. I/O errors are logged through AnalysisLogger rather than thrown.
 */
package oracle.schema.analysis.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import oracle.schema.analysis.log.AnalysisLogger;

public class WordLists {
    /**
     * Exact name to type; a later put for the same key replaces the earlier type.
     */
    private static HashMap<String, HintType> namesVocabularyHash = null;
    /**
     * These lists keep insertion order and may hold duplicate keys, unlike the map.
     */
    private static ArrayList<HintPair> namesPrefixList = null;
    private static ArrayList<HintPair> namesPostfixList = null;
    private static ArrayList<HintPair> namesContainsList = null;

    /**
     * Lowercases before testing, so ".PREFIX" also passes. These four endings are the only
     * word-file types accepted.
     */
    private boolean hasLegalExtention(String path)
    {
        String name =path.toLowerCase();
        return (name.endsWith(".prefix") || name.endsWith(".postfix") || name.endsWith(".equels") ||name.endsWith(".contains"));
    }


    /**
     * A JVM system property wins over an environment variable of the same name; the result is null
     * when neither is set.
     */
    private String getPropOrEnv(String name){
        String val =System.getProperty(name);
        if (val==null) val = System.getenv(name);
        return val;
    }

    public WordLists() {
        initWordLists();
        // initWordLists has just put an empty map in place, so this test holds on every
        // construction and the built-in lists are always loaded. Word files loaded afterwards add
        // to them.
        if (namesVocabularyHash.isEmpty()) loadWordFixedLists();
    }

    /**
     * Replaces rather than clears the static collections, so references that callers got earlier
     * from the getters keep the old contents.
     */
    private void initWordLists() {
        namesVocabularyHash = new HashMap<String, HintType>();
        namesPrefixList = new ArrayList<HintPair>();
        namesPostfixList = new ArrayList<HintPair>();
        namesContainsList = new ArrayList<HintPair>();
    }

    /**
     * Recurses into subdirectories depth first. A null name returns at once. A path that is not a
     * readable directory gives a null listing, which is logged and ignored.
     */
    public void loadWordFilesLists(String directoryName) {
        if (directoryName==null) return;
        File directory = new File(directoryName);
        File[] fList = directory.listFiles();
        if (fList!=null) {
            for (File file : fList) {
                String name="";
                try {
                    // If the canonical path cannot be resolved, name stays empty and the file
                    // fails the extension test below. A directory is still entered, because that
                    // test uses the File itself.
                    name=file.getCanonicalPath().toLowerCase();
                } catch (
                        IOException e
                )

                {
                    AnalysisLogger.logError(e.getMessage());
                }
                if (file.isFile() && hasLegalExtention(name)) {
                    loadWordFileLists(file);
                } else if (file.isDirectory()) {
                    loadWordFilesLists(file.getAbsolutePath());
                }
            }
        } else AnalysisLogger.log("No files in:"+directory+" - ignored ");
    }

    /**
     * Reads the file as a properties file decoded as UTF-8 and passes its entries on.
     */
    private void loadWordFileLists(File file) {
        Properties properties = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            AnalysisLogger.logError(e.getMessage());
        }
        // A null stream means the open failed and was already logged, so the file adds nothing.
        if (input == null) return;
        try {
            // A load failure is only logged, so any entries read before it are still added.
            properties.load(new InputStreamReader(input, Charset.forName("UTF-8")));
        } catch (IOException e) {
            AnalysisLogger.logError(e.getMessage());
        }
        addFileWordListsToVocabularyLists(properties,file);
        try {
            properties = null;
            // The stream is closed only after the entries have been copied into the lists; a close
            // failure is only logged.
            input.close();
        } catch (IOException e) {
            AnalysisLogger.logError(e.getMessage());
        }
    }

    /**
     * Routes every key-value pair by the file's extension. Properties keys come from a hash table,
     * so entries reach the lists in no fixed order, not in file line order.
     */
    private void addFileWordListsToVocabularyLists(Properties properties,File file) {
        Enumeration enuKeys = properties.keys();
        String name="";
        try {
            name=file.getCanonicalPath();
        } catch (
                IOException e
        )

        {
            AnalysisLogger.logError(e.getMessage());
        }
        // The extension is checked again on the canonical path; a file that fails is logged by
        // name and adds nothing.
        if(!hasLegalExtention(name)) {
            AnalysisLogger.log("File "+name+" ignore - unknown extention");
            return;
        }
        // The extension is the text after the last dot; for example, "words.postfix" gives
        // "postfix".
        int idx = name.lastIndexOf(".");
        String ext=name.substring(idx+1);
        while (enuKeys.hasMoreElements()) {
            String key = (String) enuKeys.nextElement();
            String value = properties.getProperty(key);
            // Only .equels entries turn the value into a HintType at load time, through
            // HintPair.stringToType. The other three pass the value string to the HintPair
            // constructor.
            if (ext.equals("prefix")) namesPrefixList.add(new HintPair(key, value));
            else if (ext.equals("postfix")) namesPostfixList.add(new HintPair(key, value));
            else if (ext.equals("equels")) namesVocabularyHash.put(key, HintPair.stringToType(value));
            else if (ext.equals("contains")) namesContainsList.add(new HintPair(key, value));
        }
    }


    /**
     * Fills the map and the prefix and postfix lists with built-in entries, on top of whatever is
     * already there.
     */
    private void loadWordFixedLists() {
        AnalysisLogger.log("No word files found, fallback to prefixed english word lists");
        loadNamesVocabularyList();
        loadNamesPrefixList();
        loadNamesPostfixList();
        loadNamesContainsList();
    }

    /**
     * Returns the live shared map, not a copy, so changes made through it are seen by every user.
     */
    public static HashMap<String, HintType> getNamesVocabularyHash() {
        return namesVocabularyHash;
    }

    public static ArrayList<HintPair> getNamesPrefixList() {
        return namesPrefixList;
    }

    public static ArrayList<HintPair> getNamesPostfixList() {
        return namesPostfixList;
    }

    public static ArrayList<HintPair> getNamesContainsList() {
        return namesContainsList;
    }

    /**
     * Adds no entries, so the contains list holds only what word files supply.
     */
    private void loadNamesContainsList()
    {

    }


    private void loadNamesVocabularyList()
    {
        // Keys are lowercase and keep their spaces and underscores, so "row id" and "row_wid" are
        // separate keys.
        namesVocabularyHash.put("date",HintType.TIME);
        namesVocabularyHash.put("year",HintType.TIME);
        namesVocabularyHash.put("month",HintType.TIME);
        namesVocabularyHash.put("day",HintType.TIME);
        namesVocabularyHash.put("quarter",HintType.TIME);
        namesVocabularyHash.put("qtr",HintType.TIME);
        namesVocabularyHash.put("qter",HintType.TIME);

        // "id" and "parent_id" are separate keys with different types, BASE and PARENT.
        namesVocabularyHash.put("id",HintType.BASE);
        namesVocabularyHash.put("parent_id", HintType.PARENT);
        namesVocabularyHash.put("row id", HintType.BASE);
        namesVocabularyHash.put("row_wid", HintType.BASE);
        namesVocabularyHash.put("revenue", HintType.MEASURE);
        namesVocabularyHash.put("count", HintType.MEASURE);
        namesVocabularyHash.put("cost", HintType.MEASURE);
        namesVocabularyHash.put("quantity", HintType.MEASURE);
        namesVocabularyHash.put("sum", HintType.MEASURE);
        namesVocabularyHash.put("sale", HintType.MEASURE);
        namesVocabularyHash.put("sales",HintType.MEASURE);
        namesVocabularyHash.put("units", HintType.MEASURE);
        namesVocabularyHash.put("cogs", HintType.MEASURE);
        namesVocabularyHash.put("budget", HintType.MEASURE);
        namesVocabularyHash.put("expenses", HintType.MEASURE);
        namesVocabularyHash.put("income", HintType.MEASURE);
        namesVocabularyHash.put("profit", HintType.MEASURE);
        namesVocabularyHash.put("price", HintType.MEASURE);
        // "quantity" was already put above with the same type, so this repeat leaves the map
        // unchanged.
        namesVocabularyHash.put("quantity", HintType.MEASURE);
        namesVocabularyHash.put("measure", HintType.MEASURE);
        namesVocabularyHash.put("measures",HintType.MEASURE);

        namesVocabularyHash.put("category", HintType.DIMENSION);
        namesVocabularyHash.put("status", HintType.DIMENSION);
        namesVocabularyHash.put("code", HintType.DIMENSION);
        namesVocabularyHash.put("priority", HintType.DIMENSION);
        namesVocabularyHash.put("type", HintType.DIMENSION);
        namesVocabularyHash.put("order number", HintType.DIMENSION);
        namesVocabularyHash.put("order #", HintType.DIMENSION);
        namesVocabularyHash.put("order no", HintType.DIMENSION);
        namesVocabularyHash.put("longitude", HintType.DIMENSION);
        namesVocabularyHash.put("latitude", HintType.DIMENSION);
        namesVocabularyHash.put("mbr", HintType.BASE);

        namesVocabularyHash.put("top", HintType.DIMENSION);
        namesVocabularyHash.put("first name", HintType.ATTRIBUTE);
        namesVocabularyHash.put("last name", HintType.ATTRIBUTE);
        namesVocabularyHash.put("first_name", HintType.ATTRIBUTE);
        namesVocabularyHash.put("last_name", HintType.ATTRIBUTE);
    }

    private void loadNamesPrefixList()
    {
        // The trailing space or underscore is part of each stored prefix, so "date " and "days"
        // are distinct entries with different types, TIME and MEASURE.
        namesPrefixList.add(new HintPair("date ", HintType.TIME));
        namesPrefixList.add(new HintPair("day ", HintType.TIME));
        namesPrefixList.add(new HintPair("year ", HintType.TIME));
        namesPrefixList.add(new HintPair("month ",HintType.TIME));
        namesPrefixList.add(new HintPair("days",HintType.MEASURE));
        namesPrefixList.add(new HintPair("years",HintType.MEASURE));
        namesPrefixList.add(new HintPair("months",HintType.MEASURE));
        namesPrefixList.add(new HintPair("category",HintType.DIMENSION));
        namesPrefixList.add(new HintPair("avg ", HintType.MEASURE));
        namesPrefixList.add(new HintPair("sum ",HintType.MEASURE));
        namesPrefixList.add(new HintPair("min ",HintType.MEASURE));
        namesPrefixList.add(new HintPair("max ", HintType.MEASURE));
        namesPrefixList.add(new HintPair("avg_", HintType.MEASURE));
        namesPrefixList.add(new HintPair("sum_",HintType.MEASURE));
        namesPrefixList.add(new HintPair("min_",HintType.MEASURE));
        namesPrefixList.add(new HintPair("max_", HintType.MEASURE));
        // "parent_" maps to PARENT, matching the "_parent" postfix and the "parent_id" exact name.
        namesPrefixList.add(new HintPair("parent_", HintType.PARENT));
        namesPrefixList.add(new HintPair("avrage ", HintType.MEASURE));
        namesPrefixList.add(new HintPair("measure", HintType.MEASURE));
        namesPrefixList.add(new HintPair("id_", HintType.DIMENSION));
    }

    /**
     * Suffix entries in insertion order. Several overlap, so a name can end with more than one of
     * them; which one applies depends on how callers scan the list.
     */
    private void loadNamesPostfixList() {
        namesPostfixList.add(new HintPair("valid", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("id", HintType.BASE));
        namesPostfixList.add(new HintPair("no", HintType.BASE));
        namesPostfixList.add(new HintPair("hour", HintType.TIME));
        namesPostfixList.add(new HintPair("date", HintType.TIME));
        namesPostfixList.add(new HintPair("year", HintType.TIME));
        namesPostfixList.add(new HintPair("month", HintType.TIME));
        namesPostfixList.add(new HintPair("day", HintType.TIME));
        // "_code" comes before "code" and maps to BASE while "code" maps to DIMENSION, so a name
        // ending in "_code" fits both entries.
        namesPostfixList.add(new HintPair("_code", HintType.BASE));
        namesPostfixList.add(new HintPair("phone", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("code", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("priority", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("_span", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("staus", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("type", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("category", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("_wid", HintType.DIMENSION));

        namesPostfixList.add(new HintPair("count", HintType.MEASURE));
        namesPostfixList.add(new HintPair("quantity", HintType.MEASURE));
        namesPostfixList.add(new HintPair("revenue", HintType.MEASURE));
        namesPostfixList.add(new HintPair("profit", HintType.MEASURE));
        namesPostfixList.add(new HintPair("price", HintType.MEASURE));
        namesPostfixList.add(new HintPair("cost", HintType.MEASURE));
        namesPostfixList.add(new HintPair("income", HintType.MEASURE));
        namesPostfixList.add(new HintPair("amount", HintType.MEASURE));
        namesPostfixList.add(new HintPair("percentage", HintType.MEASURE));
        namesPostfixList.add(new HintPair("percent", HintType.MEASURE));
        namesPostfixList.add(new HintPair("value", HintType.MEASURE));
        namesPostfixList.add(new HintPair("_f", HintType.MEASURE));
        namesPostfixList.add(new HintPair("usd", HintType.MEASURE));

        namesPostfixList.add(new HintPair("#", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("key", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("_fk", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("_pk", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("_sk", HintType.DIMENSION));

        namesPostfixList.add(new HintPair("sum", HintType.MEASURE));
        // "count" was already added at the start of the measure group, so this is a second
        // identical entry.
        namesPostfixList.add(new HintPair("count", HintType.MEASURE));
        namesPostfixList.add(new HintPair("_cnt", HintType.MEASURE));
        namesPostfixList.add(new HintPair("_amt", HintType.MEASURE));
        namesPostfixList.add(new HintPair("number", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("_nbr", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("_parent", HintType.PARENT));
        namesPostfixList.add(new HintPair("longitude", HintType.DIMENSION));
        namesPostfixList.add(new HintPair("latitude", HintType.DIMENSION));

        // Plural time words map to MEASURE while the singular forms above map to TIME; for
        // example, "hours" versus "hour".
        namesPostfixList.add(new HintPair("hours", HintType.MEASURE));
        namesPostfixList.add(new HintPair("days", HintType.MEASURE));
        namesPostfixList.add(new HintPair("months", HintType.MEASURE));
        namesPostfixList.add(new HintPair("years", HintType.MEASURE));



        // Name and description suffixes, including the numbered desc1 to desc4 and description1 to
        // description4 variants, all map to ATTRIBUTE.
        namesPostfixList.add(new HintPair("name", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("desc", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("desc1", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("desc2", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("desc3", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("desc4", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("description", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("description1", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("description2", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("description3", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("description4", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("first_name", HintType.ATTRIBUTE));
        namesPostfixList.add(new HintPair("last_name", HintType.ATTRIBUTE));
    }
}
