/*
 * Stages rows in a temporary pipe-delimited file and bulk-loads it into a PostgreSQL table through
 * the driver's COPY FROM STDIN. Calls must run in order: openWriter creates the file and sets path
 * and out, write or writeWithNull append one line per row, closeWriter flushes, and a loadTable
 * variant then streams the file named by path over the DBConnect connection and deletes it. SEP
 * and the delimiter in the COPY query must stay the same character.
 */
package global.database;

import global.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class DataWriter {
   DBConnect mycon;
   String cStr = "";
   /**
    * openWriter overwrites this with the staged file's full path; loadTable reads and deletes
    * whatever file it names.
    */
   String path = "./temp/";
   BufferedReader br = null;
   BufferedWriter out = null;
   String SEP = "|";

   // Constructor
   public DataWriter(DBConnect conn) throws Exception {
      this.mycon = conn;
   }

   // Open Writer
   public String openWriter() throws Exception {
      String name = "", label = "1";
      try {
         label = "2";
         this.path = "C:\\temp\\";
         File fp = new File(path);
         System.out.println("Created temporary file: "+fp.getAbsolutePath());
         label = "3";
         if (!fp.exists()) {
            fp.mkdir();
            System.out.println("Created dir: "+fp.getAbsolutePath());
         }
         label = "4";
         // The name is BUF, a unique middle part chosen by the JDK, then .DAT; deleteOnExit below
         // also removes the file when the JVM ends if loadTable has not already.
         File f = File.createTempFile("BUF", ".DAT", fp);
         label = "5";
         name = f.getName();
         f.deleteOnExit();
         label = "6";
         this.path += f.getName();
         // Each backslash is doubled, so C:\temp\BUF1.DAT becomes C:\\temp\\BUF1.DAT; FileWriter
         // here and FileReader and delete in loadTable all use this form.
         this.path = path.replace("\\", "\\\\");
         label = "7";
         this.out = new BufferedWriter(new FileWriter(this.path));
         return name;
      } catch (Exception e) {
         // label holds the last step reached, so a failure creating the FileWriter reports label=7
         // with name set, while a failure before createTempFile reports an empty name.
         throw (new Exception("Cannot open file " + name + ": label=" + label + ":" + e.getMessage()));
      }
   }

   // Close Writer
   public void closeWriter() {
      try {
         out.flush();
         out.close();
      } catch (Exception e) {
         System.out.println(e.toString());
      }
   }

   /**
    * Works on the given path, not on the staged file; returns false when the file is missing or
    * the delete fails.
    */
   public boolean delete(String path) {
      File f = new File(path);
      boolean deleted = false;
      if (f.exists()) {
         deleted = f.delete();
      }
      return deleted;
   }

   public void write(Object[] values) {
      String rec = "", s = "";
      // Each value's toString is joined with SEP, so {1, "a", 2.5} gives 1|a|2.5 and a newline; a
      // null element throws NullPointerException here, outside the try. Values must not contain |
      // or a line break, since COPY reads those as column or row boundaries.
      for (Object o:values) {
         rec += s+o.toString();
         s = SEP;
      }
      rec += "\n";
      try {
         // Write errors are printed, not thrown, so the caller gets no signal that a row was lost.
         this.out.write(rec);
      } catch (Exception e) {
         System.out.println(e.toString());
      }
   }
   
   /**
    * A null value becomes COPY's null marker \N, so that it loads as NULL.
    */
   public void writeWithNull(Object[] values) {
      String rec = "", s = "";
      for (Object o:values) {
         rec += s+(o == null ? "\\N" : o.toString());
         s = SEP;
      }
      rec += "\n";
      try {
         this.out.write(rec);
      } catch (Exception e) {
         System.out.println(e.toString());
      }
   }

   public boolean loadTable(String table) {
      return loadTable(table, null, false);
   }

   public boolean loadTable(String table, String columnString) {
      return loadTable(table, columnString, false);
   }

   public boolean loadTable(String table, boolean append) {
      return loadTable(table, null, append);
   }

   /**
    * A given columnString is wrapped in parentheses so COPY fills only those columns, e.g.
    * "id,name" gives COPY t (id,name) FROM STDIN. Without append the table is emptied through
    * truncateTable first, and a false result there skips the copy and returns false.
    */
   public boolean loadTable(String table, String columnString, boolean append) {
      if (columnString == null) {
         columnString = "";
      } else {
         columnString = " (" + columnString + ") ";
      }
      try (BufferedReader din = new BufferedReader(new FileReader(this.path))) {
         Date start = new Date();
         File f = new File(this.path);
         String query = "COPY " + table + columnString + " FROM STDIN WITH DELIMITER '|'";
         // The cast needs getConnection to return an object implementing the driver's
         // BaseConnection; anything else throws ClassCastException, which ends in the catch and
         // false.
         CopyManager man = new CopyManager((BaseConnection) mycon.getConnection());
         if (append || mycon.truncateTable(table)) {
            System.out.print("Copy data from "+f.getName()+" into table : " + table);
            man.copyIn(query, din);
            din.close();
            // The staged file is removed only after a successful copy; on failure it stays at path
            // and can be loaded again.
            f.delete();
            System.out.println(" Done!"+Util.diff(start));
            return true;
         } else {
            return false;
         }
      } catch (Exception e) {
         // Every failure, from a missing file to an SQL error, is reported as false rather than
         // thrown.
         System.out.println(e);
         System.out.println("Error loading table : " + table + ", column:" + columnString);
         return false;
      }
   }
}
