/*
 * Unit tests for DataTable, DataView and DataSet on small in-memory tables. table() builds a new
 * three-row table (b,2), (a,1), (c,3) each time it is called, so changes made by one check do not
 * leak into the next.
 */
package global.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;

public class DataTableTest {
   static DataTable table() {
      return new DataTable("t").addColumns("name,val").setData(new Object[][] { { "b", 2 }, { "a", 1 }, { "c", 3 } });
   }

   @Test
   public void dataTable() {
      DataTable dt = new DataTable("x").addColumns("k");
      dt.setData(new Object[][] { { "B" }, { null }, { "A" }, { "B" } });
      // sort returns row indexes with nulls last in both directions: ascending gives A(2), B(0),
      // B(3), null(1); descending gives B(3), B(0), A(2), null(1), so it is not a plain reversal.
      assertArrayEquals(new int[] { 2, 0, 3, 1 }, dt.sort("k ASC"));
      assertArrayEquals(new int[] { 3, 0, 2, 1 }, dt.sort("k DESC"));
      // Sorting only rows 1 and 3 with no direction puts B(3) before null(1).
      assertArrayEquals(new int[] { 3, 1 }, dt.sort(new int[] { 1, 3 }, "k", null));
      assertNull(dt.sort("nope ASC"));
      // With true the match ignores case, so "b" finds both B rows, 0 and 3.
      assertEquals(Arrays.asList(0, 3), dt.select("k", "b", true));
      assertEquals(Arrays.asList(), dt.select("k", "b", false));

      DataTable t = table();
      // The string "2" matches the Integer 2, while the char 'b' does not match the string "b".
      assertTrue(t.checkDataExists("val", "2"));
      assertFalse(t.checkDataExists("name", 'b'));
      assertTrue(t.checkDataExists(new int[] { 0 }, "name", "b", "val", 3));
      // A null value does not match val 1, while the string "1" does.
      assertFalse(t.checkDataExists(new String[] { "name", "val" }, new Object[] { "a", null }));
      assertTrue(t.checkDataExists(new String[] { "name", "val" }, new Object[] { "a", "1" }));
      assertEquals(3, t.findFirstData("name", "c", "val", 0));
      assertEquals("none", t.findFirstDataStr("name", "z", "val", "none"));
      assertEquals(1, t.findFirstData(new String[] { "name", "val" }, new Object[] { "a", 1 }, "val", 0));
      // With an order the keys are still row indexes into the table
      assertEquals("[2]", t.selectDataRow(new int[] { 2, 1 }, "name", "c").keySet().toString());
      assertEquals("[2]", t.selectDataRow(new int[] { 2, 1 }, new String[] { "name" }, new Object[] { "c" }).keySet().toString());

      TreeMap<Integer, Object[]> rows = new TreeMap<Integer, Object[]>();
      rows.put(0, new Object[] { "B", 20 });
      rows.put(1, new Object[] { "A" });
      // Only one row is counted and changed: row 0 becomes B, and row 1's one-element array leaves
      // it as "a".
      assertEquals(1, t.updateDataRow(rows));
      assertEquals("B", t.getRowData(0, "name"));
      assertEquals("a", t.getRowData(1, "name"));

      // The copy is independent: changing its row 0 leaves t unchanged.
      DataTable copy = t.copy("u");
      copy.setRowData(0, "name", "changed");
      assertEquals("B", t.getRowData(0, "name"));
      // A row shorter than the column list is still added, so the count is 4.
      copy.addRow(new Object[] { "d", 4 }).addRow(new Object[] { "too short" });
      assertEquals(4, copy.getRowCount());
      // All four rows of the copy are appended after t's three, so the copy's row 0 is at index 3,
      // giving 7 rows.
      t.importRows(copy);
      assertEquals("changed", t.getRowData(3, "name"));
      assertEquals(7, t.getRowCount());

      DataTable e = new DataTable("e").addColumns("s,d,n");
      e.addRow(new Object[] { "x\"y", Util.aToDate("15/06/2020"), 1 }).addRow(new Object[] { null, null, 22 });
      // Worked export: #ROWID# gives the 1-based row number, strings are double-quoted with \"
      // inside, dates become '2020-06-15', "%03d" formats numbers, nulls are empty, and the
      // unknown column "missing" drops out of header and rows.
      assertEquals("\"#\",\"s\",\"d\",\"n\"\n1,\"x\\\"y\",'2020-06-15',001\n2,,,022",
            e.export(new String[] { "#", "s", "d", "n", "x" }, new String[] { "#ROWID#", "s", "d", "n", "missing" }, new String[] { "", "", "", "%03d", "" }, ",", true));
      assertEquals("name | val\nc | 3", table().print(new int[] { 2 }));
      assertEquals("<t>\n\t<tableRow>\n\t\t<name>a</name>\n\t\t<val>1</val>\n\t</tableRow>\n</t>", table().printXml(new int[] { 1 }));
      // The unknown column "nope" is skipped and every value is quoted as text.
      assertEquals("[\n{name:'b',val:'2'}\n,{name:'c',val:'3'}]", table().printJQSource(new String[] { "name", "nope", "val" }, new int[] { 0, 2 }));
   }

