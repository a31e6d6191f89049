/*
 * Renders a JDBC result set as a self-contained HTML page. It builds a table with a header row of
 * escaped column names, then one row per record in which each cell holds the escaped string form
 * of the value. The fixed prolog supplies the page head, the styling and a small script that
 * filters rows by the text typed in a search box. The prolog ends inside an open header row, so
 * render appends the header cells straight after it. For each record the inherited jsCallback runs
 * first, and silent mode drops the row markup. At most 10000 rows are rendered.
 */
package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.raptor.utils.DataTypesUtil;

class HtmlRenderer extends TableRenderer {

	public HtmlRenderer(BackgroundParser parser) {
		super(parser);
	}

	/**
	 * The text stops right after an opened <tr> inside <thead>, so render must append the <th>
	 * cells and then close with </tr></thead>. The embedded search function shows or hides the
	 * rows of the tbody with id data according to the search box text. delayedSearch restarts a
	 * 500 ms timer on each keyup, so filtering runs only once typing pauses.
	 */
	final static String prolog = 
			 "<!DOCTYPE html>\n" + 
			"<html>\n" + 
			"\n" + 
			"<head>\n" + 
			"  <meta charset='Cp1252'>\n"+
			"  \n" + 
			"  <title>Result Data</title>\n" + 
			"  \n" + 
			"  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" + 
			"\n" + 
			"  \n" + 
			"  <style>\n" + 
			"  * { \n" + 
			"    margin: 0; \n" + 
			"    padding: 0; \n" + 
			"  }\n" + 
			"  body { \n" + 
			"    font: 14px/1.4 Palatino, Serif; \n" + 
			"  }\n" + 
			"  \n" + 
			"  /* \n" + 
			"  Generic Styling, for Desktops/Laptops \n" + 
			"  */\n" + 
			"  table { \n" + 
			"    width: 100%; \n" + 
			"    border-collapse: collapse; \n" + 
			"  }\n" + 
			"  /* Zebra striping */\n" + 
			"  tr:nth-of-type(odd) { \n" + 
			"    background: #eee; \n" + 
			"  }\n" + 
			"  th { \n" + 
			"    background: #333; \n" + 
			"    color: white; \n" + 
			"    font-weight: bold; \n" + 
			"  }\n" + 
			"  td, th { \n" + 
			"    padding: 6px; \n" + 
			"    border: 1px solid #9B9B9B; \n" + 
			"    text-align: left; \n" + 
			"  }\n" + 
			"  @media \n" + 
			"  only screen and (max-width: 760px),\n" + 
			"  (min-device-width: 768px) and (max-device-width: 1024px)  {\n" + 
			"    table, thead, tbody, th, td, tr { display: block; }\n" + 
			"    thead tr { position: absolute;top: -9999px;left: -9999px;}\n" + 
			"    tr { border: 1px solid #9B9B9B; }\n" + 
			"    td { border: none;border-bottom: 1px solid #9B9B9B; position: relative;padding-left: 50%; }\n" + 
			"    \n" + 
			"    td:before { position: absolute;top: 6px;left: 6px;width: 45%; padding-right: 10px; white-space: nowrap;}\n" + 
			"    \n" + 
			"    /*\n" + 
			"    Label the data\n" + 
			"    */\n" + 
			"td:nth-of-type(0):before { content: \"COUNTRY_ID\"; }\n" + 
			"td:nth-of-type(1):before { content: \"COUNTRY_NAME\"; }\n" + 
			"td:nth-of-type(2):before { content: \"REGION_ID\"; }\n" + 
			"  }\n" + 
			"  \n" + 
			"  /* Smartphones (portrait and landscape) ----------- */\n" + 
			"  @media only screen\n" + 
			"  and (min-device-width : 320px)\n" + 
			"  and (max-device-width : 480px) {\n" + 
			"    body { \n" + 
			"      padding: 0; \n" + 
			"      margin: 0; \n" + 
			"      width: 320px; }\n" + 
			"    }\n" + 
			"  \n" + 
			"  /* iPads (portrait and landscape) ----------- */\n" + 
			"  @media only screen and (min-device-width: 768px) and (max-device-width: 1024px) {\n" + 
			"    body { \n" + 
			"      width: 495px; \n" + 
			"    }\n" + 
			"  }\n" + 
			"  \n" + 
			"  </style>\n" + 
			"  <!--<![endif]-->\n" + 
			"<script type=\"text/javascript\">\n" + 
			"\n" + 
			"function search(){\n" + 
			"  \n" + 
			"  var s = document.getElementById('search').value;\n" + 
			"\n" + 
			"  rows = document.getElementById('data').getElementsByTagName('TR');\n" + 
			"  for(var i=0;i<rows.length;i++){\n" + 
			"    if ( rows[i].textContent.indexOf(s)>0  || s.length==0 ) {\n" + 
			"\t  rows[i].style.display ='';\n" + 
			"    } else {\n" + 
			"      rows[i].style.display ='none';\n" + 
			"    }\n" + 
			"  }\n" + 
			"}\n" + 
			"\n" + 
			"\n" + 
			"var timer;\n" + 
			"function delayedSearch() {\n" + 
			"\tclearTimeout(timer);\n" + 
			"\tconsole.log('delay-ing')\n" + 
			"    timer = setTimeout(function () {\n" + 
			"\t\tconsole.log('delay-running')\n" + 
			"\t\tsearch();\n" + 
			"    }, 500);\n" + 
			"  }" + 
			"</script>\n" + 
			"</head>\n" + 
			"\n" + 
			"<body>\n" + 
			"<div><input type=\"text\" size=\"30\" maxlength=\"1000\" value=\"\" id=\"search\" onkeyup=\"delayedSearch();\" />"+
			"<input type=\"button\" value=\"Go\" onclick=\"lsearch();\"/> </div>\n"+
			"<table><thead><tr>";
	
