/*
 * Presents a DataTable through an optional filter and sort without copying rows: filteredRows
 * holds raw indexes of matching rows and sortOrder holds raw indexes in display order. Each row
 * accessor maps a view position to a raw index, using sortOrder first and filteredRows only when
 * there is no sort order, then reads or writes the DataTable. filter always re-runs sort, and the
 * text kept in currentFilter and currentSortExpression lets init replay both on a new table.
 */
package global.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;

public class DataView {
   DataTable dataSource;
   String name = "";
   /**
    * Raw row indexes of dataSource in display order; null or empty counts as unsorted, as isSorted
    * shows.
    */
   int[] sortOrder = null;
   /**
    * currentSortExpression holds the expression DataTable.sort wrote back, updated only on a
    * non-null result; sortingColumn and sortingOrder hold the parsed column and direction.
    */
   String currentSortExpression = "", sortingColumn = ""; 
   boolean sortingOrder = true;
   /**
    * null means unfiltered, while an empty array means a filter matched no rows.
    */
   int[] filteredRows = null;
   /**
    * Text form col=value, with several conditions joined by " AND ", which init parses back.
    */
   String currentFilter = "";
   
   public DataView(DataTable dt) {
      this.dataSource = dt;
      this.name = dt.getName()+"View";
   }
   
   /**
    * Swaps in a new table but keeps the old filter and sort text and re-applies both, so the index
    * arrays are rebuilt against the new rows.
    */
   public void init(DataTable dt) {
      this.dataSource = dt;
      this.name = dt.getName()+"View";
      if (!Util.strEmpty(currentFilter)) {
         // Example: "A=1 AND B=x" gives cols {A, B} and equal {"1", "x"}; replayed values are
         // always Strings, whatever type was first filtered on.
         String[] conditions = currentFilter.split(" AND ");
         int l = conditions.length;
         if (l!=1) {
            String[] cols = new String[l];
            Object[] equal = new Object[l];
            for (int i=0;i<l;i++) {
               // Splits at the first "=", so a value may itself contain "=". A condition that
               // starts with "=" or has none stops the replay and leaves the view unfiltered and
               // unsorted.
               int ind = conditions[i].indexOf("=");
               if (ind>0) {
                  cols[i] = conditions[i].substring(0, ind);
                  equal[i] = conditions[i].substring(ind+1);
               } else {
                  System.out.print("Invalid dataview filter: "+currentFilter);
                  filteredRows = null; sortOrder = null;
                  return;
               }
            }
            filter(cols,equal);
         } else {
            // A single condition goes through the one-column filter; if it has no usable "=", only
            // a message is printed and the earlier filteredRows and sortOrder are kept.
            int ind = currentFilter.indexOf("=");
            if (ind>0) {
               filter(currentFilter.substring(0, ind), currentFilter.substring(ind+1));
            } else {
               System.out.print("Invalid dataview filter: "+currentFilter);
            }
         }
      }
      if (!Util.strEmpty(this.currentSortExpression)) {
         sort(currentSortExpression);
      }
   }
   
   public String getName() {
      return this.name;
   }
   
   public int getRowCount() {
      return this.isFiltered() ? this.filteredRows.length : this.dataSource.getRowCount();
   }
   
   public boolean isAvailable() {
      return (this.dataSource!=null);
   }

   public String getSortingColumn() {
      return sortingColumn;
   }
   
   public boolean getSortingOrder() {
      return sortingOrder;
   }
   
   public String getCurrentSortExpression() {
      return this.currentSortExpression;
   }
   
   /**
    * With a sort order its entry is used, since after filtering sort orders only the filtered
    * rows; otherwise the filtered index or the position itself. A position past the view's length
    * throws ArrayIndexOutOfBoundsException.
    */
   public Object[] getRow(int index) {
      if (this.isSorted()) {
         index = sortOrder[index];
      } else if (this.isFiltered()) {
         index = this.filteredRows[index];
      }
      return dataSource.getRow(index);
   }
   
   public Object getRowData(int index, int col) {
      return getRow(index)[col];
   }
   
   public Object getRowData(int index, String col) {
      int ind = dataSource.getColumnIndex(col);
      // An unknown column yields an empty string rather than null.
      if (ind<0) return "";
      return getRow(index)[ind];
   }
   
   public int getRowRawInd(int index) {
      if (this.isSorted()) {
         index = sortOrder[index];
      } else if (this.isFiltered()) {
         index = this.filteredRows[index];
      }
      return index;
   }

   /**
    * Inverse of getRowRawInd found by a linear search over the mapping; -1 means the raw row is
    * not in the view, e.g. it was filtered out.
    */
   public int getRowIndexByRawInd(int rawInd) {
      if (this.isSorted()) {
         return getRowIndexByRawInd(rawInd, sortOrder);
      } else if (this.isFiltered()) {
         return getRowIndexByRawInd(rawInd, this.filteredRows);
      }
      return rawInd;
   }
   
   protected int getRowIndexByRawInd(int rawInd, int[] rows) {
      for (int i=0;i<rows.length;i++) {
         if (rawInd==rows[i]) {
            return i;
         }
      }
      System.out.println("Cannot find raw row index "+rawInd+" in DataView "+name);
      return -1;
   }
   
