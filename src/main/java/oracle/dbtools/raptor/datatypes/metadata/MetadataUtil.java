package oracle.dbtools.raptor.datatypes.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.BindingMode;

/**
 * Reads the signatures of programs from the data dictionary ({@code ALL_ARGUMENTS}).
 */
public final class MetadataUtil {
    /**
     * Parameters 2 and 3 select a standalone program named name, and only when call is null.
     * Parameters 4 and 5 select call inside package name. data_level = 0 keeps top-level arguments
     * and leaves out the attributes of composite types.
     */
    private static final String ARGUMENTS = "select package_name, object_name, overload, argument_name, position,"
            + " data_type, in_out from all_arguments where owner = ?"
            + " and ((package_name is null and object_name = ? and ? is null) or (package_name = ? and object_name = ?))"
            + " and data_level = 0 order by package_name, object_name, overload, position";

    private MetadataUtil() {
    }

    /**
     * @param name     the program, or the package holding it
     * @param call     the program in the package, or null for a standalone program
     * @param overload the overload wanted, or null for all
     * @return the programs found, by identifier; empty when there is none
     */
    public static Map<ProgMetadata.ProgIdentifier, ProgMetadata> getProgMetadata(Connection conn, String name,
            String owner, String call, Integer overload) throws SQLException {
        Map<ProgMetadata.ProgIdentifier, ProgMetadata> programs = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(ARGUMENTS)) {
            // Bind order follows the placeholders: owner, name, call, name, call.
            ps.setString(1, owner);
            ps.setString(2, name);
            ps.setString(3, call);
            ps.setString(4, name);
            ps.setString(5, call);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String overloadText = rs.getString("overload");
                    // OVERLOAD is text, and it is null for a program that is not overloaded.
                    // Non-numeric text throws NumberFormatException.
                    Integer found = overloadText == null ? null : Integer.valueOf(overloadText.trim());
                    // When an overload is requested, rows whose overload is null are skipped.
                    if (overload != null && !overload.equals(found)) {
                        continue;
                    }
                    // The id takes the owner passed in, not one read from the row, so rows of the
                    // same program group under one key.
                    ProgMetadata.ProgIdentifier id = new ProgMetadata.ProgIdentifier(owner,
                            rs.getString("package_name"), rs.getString("object_name"));
                    int position = rs.getInt("position");
                    String mode = rs.getString("in_out");
                    // Position 0 is a function's result, whatever in_out says. Any mode other than
                    // IN/OUT or OUT, null included, binds as IN.
                    BindingMode binding = position == 0 ? BindingMode.RETURN
                            : "IN/OUT".equals(mode) ? BindingMode.IN_OUT : "OUT".equals(mode) ? BindingMode.OUT
                                    : BindingMode.IN;
                    // Every program in the map has at least one signature, and every signature has
                    // at least one argument.
                    programs.computeIfAbsent(id, i -> new ProgMetadata()).signature(found)
                            .add(new ArgMetadata(rs.getString("argument_name"), position, rs.getString("data_type"), binding));
                }
            }
        }
        return programs;
    }
}