	/**
	 * Reads the column names from the metadata, emits the header, then walks the cursor forward,
	 * appending a row of cells per record. The cursor is left wherever the loop stopped; it is not
	 * closed here.
	 */
	@Override
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		StringBuilder grid = new StringBuilder(prolog);
		int cols = rsmd.getColumnCount();
		String[] columnNames = new String[cols];
		// JDBC column indexes start at 1 while the array starts at 0, hence the i - 1 shift.
		for (int i = 1; i <= cols; i++) {
			columnNames[i - 1] = rsmd.getColumnName(i);
		}

		boolean isEvenCol = true;
		// Print column-label row
		for (int i = 0; i < columnNames.length; i++) {
			grid.append("<th>");
			// Escaping keeps a column name containing characters such as < or & from breaking the
			// markup.
			grid.append(Text.escapeHtml(columnNames[i]));
			grid.append("</th>\n");
			isEvenCol = !isEvenCol;
		}
		// The tbody gets id data because that is the element the prolog's search script looks up.
		grid.append("</tr></thead>\r\n<tbody id=\"data\">\r\n\n");

		int line = 0;
		while (rs.next() && line++ < 10000) {
			// The callback runs before the silent check so the script still sees every row. It
			// also receives this renderer as a global and can therefore switch isSilent.
			jsCallback(rs, conn, line);
			if (isSilent) continue;
			grid.append("<tr>\n");
			for (int col = 0; col < columnNames.length; col++) {
				// Cell index col maps to JDBC column col + 1.
				Object o = rs.getObject(1 + col); // 1-based reference
				// The connection is passed along for value types whose string form needs it.
				String s = DataTypesUtil.stringValueChecked(o, conn);
				grid.append("<td>");
				grid.append(Text.escapeHtml(s));
				grid.append("</td>");
			}
			grid.append("</tr>\n");
		}

		// The marker is placed after the rows, still inside tbody, so the closing tags below keep
		// the document well formed.
		if (isSilent) {
			grid.append("... (silent mode)\n");
		}
		grid.append("</tbody></table><!-- SQL:\nselect * from ...--></body></html>");

		return grid.toString();
	}


}
