package oracle.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jdbc.stub.Server;

/** The Oracle database stand-in, reached through DriverManager with an Oracle thin URL. */
class OracleDriverTest {

    @TempDir
    static Path dir;
    static org.h2.tools.Server server;
    static String url;

    @BeforeAll
    static void start() throws SQLException {
        server = Server.start(0, dir.toString());
        url = "jdbc:oracle:thin:@localhost:" + server.getPort() + "/xe";
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void tableShowsInDictionaryWithOracleTypes() throws SQLException {
        try (Connection c = DriverManager.getConnection(url, "hr", "hr"); Statement st = c.createStatement()) {
            assertTrue(c instanceof OracleConnection);
            assertEquals("HR", c.getSchema());
            st.execute("create table emp (id number(6) primary key, name varchar2(30) not null, hired date,"
                    + " notes clob, boss number(6) references emp(id))");
            List<String> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("select table_name from all_tables where owner = user")) {
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
            assertEquals(List.of("EMP"), rows);
            rows.clear();
            try (ResultSet rs = st.executeQuery("select column_name, data_type, nullable from all_tab_columns"
                    + " where owner = 'HR' and table_name = 'EMP' order by column_id")) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
                }
            }
            assertEquals(List.of("ID NUMBER N", "NAME VARCHAR2 N", "HIRED DATE Y", "NOTES CLOB Y", "BOSS NUMBER Y"),
                    rows);
            try (ResultSet rs = st.executeQuery("select name, hired from emp")) {
                assertEquals("VARCHAR2", rs.getMetaData().getColumnTypeName(1));
                assertEquals("DATE", rs.getMetaData().getColumnTypeName(2));
            }
            try (ResultSet rs = st.executeQuery("select k.column_name, p.constraint_type from all_constraints c"
                    + " join all_cons_columns k on k.constraint_name = c.constraint_name"
                    + " join all_constraints p on p.constraint_name = c.r_constraint_name"
                    + " where c.table_name = 'EMP' and c.constraint_type = 'R'")) {
                assertTrue(rs.next());
                assertEquals("BOSS P", rs.getString(1) + " " + rs.getString(2));
            }
            try (ResultSet rs = st.executeQuery("select dbms_metadata.get_ddl('TABLE', 'EMP') from dual")) {
                assertTrue(rs.next());
                String ddl = rs.getString(1);
                assertTrue(ddl.startsWith("CREATE TABLE \"HR\".\"EMP\""), ddl);
                assertTrue(ddl.contains("\"NAME\" VARCHAR2(30) NOT NULL ENABLE"), ddl);
                assertTrue(ddl.contains("FOREIGN KEY (\"BOSS\") REFERENCES \"HR\".\"EMP\" (\"ID\")"), ddl);
            }
        }
    }

    @Test
    void urlFormsReachOneDatabaseAndWrongPasswordIsRefused() throws SQLException {
        DriverManager.getConnection("jdbc:oracle:thin:scott/tiger@//127.0.0.1:" + server.getPort() + "/orcl").close();
        DriverManager.getConnection("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=127.0.0.1)(PORT="
                + server.getPort() + "))(CONNECT_DATA=(SERVICE_NAME=ORCL)))", "scott", "tiger").close();
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + server.getPort() + ":orcl",
                        "scott", "lion"));
        assertEquals(1017, e.getErrorCode());
    }
}
