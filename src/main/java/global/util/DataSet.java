/*
 * Keeps named DataTable objects in two parallel lists, where tableNames at index i names tables at
 * index i; every add and remove changes both lists together to keep that pairing. Adding a name
 * already present removes and clears the old table first, then appends the new one at the end.
 * printXml wraps each table's XML in an element named after the set.
 */
package global.util;

import java.util.ArrayList;
import java.util.Date;

public class DataSet {
   String name = "";
   ArrayList<String> tableNames = new ArrayList<String>();
   ArrayList<DataTable> tables = new ArrayList<DataTable>();

   public DataSet() {
      // The default name is Table plus the current time down to the second, so two sets made in
      // the same second get the same name.
      String now = Util.dateToStr(new Date(),"yyyyMMddhhmmsszzz");
      name = "Table"+now;
   }
   
   public DataSet(String name) {
      this.name = name;
   }
   
   public void clear() {
      for (DataTable dt:tables) {
         dt.clear();
      }
      tableNames.clear(); tables.clear();
   }

   public void setName(String name) {
      this.name = name;
   }
   
   public String getName() {
      return this.name;
   }
   
   public DataTable getTable(String table) {
      int ind = getTableIndex(table);
      return (ind<0 ? null : tables.get(ind));
   }
   
   /**
    * Matching here ignores case, while containTable, addTable and removeTable use the exact match
    * of List.contains; when absent it prints a message and returns -1, which getTable turns into
    * null.
    */
   protected int getTableIndex(String table) {
      int i=0;
      for (String v:tableNames) {
         if (v.equalsIgnoreCase(table)) {
            return i;
         }
         i++;
      }
      System.out.println("Cannot find table "+table+" in DataSet "+name);
      return -1;
   }
   
   public boolean containTable(String table) {
      return tableNames.contains(table);
   }
   
   public void addTable(String table) {
      if (tableNames.contains(table)) {
        removeTable(table);
      }
      tableNames.add(table); tables.add(new DataTable(table)); 
   }
   
   public void addTable(DataTable table) {
      String tn = table.getName();
      if (tableNames.contains(tn)) {
        removeTable(tn);
      }
      tableNames.add(tn); tables.add(table); 
   }
   
   public void removeTable(DataTable table) {
      removeTable(table.getName());
   }
   
   public void removeTable(String table) {
      if (tableNames.contains(table)) {
         int ind = tableNames.indexOf(table);
         // The removed table is also cleared, so any other reference to that DataTable sees it
         // empty.
         DataTable dt = tables.get(ind); dt.clear();
         tableNames.remove(ind);
         tables.remove(ind);
      }       
   }
   
   /**
    * Example: a set named S with two tables gives <S>, each table's XML on its own line, then
    * </S>.
    */
   public String printXml() {
      String xml = "<"+name+">";
      for (DataTable dt:tables) {
         xml += "\n"+dt.printXml();
      }
      xml += "\n</"+name+">";
      return xml;
   }
}
