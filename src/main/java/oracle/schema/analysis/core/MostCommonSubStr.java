package oracle.schema.analysis.core;

import java.util.HashMap;

public class MostCommonSubStr {
    private HashMap<Character, Integer>[] pre = null;
    private HashMap<Character, Integer>[] post = null;
    private String[] names;
    private int size;

    /**
     * MostCommonSubStr with an array parameter. performs a statistics on all the strings in the array
     * in order to identify the most common prefix and posfix of the string array elements
     *
     * @param list string array to scan
     */
    public MostCommonSubStr(String[] list) {
        names = list;

        // Only the first and last size characters of each name are counted. For {"ab", "abcd"},
        // size is 6 / 2 + 1 = 4, and with no non-empty names it is 1.
        size = getAvrageSize();

        pre = new HashMap[size];
        post = new HashMap[size];

        for (int i = 0; i < size; i++) {
            pre[i] = new HashMap<>();
            post[i] = new HashMap<>();
        }

        for (String name : names) {
            int l = size;
            if (name == null || name.isEmpty()) {
                continue;
            }

            if (l > name.length()) {
                l = name.length();
            }

            if (l <= 0) {
                continue;
            }

            // pre[i] counts the character i places from the start, and post[i] the one i places
            // from the end. Names shorter than size add only their own length.
            for (int i = 0; i < l; i++) {
                int c = pre[i].getOrDefault(name.charAt(i), 0);
                pre[i].put(name.charAt(i), c + 1);

                c = post[i].getOrDefault(name.charAt(name.length() - i - 1), 0);
                post[i].put(name.charAt(name.length() - i - 1), c + 1);
            }
        }
    }

    /**
     * returns the most common prefix of an set of strings from the constructor
     *
     * @return most common prefix found
     */
    public String getMostCommonPrefix() {
        String prefix = "";
        for (int i = 0; i < size; i++) {
            Integer max = 0;
            Character top = ' ';
            for (Character ch : pre[i].keySet()) {
                if (max >= pre[i].get(ch)) {
                    continue;
                }

                top = ch;
                max = pre[i].get(ch);
            }

            // A position is kept only if its top character appears in more than half of names,
            // null and empty entries included. For {"abx", "aby", "cz"} this gives "ab", since no
            // count at position 2 exceeds 1. Ties keep whichever key the HashMap yields first.
            if (max <= names.length / 2) {
                break;
            }

            prefix += top;
        }
        return prefix;
    }

    /**
     * returns the most common postfix of an set of strings from the constructor
     *
     * @return most common postfix found
     */
    public String getMostCommonPostfix() {
        String postfix = "";
        for (int i = 0; i < size; i++) {
            Integer max = 0;
            Character top = ' ';
            for (Character ch : post[i].keySet()) {
                if (max >= post[i].get(ch)) {
                    continue;
                }

                top = ch;
                max = post[i].get(ch);
            }

            if (max <= names.length / 2) {
                break;
            }

            // Prepending keeps the postfix in reading order.
            postfix = top + postfix;
        }
        return postfix;
    }

    /**
     * returns the average length of the non-empty strings from the constructor, plus one
     *
     * @return average length plus one
     */
    private int getAvrageSize() {
        int count = 0;
        int avr = 0;
        for (String name : names) {
            if (name == null || name.isEmpty()) {
                continue;
            }

            avr += name.length();
            count++;
        }

        return (count > 0) ? (avr / count) + 1 : avr + 1;
    }
}
