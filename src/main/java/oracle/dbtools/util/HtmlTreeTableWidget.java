/*
 * Collects rows, each with a dotted path id, through append and turns them into one HTML page in
 * render. The page is a table whose header comes from columnNames and whose rows keep the order
 * they were appended in. The first cell of each row is indented four non-breaking spaces per level
 * of its path.
 */
package oracle.dbtools.util;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Text;

/**
 * An HTML table whose rows form a tree: each row has a path id ("0", "0.1", "0.1.3" ...), its depth given by
 * the number of parts, shown as indentation of the first column.
 */
public class HtmlTreeTableWidget {
    /**
     * Must be set before render, which loops over it for the header row; a null array makes render
     * throw.
     */
    public String[] columnNames;
    private final List<String[]> rows = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();

    public void append(String parentId, String[] row, String pathId, String tooltip, String iconSrc) {
        rows.add(row);
        // A null path is stored as the empty string, which renders as depth 0 with an empty row
        // id.
        paths.add(pathId == null ? "" : pathId);
    }

    public String render() {
        StringBuilder ret = new StringBuilder("<html><head><meta charset='UTF-8'></head><body>\n<table border='1'>\n<tr>");
        for (String c : columnNames)
            ret.append("<th>").append(escape(c)).append("</th>");
        ret.append("</tr>\n");
        for (int r = 0; r < rows.size(); r++) {
            String path = paths.get(r);
            // Depth is the number of dots, less one when the path starts with a dot: "0.1.3" has
            // two dots, so depth 2 and eight spaces; "0" and "" give depth 0.
            int depth = path.replaceAll("[^.]", "").length() - (path.startsWith(".") ? 1 : 0);
            ret.append("<tr id='").append(escape(path)).append("'>");
            String[] row = rows.get(r);
            for (int i = 0; i < row.length; i++) {
                ret.append("<td>");
                if (i == 0)
                    ret.append("&nbsp;".repeat(4 * Math.max(depth, 0)));
                ret.append(escape(row[i])).append("</td>");
            }
            ret.append("</tr>\n");
        }
        return ret.append("</table>\n</body></html>\n").toString();
    }

    private static String escape(String s) {
        // A null cell or column name renders as an empty cell instead of failing.
        return s == null ? "" : Text.escapeHtml(s);
    }
}
