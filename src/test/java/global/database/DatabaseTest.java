/*
 * Integration tests for the database layer against the PostgreSQL database that TestDatabase
 * rebuilds once before the class, so all tests in the class share its rows. Each test gets a
 * connection set to the "test" client through TestDatabase.connect. It then calls a DBConnect,
 * BaseDBConnect or ProjDBConn method and checks both the return value and the rows read back with
 * TestDatabase.value. Tests that read results attach a DataSet with setDataSet first, because
 * query methods put their tables there under the given name.
 */
package global.database;

import static global.database.TestDatabase.FOLDER;
import static global.database.TestDatabase.connect;
import static global.database.TestDatabase.execute;
import static global.database.TestDatabase.value;
import static org.junit.Assert.*;

import global.controls.WebPage;
import global.util.Authentication;
import global.util.DataSet;
import global.util.DataTable;
import global.util.Util;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import project.ProjDBConn;

public class DatabaseTest {
   @BeforeClass
   public static void createDatabase() throws Exception {
      TestDatabase.recreate();
   }

   /**
    * Implements the interface with a dynamic proxy in which every method returns answer applied to
    * the call's first argument, or to null when there are no arguments; WebPage calls only
    * getInitParameter and getAttribute on these.
    */
   @SuppressWarnings("unchecked")
   static <T> T proxy(Class<T> type, Function<Object, Object> answer) {
      return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (p, m, args) -> answer.apply(args == null ? null : args[0]));
   }

   @Test
   public void connection() throws Exception {
      // The "test" client's properties file under FOLDER describes a working database.
      ProjDBConn conn = connect(new ProjDBConn());
      assertTrue(conn.openConnection());

      DBConnect missing = new DBConnect();
      // No properties file for the client under FOLDER, so openConnection returns false and keeps
      // the reason in getErrorMsg.
      missing.setClientName("nosuch", FOLDER);
      assertFalse(missing.openConnection());
      assertTrue(missing.getErrorMsg().startsWith("Properties file not found"));

      DBConnect other = new DBConnect();
      // The "other" client's properties name an ORACLE type, which openConnection reports as an
      // unknown database type.
      other.setClientName("other", FOLDER);
      assertFalse(other.openConnection());
      assertEquals("Database connection error: Unknown database type: (ORACLE)", other.getErrorMsg());

      // A web page's DatabaseURL application parameter, with (and) for &, and its session's user
      Authentication auth = new Authentication();
      auth.setAuthorised("webuser", "7", "ADMIN");
      assertTrue(auth.isUserAdmin());
      BaseDBConnect web = connect(new BaseDBConnect());
      // The context answers only DatabaseURL, spelling "&" as "(and)", and the session hands back
      // auth for any attribute name.
      web.setJspPage(new WebPage(proxy(ServletContext.class,
            name -> "DatabaseURL".equals(name) ? TestDatabase.URL + "(and)password=" : null),
            proxy(HttpSession.class, name -> auth), web));
      assertTrue(web.openConnection());
      // The URL the driver reports shows the page parameter was used, with "(and)" turned back
      // into "&".
      assertEquals(TestDatabase.URL + "&password=", web.getConnection().getMetaData().getURL());
      // created_by records the session's user "webuser"; without a page the same column holds
      // "other", as the users test checks.
      assertTrue(web.updateUser("viaweb", "pw", "", "", null));
      assertEquals("webuser", value("SELECT created_by FROM app_user WHERE user_name='viaweb'"));
   }

   @Test
   public void users() throws Exception {
      BaseDBConnect conn = connect(new BaseDBConnect());
      assertTrue(conn.updateUser("Alice", "pw1", "Alice", "Smith", null));
      // Names match case-insensitively, so this updates Alice's row: empty strings leave password
      // and first name as they were and only the last name changes.
      assertTrue(conn.updateUser("ALICE", "", "", "Jones", null));
      assertEquals(1L, value("SELECT count(*) FROM app_user WHERE upper(user_name)='ALICE'"));
      assertEquals("Alice Jones pw1 other", value("SELECT first_name||' '||last_name||' '||app_password||' '||created_by FROM app_user WHERE user_name='Alice'"));
      String[] pwd = new String[1];
      // The lower-case name still finds the row; the password comes back through the one-element
      // array.
      assertTrue(conn.getUserPassword("alice", pwd));
      assertEquals("pw1", pwd[0]);

      assertTrue(conn.updateUser("alice", "", "", "", Util.add(new Date(), Calendar.DAY_OF_MONTH, 1)));
      conn.getUserPassword("alice", pwd);
      assertEquals("pw1", pwd[0]);
      // An expiry date a day ahead still returns the password; two days back makes getUserPassword
      // answer "_EXPIRED", and an unknown user gets "_NULL_".
      assertTrue(conn.updateUser("alice", "", "", "", Util.add(new Date(), Calendar.DAY_OF_MONTH, -2)));
      conn.getUserPassword("alice", pwd);
      assertEquals("_EXPIRED", pwd[0]);
      conn.getUserPassword("bob", pwd);
      assertEquals("_NULL_", pwd[0]);
   }

   @Test
   public void processLog() throws Exception {
      BaseDBConnect conn = connect(new BaseDBConnect());
      DataSet ds = new DataSet();
      conn.setDataSet(ds);
      assertTrue(conn.logProcess("one", "test", "7"));
      // The trailing 0 stores display_flag 0, which getJobLog leaves out: only "one" and "two"
      // come back, newest first.
      assertTrue(conn.logProcess("hidden", "test", "7", 0));
      assertTrue(conn.logProcess("two", "test", "7"));

      // The second argument is text carrying a second statement, yet the call returns both rows
      // and log_table is still there for the queries that follow.
      assertTrue(conn.getJobLog("7", "1; DROP TABLE log_table", "log"));
      DataTable log = ds.getTable("log");
      assertEquals(2, log.getRowCount());
      assertEquals("two", log.getRowData(0, "message"));
      assertEquals("one", log.getRowData(1, "message"));
      // With 1 as the second argument only one row comes back.
      assertTrue(conn.getJobLog("7", 1, "log"));
      assertEquals(1, ds.getTable("log").getRowCount());

      // getLogTable takes a raw condition and includes hidden rows: "two hidden one", newest
      // first.
      assertTrue(conn.getLogTable("jobid=7", "10", "all"));
      // Strips the brackets and commas of the list's toString to leave space-separated messages.
      assertEquals("two hidden one", ds.getTable("all").getColumnData("message", null).toString().replaceAll("[\\[\\],]", ""));
      assertTrue(conn.getJobLogTable("display_flag=0", "10", "log_table", "job"));
      assertEquals("hidden", ds.getTable("job").getRowData(0, "message"));
   }

   @Test
   public void processRegistry() throws Exception {
      ProjDBConn conn = connect(new ProjDBConn());
      String[] status = new String[1];
      int[] count = new int[1];
      conn.startZincProcess("11", 100, "test", "U1", "P", "a b");
      conn.checkProcessStatus("U1", status);
      assertEquals("RUNNING", status[0]);
      // The count for job "12" is one higher than for job "11", so the process registered under
      // job 11 is counted for other jobs but not for its own.
      conn.checkRunningJob("11", count);
      int own = count[0];
      conn.checkRunningJob("12", count);
      assertEquals(own + 1, count[0]);

      assertTrue(conn.finishedZincProcess("test", "U1"));
      conn.checkProcessStatus("U1", status);
      assertEquals("DONE", status[0]);

      conn.startZincProcess("11", 100, "test", "U2", "P", "");
      // A first argument of "other" leaves U2 running, while an empty one stops it.
      conn.stopZincProcess("other", "U2");
      conn.checkProcessStatus("U2", status);
      assertEquals("RUNNING", status[0]);
      conn.stopZincProcess("", "U2");
      conn.checkProcessStatus("U2", status);
      assertEquals("STOPPED", status[0]);

      conn.startZincProcess("11", 100, "test", "U3", "P", "");
      // The apostrophe in the message is stored unchanged in error_msg.
      assertTrue(conn.erroredZincProcess("test", "U3", "it's broken"));
      conn.checkProcessStatus("U3", status);
      assertEquals("ERROR", status[0]);
      assertEquals("it's broken", value("SELECT error_msg FROM pgagent.zinprocess WHERE process_uid='U3' AND finished_time IS NOT NULL"));
   }

   @Test
   public void metadata() throws Exception {
      BaseDBConnect conn = connect(new BaseDBConnect());
      DataSet ds = new DataSet();
      conn.setDataSet(ds);
      // The pattern "app%" matches only app_user.
      assertTrue(conn.getTableNames("app%", "tables"));
      assertEquals("[app_user]", ds.getTable("tables").getColumnData("TABLE_NAME", null).toString());
      // The upper-case table name still finds the columns.
      assertTrue(conn.getColumnNames("APP_USER", "cols"));
      assertTrue(ds.getTable("cols").checkDataExists("COLUMN_NAME", "app_password"));
      // getColumnNames2 lists the columns in table order.
      assertTrue(conn.getColumnNames2("log_table", "cols2"));
      assertEquals("[id, created_time, whence, message, jobid, display_flag]", ds.getTable("cols2").getColumnData("COLUMN_NAME", null).toString());
      assertTrue(conn.tableExists("app_user"));
      assertFalse(conn.tableExists("no_such_table"));

      execute("INSERT INTO project_param(project_id,param_type,param_name,char_val) VALUES (3,'PROJ_ATT','color','red'),(4,'PROJ_ATT','size','L')");
      DataTable att = new DataTable("att");
      // Only project 3's row is returned, not project 4's.
      assertTrue(conn.getProjectAttributeTable("3", att));
      assertEquals(1, att.getRowCount());
      // The page has neither servlet context nor session; reading project attributes through it
      // touches only the connection.
      conn.setJspPage(new WebPage(null, null, conn));
      assertEquals("red", conn.getProjectAttribute("3", "color", "none"));
      // "size" belongs to project 4, so project 3 yields the default.
      assertEquals("none", conn.getProjectAttribute("3", "size", "none"));

      execute("INSERT INTO customer_summary(cust_sys_key) VALUES (1),(2)");
      assertTrue(conn.emptyTable("DELETE FROM customer_summary WHERE cust_sys_key=1"));
      assertEquals(1L, value("SELECT count(*) FROM customer_summary"));
      // runStatement executes whatever prepared statement is in the statement field.
      conn.statement = conn.getConnection().prepareStatement("INSERT INTO customer_summary(cust_sys_key) VALUES (3)");
      assertTrue(conn.runStatement());
      assertEquals(2L, value("SELECT count(*) FROM customer_summary"));
      assertTrue(conn.truncateTable("customer_summary"));
      assertEquals(0L, value("SELECT count(*) FROM customer_summary"));
      // A missing table gives false instead of an exception.
      assertFalse(conn.truncateTable("no_such_table"));
   }

   @Test
   public void bulkLoad() throws Exception {
      BaseDBConnect conn = connect(new BaseDBConnect());
      conn.openConnection();
      execute("INSERT INTO customer_cluster_summary(cust_sys_key) VALUES (99)");
      // Rows are buffered between openWriter and closeWriter, and loadTable then copies the buffer
      // into the table.
      DataWriter dw = new DataWriter(conn);
      dw.openWriter();
      dw.write(new Object[] { 1, 2, 3L, 4, 5.5 });
      dw.write(new Object[] { 1, 2, 4L, 4, 6 });
      dw.closeWriter();
      // Without the flag the load replaces the existing rows: 99 is gone and the third values 3
      // and 4 land in cust_sys_key.
      assertTrue(dw.loadTable("customer_cluster_summary"));
      assertEquals("3,4", value("SELECT string_agg(cust_sys_key::text,',' ORDER BY 1) FROM customer_cluster_summary"));

      dw.openWriter();
      dw.write(new Object[] { 1, 2, 5L, 4, 7 });
      dw.closeWriter();
      // With true the rows are appended: 3,4 then 5.
      assertTrue(dw.loadTable("customer_cluster_summary", true));
      assertEquals("3,4,5", value("SELECT string_agg(cust_sys_key::text,',' ORDER BY 1) FROM customer_cluster_summary"));

      dw.openWriter();
      // writeWithNull turns nulls into SQL NULLs, loaded into the three named columns in order.
      dw.writeWithNull(new Object[] { null, null, "x" });
      dw.closeWriter();
      assertTrue(dw.loadTable("project_param", "project_id,char_val,created_by"));
      assertEquals("1", value("SELECT count(*)::text FROM project_param WHERE project_id IS NULL AND char_val IS NULL AND created_by='x'"));
   }
}