   @Test
   public void dataView() {
      DataTable t = table();
      DataView dv = new DataView(t);
      // Sorting the view leaves the table as it is: view row 0 is "c", stored at table row 2.
      dv.sort("name DESC");
      assertEquals("c", dv.getRowData(0, "name"));
      assertEquals(2, dv.getRowRawInd(0));
      assertEquals("\"#\",\"name\"\n1,c\n2,b\n3,a", dv.export(new String[] { "#", "name" }, new String[] { "#ROWID#", "name" }, null, ",", false));
      // Without headings the export still starts with an empty header line, and rows keep table
      // order.
      assertEquals("\n1,b\n2,a\n3,c", t.export(null, new String[] { "#ROWID#", "name" }, null, ",", false));

      dv = new DataView(t);
      dv.filter("val", "2");
      assertEquals(1, dv.getRowCount());
      ArrayList<Object> values = new ArrayList<Object>();
      dv.bindColumn("name", values);
      assertEquals("[b]", values.toString());
      assertEquals("[c]", t.getColumnData("name", new int[] { 2 }).toString());
      ArrayList<String> v = new ArrayList<String>(), text = new ArrayList<String>();
      dv.bindDropDownList("val", "name", v, text);
      assertEquals("[2] [b]", v + " " + text);
      assertTrue(dv.checkDataExists("name", "b"));
      assertFalse(dv.checkDataExists("name", "a"));

      dv.filter(new String[] { "name", "val" }, new Object[] { "a", 1 });
      dv.sort("name ASC");
      // Writing through view row 0 changes the table's row 1, the only "a" row.
      dv.setRowData(0, "val", 10);
      assertEquals(10, t.getRowData(1, "val"));

      // init replays the filter and the sort on a new table
      DataTable t2 = table().setName("t2");
      t2.addRow(new Object[] { "a", 10 });
      dv.filter(new String[] { "name", "val" }, new Object[] { "a", 10 });
      dv.sort("name DESC");
      dv.init(t2);
      // The view takes the new table's name followed by "View".
      assertEquals("t2View", dv.getName());
      assertEquals("name | val\na | 10", dv.print());
      // Raw index 3 is the row appended to t2, the only one that matches a,10.
      assertEquals(3, dv.getRowRawInd(0));
      dv.filter("name", "z");
      assertEquals(0, dv.getRowCount());
   }

   @Test
   public void dataSet() {
      DataSet ds = new DataSet("ds");
      DataTable first = table();
      ds.addTable(first);
      ds.addTable("a");
      // Adding a second table named "t" leaves the first with no columns, and the set's "t" then
      // holds the new data.
      ds.addTable(new DataTable("t").addColumns("k").setData(new Object[][] { { 1 } }));
      assertEquals(0, first.getColumnCount());
      // getTable finds "a" under "A", since the lookup ignores case.
      ds.getTable("A").addColumns("x");
      assertEquals("<ds>\n<a>\n</a>\n<t>\n\t<tableRow>\n\t\t<k>1</k>\n\t</tableRow>\n</t>\n</ds>", ds.printXml());
      ds.removeTable("a");
      assertFalse(ds.containTable("a"));
      assertNull(ds.getTable("a"));
      ds.clear();
      assertFalse(ds.containTable("t"));
   }
}
