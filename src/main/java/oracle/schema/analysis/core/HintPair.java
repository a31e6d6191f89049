/*
 * Pairs a name with a hint type, given directly or parsed from text.
 */
package oracle.schema.analysis.core;

public class HintPair {
    public String name;
    public HintType type;

    public  HintPair(String name, HintType type){
        this.name=name;
        this.type=type;
    }

    public  HintPair(String name, String type){
        this.name=name;
        this.type=stringToType(type);
    }

    /**
     * Matching ignores case and maps each word to the same-named constant, except "DATE", which
     * maps to TIME; e.g. "Date" gives TIME. Anything unrecognised gives UNKNOWN, and a null
     * argument throws NullPointerException.
     */
    public static HintType stringToType(String type){
        switch (type.toUpperCase()){
            case "NONE": return HintType.NONE;
            case "DIMENSION": return HintType.DIMENSION;
            case "ATTRIBUTE": return HintType.ATTRIBUTE;
            case "ALIAS": return HintType.ALIAS;
            case "MEASURE": return HintType.MEASURE;
            case "UDA": return HintType.UDA;
            case "IGNORE": return HintType.IGNORE;
            case "DATE": return HintType.TIME;
            case "BASE": return HintType.BASE;
            case "GENERATION": return HintType.GENERATION;
            case "FORMULA": return HintType.FORMULA;
            case "EXPAND": return HintType.EXPAND;
            case "UNKNOWN": return HintType.UNKNOWN;
            default: return HintType.UNKNOWN;
        }
    }
}
