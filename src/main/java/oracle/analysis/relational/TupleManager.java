package oracle.analysis.relational;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Keeps, for each table, the columns that are mapped to levels, and tells whether
 * a level is the lowest one of its hierarchy.
 */
public class TupleManager
	{
		// for each table, keep the columns that are mapped to levels, for example:
		// geo -> (city, area, state), time -> (year, month) ...
		private HashMap<String, ArrayList<String>> tableToColumnLevelMap= new HashMap<String, ArrayList<String>>();  

		public void addNewTableLevels(String table, ArrayList<String> levelColumnsFromBase)
			{
				// Adding the same table again replaces its earlier level list.
				tableToColumnLevelMap.put(table, levelColumnsFromBase);
			}

		public boolean isLevelLowesetInHier(String hier, String level)
			{
				// The hierarchy name is looked up as a table key, so an unknown or empty hierarchy
				// gives false.
				ArrayList<String> levels= tableToColumnLevelMap.get(hier);
				if (levels == null || levels.size() <1)
					return false;

				// Index 0 counts as the lowest level, so lists must be added in order from the
				// base upward, as in (city, area, state).
				String lowest= levels.get(0);

				return level.equals(lowest) ? true : false;  // the lowest level in the hier list should be the 1st level
			}

		public void print()
			{
				System.out.println("Tuple Manager:");
				for (String table : tableToColumnLevelMap.keySet())
					{
						System.out.println(table + ":" + Arrays.toString(tableToColumnLevelMap.get(table).toArray()));
					}
			}

	}
