/*
 * Shared helpers for the database tests. recreate drops and rebuilds segmentation_test from
 * sql/schema.sql, and connect points a connection at the "test" client under FOLDER. execute and
 * value open a new JDBC connection for every call, so their changes are visible at once to the
 * code under test.
 */
package global.database;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Recreates the test database segmentation_test from sql/schema.sql; the client "test" reads
 * src/test/resources/properties/test.properties.
 */
public class TestDatabase {
   public static final String FOLDER = "src/test/resources";
   public static final String CLIENT = "test";
   public static final String URL = "jdbc:postgresql://localhost/segmentation_test?user=postgres";

   public static void recreate() throws Exception {
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/postgres?user=postgres");
           Statement st = c.createStatement()) {
         // FORCE ends any sessions still connected, which would otherwise make the drop fail.
         st.execute("DROP DATABASE IF EXISTS segmentation_test WITH (FORCE)");
         st.execute("CREATE DATABASE segmentation_test");
      }
      // The whole schema file is sent as one statement string.
      execute(new String(Files.readAllBytes(Paths.get("sql/schema.sql"))));
   }

   /**
    * Returns the object it was given, typed as before, so a call can wrap a constructor.
    */
   public static <T extends DBConnect> T connect(T conn) {
      conn.setClientName(CLIENT, FOLDER);
      return conn;
   }

   public static void execute(String sql) throws SQLException {
      try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
         st.execute(sql);
      }
   }

   /** The first column of the first row, or null. */
   public static Object value(String sql) throws SQLException {
      try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
           ResultSet rs = st.executeQuery(sql)) {
         return rs.next() ? rs.getObject(1) : null;
      }
   }
}