   /**
    * Writes go to the underlying table, so every view on the same DataTable sees the change.
    */
   public void setRowData(int index, String col, Object newData) {
      if (this.isSorted()) { 
         index = sortOrder[index];
      } else if (this.isFiltered()) {
         index = this.filteredRows[index];
      }
      dataSource.setRowData(index,col,newData);
   }
   
   public boolean isSorted() {
      if (sortOrder==null || sortOrder.length<=0) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isFiltered() {
      if (this.filteredRows==null) {
         return false;
      } else {
         return true;
      }
   }
   
   // check rows exist based on col
   public boolean checkDataExists(String col, Object equal) {
      // These queries and the output methods below pass only sortOrder, not filteredRows, so
      // DataTable decides which rows they cover.
      return dataSource.checkDataExists(this.sortOrder,col,equal);
   }
   
   // check rows exist over 2 columns
   public boolean checkDataExists(String col, Object equal, String col2, Object notEqual) {
      return dataSource.checkDataExists(this.sortOrder, col, equal, col2, notEqual);
   }
   
   public boolean checkDataExists(String[] cols, Object[] equal) {
      return dataSource.checkDataExists(this.sortOrder, cols, equal);
   }
   
   public SortedMap<Integer,Object[]> selectDataRow(String col, Object equal) {
      return dataSource.selectDataRow(this.sortOrder,col,equal);
   }
   
   public SortedMap<Integer,Object[]> selectDataRow(String[] cols, Object[] equal) {
      return dataSource.selectDataRow(this.sortOrder,cols,equal);
   }
   
   /**
    * Rows come from a SortedMap keyed by raw index, so filteredRows is in ascending raw order
    * before the sort is re-applied; equal must be non-null, since its toString builds the filter
    * text.
    */
   public void filter(String col, Object equal) {
      String filter = col+"="+equal.toString();
      SortedMap<Integer,Object[]> rows = dataSource.selectDataRow(col,equal);
      filteredRows = new int[rows.size()]; int i=0;
      for (Map.Entry<Integer, Object[]> entry:rows.entrySet()) {
         filteredRows[i++] = entry.getKey();
      }
      currentFilter = filter;
      sort(currentSortExpression);
   }
   
   public void filter(String[] cols, Object[] equal) {
      // Empty column names are left out of the filter text but are still passed to selectDataRow
      // with their values.
      String filter = "", and = "";
      for (int j=0;j<cols.length;j++) {
         if (!Util.strEmpty(cols[j])) {
            filter += and+cols[j]+"="+equal[j].toString();
            and = " AND ";
         }
      }
      SortedMap<Integer,Object[]> rows = dataSource.selectDataRow(cols,equal);
      filteredRows = new int[rows.size()]; int i=0;
      for (Map.Entry<Integer, Object[]> entry:rows.entrySet()) {
         filteredRows[i++] = entry.getKey();
      }
      currentFilter = filter;
      sort(currentSortExpression);
   }
   
   /**
    * Parses an optional trailing direction: "NAME DESC" sets sortingColumn NAME and ascending
    * false. Only all-upper or all-lower ASC and DESC are recognised, so "NAME Desc" keeps the
    * whole string as the column. null or empty resets to no column and ascending.
    */
   public void sort(String sort) {
      if (sort==null) sort = "";
      if (!Util.strEmpty(sort)) {
         boolean ascending = true;
         String sortColumn = sort;
         if (sortColumn.endsWith(" ASC") || sortColumn.endsWith(" asc")) {
            sortColumn = sortColumn.substring(0,sort.length()-4);
            ascending = true;
         } else if (sortColumn.endsWith(" DESC") || sortColumn.endsWith(" desc")) {
            sortColumn = sortColumn.substring(0,sort.length()-5);
            ascending = false;
         }
         this.sortingColumn = sortColumn;
         this.sortingOrder = ascending;
      } else {
         this.sortingColumn = ""; this.sortingOrder = true;
      }
      StringBuilder expression = new StringBuilder();
      if (this.isFiltered()) {   
         // When filtered, only filteredRows are ordered; the full sort string, suffix included,
         // goes to DataTable, which fills expression.
         sortOrder = dataSource.sort(this.filteredRows,sort,expression);
      } else {
         sortOrder = dataSource.sort(sort,expression);
      }
      // sortOrder takes the result even when it is null, which leaves the view unsorted, but
      // currentSortExpression then keeps its old value.
      if (sortOrder!=null) this.currentSortExpression = expression.toString();
   }
   
   public String print() {
      return dataSource.print(this.sortOrder);
   }
   
   public String export(String[] header, String[] cols, String[] format, String delimiter, boolean quote) {
      return dataSource.export(this.sortOrder,header,cols,format,delimiter,quote);
   }
   
   public String printXml() {
      return dataSource.printXml(this.sortOrder);
   }
   
   public String printJQSource(String[] cols) {
      return dataSource.printJQSource(cols, this.sortOrder);
   }
   
   public void bindColumn(String col, ArrayList<Object> valueList) {
      dataSource.bindColumn(this.sortOrder, col, valueList);
   }
   
   public void bindDropDownList(String valueColumn, String textColumn, ArrayList<String> valueList, ArrayList<String> textList) {
      dataSource.bindDropDownList(this.sortOrder, valueColumn, textColumn, valueList, textList);
   }
}
