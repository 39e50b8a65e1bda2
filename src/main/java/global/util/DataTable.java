/*
 * Holds an in-memory table made of a list of column names and a list of Object[] rows, with each
 * cell addressed by its column's position and names matched case-insensitively through
 * getColumnIndex. Many lookup, sort and output methods take an optional int[] order of row
 * indexes. sort builds such an array, and passing it on makes a method visit only those rows, in
 * that sequence; null means every row in stored order. Rows and the column list are held by
 * reference, so setters, getters and addRow share arrays with callers. Output methods render rows
 * as pipe-separated text, delimited text, XML-like text, a bracketed object list, or lines
 * appended to a file.
 */
package global.util;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DataTable
{
	/**
	 * Used as the label in getColumnIndex's log message and as the root element name in printXml.
	 */
	String  				name                 	     = "";
	/**
	 * Only stored and returned; no other method here reads it.
	 */
	String  				dataValidationID     	     = "";
	/**
	 * Null until setColumns or addColumns runs, and methods that read it directly, such as
	 * getColumnCount and containsColumn, need it set first. A name's position in this list is the
	 * cell index in every row.
	 */
	ArrayList<String>       columns              	     = null;
    /**
     * Null until rows are set or added; getRowCount reports 0 for null, and addRow and importRows
     * create the list on demand. Each row should have one cell per column, but only addRow checks
     * that.
     */
    ArrayList<Object[]>     data                 	     = null;

    public DataTable()
    {
    	// The default name is "Table" followed by the current time in this pattern.
    	String now = Util.dateToStr(new Date(),"yyyyMMddhhmmsszzz");
    	name = "Table" + now;
    }
    
    public DataTable(String tableName)
    {
    	name = tableName;
    }

    public DataTable(String tableName,String dvID)
    {
    	name = tableName;
    	dataValidationID = dvID;
    }

    public void clear()
    {
		// Rows are dropped by discarding the list, but the column list is emptied in place, so a
		// list passed to setColumns or taken from getColumns is emptied too.
		if (data != null) data = null;
		if (columns != null)
		{
			columns.clear();
		}
    }

    public void clearRows()
    {
		// Columns are kept, so the table can be refilled with addRow, which recreates the row
		// list.
		if (data != null) data = null;
    }

    // properties
    public DataTable setName(String tableName)
    {
    	name = tableName;
    	return this;
    }

    public DataTable setDataValidationID(String dvID)
    {
    	dataValidationID = dvID;
    	return this;
    }

    public DataTable setColumns(ArrayList<String> list)
    {
    	// Stores the caller's list itself, so later changes through either reference are shared.
    	columns = list;
    	return this;
    }

    public DataTable addColumns(String cols)
    {
		if (columns == null) columns = new ArrayList<String>();
		// Splits on commas only and keeps spaces, so "a, b" adds "a" and " b", and the second will
		// not match "b" in getColumnIndex.
		for (String c: cols.split("\\,")) columns.add(c);
		return this;
    }

    public DataTable setData(ArrayList<Object[]> d)
    {
    	data = d;
    	return this;
    }

    public DataTable setData(Object[][] rows)
    {
    	// The row arrays of the 2D array are stored as they are, not copied.
    	data = new ArrayList<Object[]>();
    	for (int i = 0; i < rows.length; i++) data.add(rows[i]);
    	return this;
    }

    public void setRowData(int index,String col,Object newData)
    {
    	int ind = getColumnIndex(col);
    	// An unknown column makes the call do nothing, while an out-of-range row index still
    	// throws from ArrayList.get.
    	if (ind < 0) return;
    	this.getRow(index)[ind] = newData;
    }
    
    public boolean containsColumn(String col)
    {
		for (String s: columns)
		{
			if (s.equalsIgnoreCase(col)) return true;
		}
		return false;
    }
	
    public String getName()
    {
    	return name;
    }
    
    public String getDataValidationID()
    {
    	return dataValidationID;
    }
    
    public ArrayList<Object[]> getData()
    {
    	return data;
    }

    public int getColumnCount()
    {
    	return columns.size();
    }
    
    public ArrayList<String> getColumns()
    {
    	return columns;
    }

    public int getColumnIndex(String col)
    {
		int ind = 0;
		for (String c: columns)
		{
			// Matching ignores case and returns the first hit, so duplicate names resolve to the
			// earliest column.
			if (c.equalsIgnoreCase(col)) return ind;
			ind++;
		}

		// Empty names and names starting with "#" are not logged; export passes its "#ROWID#"
		// pseudo-column through here, so that miss stays silent.
		if (col.length() > 0 && !col.startsWith("#"))
		{
			System.out.println("Cannot find column " + col + " in table " + name);
		}
		return -1;
    }

    public int[] getColumnIndexes(String columns,String split)
    {
    	// split takes a regular expression, so separators such as | or . must be escaped.
    	String[] cols = columns.split(split);
		int[] indexes = new int[cols.length];
		for (int i = 0; i < cols.length; i++)
		{
			// Unknown names give -1 at their position, so the result has the same length and order
			// as the input list.
			indexes[i] = getColumnIndex(cols[i]);
		}
		return indexes;    	
    }
    
    public int getRowCount()
    {
    	return (data == null ? 0 : data.size());
    }

    public Object[] getRow(int index)
    {
    	return data.get(index);
    }
    
    public Object getRowData(int index,int col)
    {
    	return getRow(index)[col];
    }
    
    public Object getRowData(int index,String col)
    {
    	int ind = getColumnIndex(col);
    	// An unknown column gives an empty string; the Object[] overloads below make no such check
    	// and use -1 directly as an index, which throws.
    	if (ind < 0) return "";
    	return this.getRow(index)[ind];
    }
    
    public Object getRowData(Object[] dr,String col)
    {
    	return dr[getColumnIndex(col)];
    }
    
    public Object getRowData(Object[] dr,String col,Object def)
    {
    	Object value = dr[getColumnIndex(col)];
    	// def replaces only a null cell; the column must still exist.
    	return value == null ? def: value;
    }

    /**
     * 
     * @param col
     * @param order If null, then use original order
     * @return
     */
    public ArrayList<Object> getColumnData(String col,int[] order)
    {
    	ArrayList<Object> list = new ArrayList<Object>();
    	if (data == null) return list;
    	
    	int columnIndex = getColumnIndex(col);
    	if (columnIndex < 0) return list;
    	
    	if (order == null)
    	{
	    	// Each cell is stored as its toString text, so cells must be non-null and the list
	    	// holds Strings despite its element type.
	    	for (Object[] d: data) list.add(d[columnIndex].toString());
	    }
	    else
	    {
	    	// order holds row indexes, for example from sort, and may skip or repeat rows.
	    	for (int i = 0; i < order.length; i++) list.add(data.get(order[i])[columnIndex].toString());  
	    }	
    	return list;
    }

    /**   
     * 
     * @param sort A string with format [Field Name] [ASC/DESC]
     * @param expression (out) [Field Name] [ASC/DESC]
     * @return An integer array represent the sorted row indexes
     */
    public int[] sort(String sort)
    {
   		return sort(sort,null);
    }
    
    public int[] sort(String sort,StringBuilder expression)
    {
    	return sort(null,sort,expression);
    }
    
    /**
     * filteredRows limits and orders the rows considered; the result is as long as that array, or
     * as the table when it is null.
     */
    public int[] sort(int[] filteredRows,String sort,StringBuilder expression)
    {
    	// A missing sort column also returns null, so callers must tell null apart from an empty
    	// array.
    	if (data == null) return null;

    	int rowCount = (filteredRows == null ? getRowCount() : filteredRows.length);
    	
    	if (Util.strEmpty(sort))
    	{
    		// Returns the same array that was passed in, not a copy.
    		if (filteredRows != null) return filteredRows;
    		
    		// By default, using the order in database
    		int[] sortOrder = new int[rowCount];
    		for (int i = 0; i < rowCount; i++) sortOrder[i] = i;
    		return sortOrder;
    	}
    	
    	String sortColumn;
    	boolean ascending = true;
    	
    	sortColumn = sort;
		// Only all-upper or all-lower suffixes are recognised. With "Name Asc" the suffix stays in
		// the column name, the lookup fails and null is returned. Without a suffix the sort is
		// ascending.
		if (sortColumn.endsWith(" ASC") || sortColumn.endsWith(" asc"))
		{
			// sortColumn still equals sort here, so cutting by sort's length removes exactly the
			// four characters " ASC".
			sortColumn = sortColumn.substring(0,sort.length() - 4);
			ascending = true;
		}
		else if (sortColumn.endsWith(" DESC") || sortColumn.endsWith(" desc"))
		{
			sortColumn = sortColumn.substring(0,sort.length() - 5);
			ascending = false;
		}
		else
		{
			ascending = true;
		}
		
		int sortColumnIndex = getColumnIndex(sortColumn);
		if (sortColumnIndex < 0) return null;
		
		// TreeMap orders keys by their natural compareTo, so all non-null cells in the column must
		// be mutually comparable, such as all Strings or all Integers, and keys that compare equal
		// share one bucket. Each bucket keeps its row indexes in visiting order, which keeps ties
		// stable in ascending output.
		SortedMap<Object,ArrayList<Integer>> sortMap = new TreeMap<Object,ArrayList<Integer>>();
		
		// Null cells cannot be TreeMap keys, so they are gathered here and placed last in both
		// directions.
		ArrayList<Integer> nulls = new ArrayList<Integer>();
		
		Object key;
		ArrayList<Integer> list;
		
		if (filteredRows == null)
		{
			for (int i = 0; i < rowCount; i++)
			{
				key = data.get(i)[sortColumnIndex];
				if (key == null)
				{
					nulls.add(i);
				}
				else if (sortMap.containsKey(key))
				{
					list = sortMap.get(key);
					list.add(i);
				}
				else
				{
					list = new ArrayList<Integer>();
					list.add(i);
					sortMap.put(key, list);
				}
			}
		}
		else
		{
			for (int i = 0; i < rowCount; i++)
			{
				// With a filter, buckets hold the real row indexes taken from filteredRows, so the
				// result is a reordering of that array rather than of 0..n-1.
				key = data.get(filteredRows[i])[sortColumnIndex];
				if (key == null)
				{
					nulls.add(filteredRows[i]);
				}
				else if (sortMap.containsKey(key))
				{
					list = sortMap.get(key);
					list.add(filteredRows[i]);
				}
				else
				{
					list = new ArrayList<Integer>();
					list.add(filteredRows[i]);
					sortMap.put(key, list);
				}
			}
		}
		
		int i = 0;	
  	 	int[] sortOrder = new int[rowCount];
  	 	
  	 	// For cells [B, A, null, A] the buckets are A=[1,3] and B=[0], with nulls=[2], so
  	 	// ascending gives [1,3,0,2].
  	 	if (ascending)
		{
			for (Map.Entry<Object,ArrayList<Integer>> entry: sortMap.entrySet())
	 		{
	 			list = entry.getValue();
	 			for (Integer ind: list)
	 			{
		   			sortOrder[i] = ind;
		   			i++;
	 			}
	 		}			
			
			// Put null values at end here
			for (Integer n: nulls)
			{
				sortOrder[i] = n;
				i++;
			}
		}
		else
		{
			// Fill from the back, so null values also end up at the end
			int k = rowCount - 1;
			// Descending fills sortOrder backwards from its last slot, so nulls stay at the end
			// and ties come out in reverse visiting order. For [B, A, null, A], slot 3 gets 2,
			// slot 2 gets 1, slot 1 gets 3 and slot 0 gets 0, giving [0,3,1,2].
			for (Integer n: nulls)
			{
				sortOrder[k] = n;
				k--;
			}
			
			for (Map.Entry<Object,ArrayList<Integer>> entry: sortMap.entrySet())
	 		{
	 			list = entry.getValue();
	 			for (Integer ind: list)
	 			{
	 				sortOrder[k] = ind;
	 				k--;
	 			}
	 		}	
		}	

		// Only a successful sort reaches this point, so a builder left unchanged shows that no
		// sort was applied.
		if (expression != null) expression.append(sort);
		sortMap.clear();
		nulls.clear();
		System.gc();
		
		return sortOrder;
    }

    /**
     * Returns the indexes of matching rows in stored order by comparing each cell's toString text
     * with val. Null cells never match, and an unknown column gives an empty list.
     */
    public ArrayList<Integer> select(String col,String val,boolean ignoreCase)
    {
    	ArrayList<Integer> filter = new ArrayList<Integer>();

    	int colInd = getColumnIndex(col);
    	if (colInd < 0) return filter;
    	
    	if (ignoreCase) // Ignore case 
    	{
	    	for (int i = 0; i < this.getRowCount(); i++)
	    	{
	    		if (data.get(i)[colInd] != null && data.get(i)[colInd].toString().equalsIgnoreCase(val)) filter.add(i);
	    	}
	    	return filter;
    	}

    	// Do not ignore case
    	for (int i = 0; i < this.getRowCount(); i++)
    	{
    		if (data.get(i)[colInd] != null && data.get(i)[colInd].toString().equals(val)) filter.add(i);
    	}
    	return filter;    	
    }

    /**
     * Finds a public method on caller's class with the given name and a single Object[] parameter,
     * calls it with each row, and keeps the indexes where Util.atob of the result is true.
     */
    public ArrayList<Integer> select(Object caller,String method)
	{
		ArrayList<Integer> filter = new ArrayList<Integer>();
		try
		{
			Class[] partypes = new Class[1];
			partypes[0] = Object[].class;
			Method meth = caller.getClass().getMethod(method,partypes);

			Object[] arglist = new Object[1];
			for (int i = 0; i < this.getRowCount(); i++)
			{
				arglist[0] = data.get(i);
				// One argument array is reused for every call, with its single slot replaced for
				// each row.
				if (Util.atob(meth.invoke(caller,arglist))) filter.add(i);
			}
			return filter;
		} 
		catch (Exception e)
		{
			// Any failure, whether in the lookup or inside the callback, is only printed, and the
			// indexes collected before it are still returned.
			System.out.println("Cannot select from " + caller + " using " + method + ": " + e.getMessage());
		}
		return filter;

	}
    
    /**
     * Null matches only null; otherwise equals decides, except that a String d1 is compared with
     * d2's text. So "5" matches an Integer 5 cell, but Integer 5 does not match a "5" cell.
     * Callers pass the searched value as d1.
     */
    private boolean dataEqual(Object d1,Object d2)
	{
		if (d1 == null && d2 == null) return true;
		if (d1 == null || d2 == null) return false;
		if (d1.equals(d2)) return true; // Already same class
		if (d1 instanceof String) return ((String)d1).equals(d2.toString()); // Compare string values
		return false;
	}
    
	// Check whether the column data exists in the table
	public boolean checkDataExists(String col,Object equal)
	{
		return checkDataExists(null,col,equal);
	}

	public boolean checkDataExists(int[] order,String col,Object equal)
	{
		// col must exist, because the -1 from an unknown name is used directly as an array index
		// and throws on the first row visited.
		int colInd = getColumnIndex(col);
		
		if (order == null)
    	{
			for (int i = 0; i < this.getRowCount(); i++)
	    	{
				if (dataEqual(equal,data.get(i)[colInd])) return true;
	    	}
	    	return false;
    	}
		
		for (int i = 0; i < order.length; i++)
    	{
			if (dataEqual(equal,data.get(order[i])[colInd])) return true;
    	}
    	return false;
	}
	
	// Check whether a row exists where one column is equal but the other is not equal
	public boolean checkDataExists(String col,Object equal,String col2,Object notEqual)
	{
		return checkDataExists(null,col,equal,col2,notEqual);
	}

	public boolean checkDataExists(int[] order,String col,Object equal,String col2,Object notEqual)
	{
		int colInd = getColumnIndex(col);
		int colInd2 = getColumnIndex(col2);
		
		if (order == null)
    	{
			for (int i = 0; i < this.getRowCount(); i++)
	    	{
				// True for the first row where col matches equal and col2 differs from notEqual;
				// both columns must exist.
				if (dataEqual(equal,data.get(i)[colInd]) && !dataEqual(notEqual,data.get(i)[colInd2])) return true;
	    	}
	    	return false;
    	}
		
		for (int i = 0; i < order.length; i++)
    	{
			if (dataEqual(equal,data.get(order[i])[colInd]) && !dataEqual(notEqual,data.get(order[i])[colInd2])) return true;
    	}
    	return false;
	}
	
	public boolean checkDataExists(String[] cols,Object[] equal)
	{
		return checkDataExists(null,cols,equal);
	}

	public boolean checkDataExists(int[] order,String[] cols,Object[] equal)
	{
		int i;
		int j;
		int l = cols.length;
		int[] colInd = new int[l];
		for (j = 0; j < l; j++)
		{
			// A null among the expected values makes the check false at once, so nulls cannot be
			// matched this way. An empty cols array also gives false, because flag is never set.
			if (equal[j] == null) return false;
			colInd[j] = getColumnIndex(cols[j]);
		}
		
		boolean flag = false;
		
		if (order == null)
    	{
			for (i = 0; i < this.getRowCount(); i++)
	    	{
				flag = false;
				for (j = 0; j < l; j++)
	    		{
	    			// flag ends true only when every column matched; the first mismatch breaks out
	    			// with it false.
	    			if (dataEqual(equal[j],data.get(i)[colInd[j]]))
	    			{
	    				flag = true;
	    			}
	    			else
	    			{
	    				flag = false;
	    				break;
	    			}
	    		}
				if (flag) return true;
	    	}
	    	return false;
    	}
		
		for (i = 0; i < order.length; i++)
    	{
			flag = false;
			for (j = 0; j < l; j++)
			{
				if (dataEqual(equal[j],data.get(order[i])[colInd[j]]))
				{
					flag = true;
				}
				else
				{
					flag = false;
					break;
				}
			}
			if (flag) return true;
    	}
    	return false;
	}
	
	// Select data row from the table, return a SortedMap of [Row Index, row object(array of objects)] and empty if not found
    public SortedMap<Integer,Object[]> selectDataRow(String col,Object equal)
    {
    	return selectDataRow(null,col,equal);
    }

    // Select data row from the table, return a SortedMap of [Row Index, row object(array of objects)] and empty if not found
    public SortedMap<Integer,Object[]> selectDataRow(int[] order,String col,Object equal)
    {
    	// Keyed by row index, so entries come back in ascending index order even when order lists
    	// rows differently, and repeated indexes in order collapse into one entry.
    	SortedMap<Integer,Object[]> selectRows = new TreeMap<Integer,Object[]>();
		
		int colInd = getColumnIndex(col);

		if (order == null)
    	{
			for (int i = 0; i < this.getRowCount(); i++)
	    	{
				if (dataEqual(equal,data.get(i)[colInd])) selectRows.put(i, data.get(i));
	    	}
	    	return selectRows;
    	}
		
		for (int i = 0; i < order.length; i++)
    	{
			if (dataEqual(equal,data.get(order[i])[colInd])) selectRows.put(order[i], data.get(order[i]));
    	}
    	return selectRows; 
    }

    public SortedMap<Integer,Object[]> selectDataRow(String[] cols,Object[] equal)
    {
    	return selectDataRow(null,cols,equal);
    }

    public SortedMap<Integer,Object[]> selectDataRow(int[] order,String[] cols,Object[] equal)
    {
    	SortedMap<Integer,Object[]> selectRows = new TreeMap<Integer,Object[]>();
    	
		int i;
		int j;
		int l = cols.length;
		int[] colInd = new int[l];
		for (j = 0; j < l; j++)
		{
			// As in checkDataExists, a null expected value returns the empty map before any row is
			// visited, and an empty cols array matches nothing.
			if (equal[j] == null) return selectRows;
			colInd[j] = getColumnIndex(cols[j]);
		}
		
		boolean flag = false;
		if (order == null)
    	{
			for (i = 0; i < this.getRowCount(); i++)
	    	{
				flag = false;
				for (j = 0; j < l; j++)
	    		{
					if (dataEqual(equal[j],data.get(i)[colInd[j]]))
					{
						flag = true;
					}
					else
					{
	    				flag = false;
	    				break;
					}
	    		}
				if (flag) selectRows.put(i, data.get(i));
	    	}
	    	return selectRows;
    	}
		
		for (i = 0; i < order.length; i++)
    	{
			flag = false;
			for (j = 0; j < l; j++)
			{
				if (dataEqual(equal[j],data.get(order[i])[colInd[j]]))
				{
					flag = true;
				}
				else
				{
					flag = false;
					break;
				}
			}
			if (flag) selectRows.put(order[i], data.get(order[i]));
    	}
    	return selectRows;
    }

    public Object[] selectDataFirstRow(String col,Object equal)
    {
    	SortedMap<Integer,Object[]> dr = this.selectDataRow(col,equal);
		// The lowest-indexed match is returned, or null when nothing matches.
		if (dr.size() < 1) return null;
		return dr.get(dr.firstKey());
    }

    public Object[] selectDataFirstRow(String[] cols,Object[] equal)
    {
    	SortedMap<Integer,Object[]> dr = this.selectDataRow(cols,equal);
		if (dr.size() < 1) return null;
		return dr.get(dr.firstKey());
    }
    
    public Object findFirstData(String check_col,Object equal,String value_col,Object def)
	{
		// def is returned when the value column is unknown, when no row matches, or when the first
		// match holds null in that column.
		int col = getColumnIndex(value_col);
		if (col < 0) return def;

		SortedMap<Integer,Object[]> rows = this.selectDataRow(check_col,equal);
		if (rows.size() < 1) return def;
		Object value = rows.get(rows.firstKey())[col];
		return value == null? def: value;
	}

	public String findFirstDataStr(String check_col,Object equal,String value_col,String def)
	{
		Object value = this.findFirstData(check_col,equal,value_col,def);
		// Gives "" only when def is null and the default was used; otherwise the found value or
		// def is turned into text.
		return value == null? "": value.toString();
	}
	
	public Object findFirstData(String[] cols,Object[] equal,String value_col,Object def)
	{
		int col = getColumnIndex(value_col);
		if (col < 0) return def;

		SortedMap<Integer,Object[]> rows = this.selectDataRow(cols,equal);
		if (rows.size() < 1) return def;
		Object value = rows.get(rows.firstKey())[col];
		return value == null? def: value;
	}

	/**
	 * Keys must be existing row indexes. A replacement is stored only if its length equals the
	 * current row's, and the number of skipped entries is returned; for example, a 2-cell array
	 * for a 3-column row is skipped and adds 1.
	 */
	public int updateDataRow(SortedMap<Integer,Object[]> new_values)
    {
    	int invalid_count = 0;
    	for (Map.Entry<Integer,Object[]> entry: new_values.entrySet())
		{
			if (data.get(entry.getKey()).length != entry.getValue().length) 
			{
				invalid_count++;
				continue;
			}
			data.set(entry.getKey(),entry.getValue());
		}
    	return invalid_count;
    }

	/**
	 * 
	 * @param new_name
	 * @return A new DataTable with new name, same structure and same contents
	 */
	public DataTable copy(String new_name)
	{
		DataTable dt = new DataTable(new_name);
		ArrayList<Object[]> d = new ArrayList<Object[]>();
		ArrayList<String> list = new ArrayList<String>();
		// The column list is copied, so the two tables can change their columns independently.
		for (String col: columns) list.add(col);
		int l = list.size();
		Object[] new_row;
		// Needs rows to be set. Each row is copied into a new array sized to the column count, so
		// cells are shared but arrays are not; a shorter row throws and a longer one is cut.
		for (Object[] row: data)
		{
			new_row = new Object[l];
			for (int i = 0; i < l; i++) new_row[i] = row[i];
			d.add(new_row);
		}
		dt.setColumns(list).setData(d);
		return dt;
	}
	
	/**
	 * 
	 * @param new_name
	 * @return A new DataTable with new name, same structure but all records are not copied.
	 */
	public DataTable copyStructure(String new_name)
	{
		DataTable dt = new DataTable(new_name);
		// An empty row list rather than null, so getRowCount is 0 and rows can be added right
		// away.
		ArrayList<Object[]> d = new ArrayList<Object[]>();
		ArrayList<String> list = new ArrayList<String>();
		for (String col: columns) list.add(col);
		dt.setColumns(list).setData(d);
		return dt;
	}
	
	// Add a row into data table by using raw data, the size of row must match the table's column count exactly
	public DataTable addRow(Object[] row)
	{
		// Columns must be set first. A row of the wrong size is reported on the console and
		// ignored, and the table is returned in both cases.
		if (row.length != this.getColumnCount())
		{
			System.out.println("Cannot add row to table, size not matched");
			return this;
		}
		
		if (data == null) data = new ArrayList<Object[]>();
		// The caller's array itself is stored, so later edits to it change the table.
		data.add(row);
		return this;		
	}
	
	// Import rows from other DataTable into current DataTable
	public DataTable importRows(DataTable dt)
	{
		if (data == null) data = new ArrayList<Object[]>();
		// Each row array is cloned, which copies cell references only. Column names and counts are
		// not compared, and dt must have a non-null row list.
		for (Object[] dr: dt.getData()) data.add(dr.clone());
		return this;
	}
	
	// Debug Methods
    public String print()
    {
    	return print(null);
    }

    /**
     * Builds a header line of column names and one line per row, joined by " | ", with null cells
     * shown empty and no trailing newline.
     */
    public String print(int[] order)
    {
		String result = "";
		String pipe = " | ";
		String p = "";
		int columnCount = this.getColumnCount();
		for (int i = 0; i < columnCount; i++)
		{
			result = result + p + columns.get(i);
			p = pipe;
		}
		
		if (order == null)
		{
			for (int i = 0; i < this.getRowCount(); i++)
			{
				p = "";
				result = result + "\n";
				for (int j = 0; j < columnCount; j++)
				{
					result = result + p + (data.get(i)[j] == null ? "" : data.get(i)[j].toString());
					p = pipe;
				}
			}
			return result;
		}
		
		for (int i = 0; i < order.length; i++)
		{
			p = "";
			result = result + "\n";
			for (int j = 0; j < columnCount; j++)
			{
				result = result + p + (data.get(order[i])[j] == null ? "" : data.get(order[i])[j].toString());
				p = pipe;
			}
		}
		return result;
    }

    public String export(ArrayList<String> header,ArrayList<String> cols,ArrayList<String> format,String delimiter,boolean quote)
    {
    	// Array sizes follow header, so cols and format need at least as many entries, and none of
    	// the three lists may be null.
    	int l = header.size();
    	String[] header_ = new String[l];
    	String[] cols_ = new String[l];
    	String[] format_ = new String[l];
    	for (int i = 0; i < l; i++)
    	{
    		header_[i] = header.get(i);
    		cols_[i] = cols.get(i);
    		format_[i] = format.get(i);
    	}
    	return this.export(null,header_,cols_,format_,delimiter,quote);
    }
    
    public String export(String[] header,String[] cols,String[] format,String delimiter,boolean quote)
    {
    	return this.export(null,header,cols,format,delimiter,quote);
    }
    
    public String export(int[] order,String[] header,String[] cols,String[] format,String delimiter,boolean quote)
    {
		// header, cols and format line up by position. header may be null to leave out the header
		// line, and format may be null or hold empty entries to get the default rendering.
		int columnCount = cols.length;
		int[] colIndex = new int[columnCount];
		String p = "";
		StringBuffer result = new StringBuffer();
		
		Object o;
		String s;

		for (int i = 0; i < columnCount; i++)
		{
			colIndex[i] = getColumnIndex(cols[i]);
			// Unknown columns are dropped from the header and from every row, except "#ROWID#",
			// which is a pseudo-column of 1-based row numbers.
			if (colIndex[i] < 0 && !cols[i].equals("#ROWID#")) continue;
			if (header != null) result.append(p + (header[i] == null ? "" : Util.doubleQuote(header[i])));
			p = delimiter;
		}

		// Export by original order
		if (order == null)
		{
			for (int i = 0; i < this.getRowCount(); i++)
			{
				p = "";
				// Each row starts with a newline, so the header, or an empty line when there is
				// none, comes first and there is no trailing newline.
				result.append("\n");
				for (int j = 0; j < columnCount; j++)
				{
					if (cols[j].equals("#ROWID#"))
					{
						// Here the row number is the stored position plus one.
						s = "" + (i + 1);
					}
					else
					{
						if (colIndex[j] < 0) continue;
						o = data.get(i)[colIndex[j]];
						if (o == null)
						{
							s = "";
						}
						else
						{
							// A non-empty format goes to String.format with the cell as its only
							// argument, so "%.2f" turns 3.14159 into 3.14; such cells skip the
							// date handling and quoting below.
							if (format != null && !Util.strEmpty(format[j])) s = String.format(format[j],o);
							else
							{
								// Dates are written as yyyy-MM-dd through Util.quote, and the
								// quote flag applies only to String cells.
								if (o instanceof Date)
								{
									s = Util.quote(Util.dateToStr((Date)o,"yyyy-MM-dd"));
								}
								else if (o instanceof java.sql.Date)
								{
									s = Util.quote(Util.dateToStr((java.sql.Date)o,"yyyy-MM-dd"));
								}
								else
								{
									s = o.toString();
								}
								if (quote && o instanceof String) s = Util.doubleQuote(s);
							}
						}
					}
					result.append(p + s);
					p = delimiter;
				}
			}

			return result.toString();
		}

		// Export by sampling order
		for (int i = 0; i < order.length; i++)
		{
			p = "";
			result.append("\n"); 
			for (int j = 0; j < columnCount; j++)
			{
				if (cols[j].equals("#ROWID#"))
				{
					// The 1-based row number in this order, as in the unordered branch.
					result.append(p + (i + 1));
					p = delimiter;
					continue;
				}
				if (colIndex[j] < 0) continue;
				o = data.get(order[i])[colIndex[j]];
				if (o == null)
				{
					s = "";
				}
				else
				{
					if (format != null && !Util.strEmpty(format[j])) s = String.format(format[j],o);
					else
					{
						if (o instanceof Date)
						{
							s = Util.quote(Util.dateToStr((Date)o,"yyyy-MM-dd"));
						}
						else if (o instanceof java.sql.Date)
						{
							s = Util.quote(Util.dateToStr((java.sql.Date)o,"yyyy-MM-dd"));
						}
						else
						{
							s = o.toString();
						}
						if (quote &&  o instanceof String) s = Util.doubleQuote(s);
					}
				}
				result.append(p + s);
				p = delimiter;
			}
		}	
		return result.toString();
    }
    
    public String xxdumpBigTable(String headers,String folder,String file)
	{
		try
		{
			// The path is joined with a backslash, and the stream opens in append mode, so
			// repeated calls add to an existing file instead of replacing it.
			File logFile = new File(folder +"\\" + file);
	        if (!logFile.exists()) logFile.createNewFile();
	        FileOutputStream oFile = new FileOutputStream(logFile, true);
	        
			// An empty headers value writes nothing before the rows.
			String buffer = headers + (Util.strEmpty(headers) ? "" : "\n");
			oFile.write(buffer.getBytes());
	        String comma = "";
	        int num_col = this.getColumnCount();
	        Object[] d;
			for (int i = 0; i < this.getRowCount(); i++)
			{	
				comma = "";
				buffer = "";
				d = data.get(i);
				for (int j = 0; j < num_col; j++)
				{
					// Cells are joined with bare commas, without quoting, and nulls are written
					// empty. Each row is written as soon as it is built, using the platform's
					// default charset.
					buffer += comma + (d[j] == null ? "" : d[j].toString());
					comma = ",";
				}
				buffer += "\n";
				oFile.write(buffer.getBytes());
			}  
			oFile.flush();
			oFile.close();
		}
		catch(Exception ex)
		{
			// A failure returns the message text and success returns an empty string, so callers
			// test for emptiness.
			return "Cannot dump data. Error, " + ex.getMessage();
		}
		System.out.println("dump data to file:" + folder + "/" + file);
	    return "";
	}

    public String printXml()
    {
    	return printXml(null);
    }

    public String printXml(int[] order)
    {
		// The table name becomes the root element and each column name a child element, so both
		// must work as tag names. Every cell must be non-null, because toString is called on it.
		String result = "<" + this.name + ">";
		int columnCount = this.getColumnCount();

		// Print by system original order
		if (order == null)
		{
			for (int i = 0; i < this.getRowCount(); i++)
			{
				result = result + "\n\t<tableRow>";
				for (int j = 0; j < columnCount; j++)
				{
					result = result + "\n\t\t<" + columns.get(j) + ">" + data.get(i)[j].toString() + "</" + columns.get(j) + ">";
				}
				result = result + "\n\t</tableRow>";
			}
		}
		else // Print by sampling order
		{
			for (int i = 0; i < order.length; i++)
			{
				result = result + "\n\t<tableRow>";
				for (int j = 0; j < columnCount; j++)
				{
					result = result + "\n\t\t<" + columns.get(j) + ">" + data.get(order[i])[j].toString() + "</" + columns.get(j) + ">";
				}
				result = result + "\n\t</tableRow>";
			}
		}	
		result = result + "\n</" + this.name + ">" ;
		return result;
    }

    public String printJQSource(String[] cols)
    {
    	return printJQSource(cols,null);
    }

    public String printJQSource(String[] cols,int[] order)
    {
		int columnCount = cols.length;
		int[] colIndex = new int[cols.length];
		// Unknown names give -1 and are skipped in every row, so that key is left out.
		for (int i = 0; i < colIndex.length; i++) colIndex[i] = this.getColumnIndex(cols[i]);
		String result = "[";
		String cRow = "";
		String cCell = "";
		Object o;
		if (order == null)
		{
			for (int i = 0; i < this.getRowCount(); i++)
			{
				// Rows after the first are prefixed with a comma, giving "[\n{...}\n,{...}]".
				result = result + "\n" + cRow + "{";
				cCell = "";
				for (int j = 0; j < columnCount; j++)
				{
					if (colIndex[j] < 0) continue;
					o = data.get(i)[colIndex[j]];
					if (o instanceof Date)
					{
						// Keys are the cols names as passed, with no quotes added, and values go
						// through Util.quote, with dates first formatted as "dd MMM yyyy". Cells
						// must be non-null.
						result = result + cCell + cols[j] + ":" + Util.quote(Util.dateToStr((Date)o,"dd MMM yyyy"));
					}
					else if (o instanceof java.sql.Date)
					{
						result = result + cCell + cols[j] + ":" + Util.quote(Util.dateToStr((java.sql.Date)o,"dd MMM yyyy"));
					}
					else
					{
						result = result + cCell + cols[j] + ":" + Util.quote(o.toString());
					}
					cCell = ",";
				}
				result = result + "}";
				cRow = ",";
			}
		}
		else 
		{
			for (int i = 0; i < order.length; i++)
			{
				result = result + "\n" + cRow + "{";
				cCell = "";
				for (int j = 0; j < columnCount; j++)
				{
					if (colIndex[j] < 0) continue;
					o = data.get(order[i])[colIndex[j]];
					if (o instanceof Date)
					{
						result = result + cCell + cols[j] + ":" + Util.quote(Util.dateToStr((Date)o,"dd MMM yyyy"));
					}
					else if (o instanceof java.sql.Date)
					{
						result = result + cCell + cols[j] + ":" + Util.quote(Util.dateToStr((java.sql.Date)o,"dd MMM yyyy"));
					}
					else
					{
						result = result + cCell + cols[j] + ":" + Util.quote(o.toString());
					}
					cCell = ",";
				}
				result = result + "}";
				cRow = ",";
			}
		}
		result = result + "]" ;
		return result;
    }
    
    protected void bindColumn(String col,ArrayList<Object> valueList)
    {
    	bindColumn(null,col,valueList);
    }

    /**
     * Appends each distinct cell value of col to valueList in first-seen order. Values already in
     * the list, including any present before the call, are skipped by equals, and a null cell is
     * added once.
     */
    protected void bindColumn(int[] order,String col,ArrayList<Object> valueList)
    {
    	if (data == null) return;

		int i;
		int valueColumnIndex = getColumnIndex(col);
		if (valueColumnIndex < 0) return;

		Object v;

    	if (order == null)
		{
			for (Object[] d: data)
			{
				v = d[valueColumnIndex];
				if (!valueList.contains(v)) valueList.add(v);
			}
			return;
		}

		for (i = 0; i < order.length; i++)
		{
			v = data.get(order[i])[valueColumnIndex];
			if (!valueList.contains(v)) valueList.add(v);
		}

		return;
    }

    /**
     * Fills two parallel lists with each distinct value-column text in first-seen order and, for
     * each, the text-column text of the first row carrying it. Later rows with a known value are
     * skipped even if their text differs, and both cells must be non-null.
     */
    protected void bindDropDownList(int[] order,String valueColumn,String textColumn,ArrayList<String> valueList,ArrayList<String> textList)
    {
    	if (data == null) return;

		int i;
		int valueColumnIndex = getColumnIndex(valueColumn);
		int textColumnIndex = getColumnIndex(textColumn);

		if (valueColumnIndex < 0 || textColumnIndex < 0) return;

		String v;

    	if (order == null)
		{
			for (Object[] d: data)
			{
				v = d[valueColumnIndex].toString();
				if (!valueList.contains(v))
				{
					valueList.add(v);
					textList.add(d[textColumnIndex].toString());
				}
			}
			return;
		}

		for (i = 0; i < order.length; i++)
		{
			v = data.get(order[i])[valueColumnIndex].toString();
			if (!valueList.contains(v))
			{
				valueList.add(v);
				textList.add(data.get(order[i])[textColumnIndex].toString());
			}
		}	
    }    
}
