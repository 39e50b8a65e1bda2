/*
 * Wraps a single JDBC connection to a PostgreSQL database and runs SQL through it, keeping the
 * current query text, result set, prepared statement and last error message as shared instance
 * state. Callers set `query` (or prepare `statement`), then call one of the run methods; these
 * open or reuse the connection, log the query by the current watch level and leave a result set
 * for helpers that copy rows into named `DataTable`s of the attached `DataSet`. Connection
 * settings come from a per-client properties file, an explicitly set host URL or application
 * parameters of the attached `WebPage`. String helpers build SQL literals for values spliced into
 * query text.
 */
package global.database;

import global.controls.WebPage;
import global.util.DataSet;
import global.util.DataTable;
import global.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class DBConnect {
	protected WebPage jspPage = null;

	protected String databaseURL = "";
	protected String clientName = "default";
	protected Connection con = null;
	protected String databaseType = "";
	protected String query = "";
	protected String message = "";
	protected ResultSet resultSet = null;
	protected PreparedStatement statement = null;
	protected DataSet ds;
	protected String clientDBName = "";

	protected String user = "";
	protected String db = "";
	protected String pass = "";

	protected boolean debug = false;
	protected boolean isDebug = true;
	protected boolean isUserAdmin = false;
	/**
	 * Default logging level; each query's level in `watchingQuerySwitch` is reset to this value by
	 * `logTiming`, so a change here takes effect from the query after the next completed one.
	 */
	private int watchingQuery = LOG_QUERY_LONG;
	/**
	 * Logging level for the current query only; `displayThisQuery` raises it and `logTiming`
	 * restores it. If execution throws, `logTiming` is skipped and the raised level carries over
	 * to the next query.
	 */
	protected int watchingQuerySwitch = watchingQuery;
	/**
	 * Marks the current query as expected to be slow, which suppresses printing its SQL in the
	 * long-query log; cleared by `logTiming`.
	 */
	protected boolean knownLongQuery = false;

	/**
	 * True only after the properties file loaded; `openConnection` reuses an open connection only
	 * while this is set.
	 */
	protected boolean status = false;
	protected boolean connected = false;

	protected boolean queryHistoryFlag = false;
	protected String queryHistory = "";

	protected String jobID = "";

	public static int LOG_QUERY_FULL = 10;
	public static int LOG_QUERY_TIMING = 7;
	public static int LOG_QUERY_LONG = 5;
	public static int LOG_QUERY_NONE = 0;
	/**
	 * Both thresholds are compared with elapsed milliseconds in `logTiming`: past the smaller one
	 * a long-query line is printed, past the larger one the SQL text is printed too.
	 */
	protected static int LOG_QUERY_LONG_TIME = 60000;
	protected static int LOG_QUERY_LONG_TIME2 = 3000;

	public void setClientName(String client) {
		setClientName(client, System.getProperty("user.dir"));
	}

	public void setDatabaseHost(String url) {
		databaseURL = url;
	}

	/**
	 * Loads `folder/properties/<client>.properties`, with a blank client falling back to
	 * "default", so `setClientName("")` reads `folder/properties/default.properties`. A missing
	 * key yields an empty credential, and a missing `databaseType` defaults to `POSTGRE`, the only
	 * type `openDatabase` accepts.
	 */
	public void setClientName(String client, String folder) {
		clientName = Util.strEmpty(client) ? "default" : client;
		Properties proj = new Properties();
		try (FileInputStream in = new FileInputStream(folder + "/properties/" + clientName
					+ ".properties")) {
			proj.load(in);

			databaseType = proj.getProperty("databaseType", "POSTGRE");
			user = proj.getProperty("user", "");
			pass = proj.getProperty("password", "");
			db = proj.getProperty("database", "");
			clientDBName = db;

			status = true;
		} catch (FileNotFoundException e) {
			System.out.println("Properties file not found " + e.getMessage());
			System.out
					.println("User dir = " + System.getProperty("user.dir"));
			message = "Properties file not found: User dir = " + folder
					+ "/properties/" + clientName + ".properties";
			status = false;
		} catch (Exception e) {
			System.out.println("Other error: " + e.getMessage());
			message = "Other error: " + e.getMessage();
			status = false;
		}
	}

	protected String getProjectAttribute(String projID, String att, String def) {
		return jspPage.getProjectAttribute(projID, att, def);
	}

	public void setJspPage(WebPage jspPage) {
		this.jspPage = jspPage;
	}

	public void initDataSet() {
		ds.clear();
	}

	public void setDebug(boolean bool) {
		debug = bool;
		isDebug = true;
	}

	public void setWatchingQuery(int level) {
		watchingQuery = level;
	}
	
	public void displayThisQuery() {
		watchingQuerySwitch = LOG_QUERY_FULL;
	}

	public void setClientDBName(String str) {
		clientDBName = str;
	}

	public void setIsUserAdmin(boolean bool) {
		isUserAdmin = bool;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public int getWatchingQuery() {
		return watchingQuery;
	}

	/**
	 * The stored credentials from `setClientName` or a previous `openDatabase` are used whenever
	 * the fast path fails, so each run method reconnects transparently after `closeConnection`.
	 */
	public boolean openConnection() throws SQLException {
		if (status && connected && con != null && !con.isClosed())
			return true;
		return openDatabase(db, user, pass);
	}

	/**
	 * Closes in dependency order, result set first and connection last; an exception on any close
	 * skips the remaining closes and returns false.
	 */
	public boolean closeConnection() {
		connected = false;
		try {
			if (resultSet != null)
				resultSet.close();
			if (statement != null)
				statement.close();
			if (con != null)
				con.close();
			return true;
		} catch (Exception e) {
			message = "Database connection error: Cannot close connect";
			System.out.println(message + ": " + e);
			return false;
		}
	}

	public void closeResultSet() {
		try {
			if (resultSet != null)
				resultSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public boolean openDatabase(String db, String user, String pass) {
		connected = false;
		this.user = user;
		this.pass = pass;
		this.db = db;
		try {
			if ("POSTGRE".equals(databaseType)) {
				Class.forName("org.postgresql.Driver");
				if (Util.strEmpty(databaseURL) && jspPage != null) {
					databaseURL = clientName.equalsIgnoreCase("postgres") ? jspPage
							.getAppParameter("DatabasePostgresURL", "")
							: jspPage.getAppParameter("DatabaseURL", "");
					// application parameters encode '&' as "(and)"
					databaseURL = databaseURL.replace("(and)", "&");
				}
				if (Util.strEmpty(databaseURL))
					databaseURL = "jdbc:postgresql://localhost/"
							+ db + "?user=" + user + "&password="
							+ pass;
				con = DriverManager.getConnection(databaseURL);
				con.setAutoCommit(true);
				connected = true;
			} else {
				// An earlier message, such as a missing properties file, is kept so the first
				// cause is reported.
				if (Util.strEmpty(message))
					message = "Database connection error: Unknown database type: ("
							+ databaseType + ")";
				return false;
			}
		} catch (Exception e) {
			message = "Database connection error: Cannot connect: "
					+ e.getMessage();
			System.out.println(message + ": " + e.getMessage());
		}
		return connected;
	}

	public String getErrorMsg() {
		return message == null ? "" : message;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Non-debug, non-admin callers get a generic text; otherwise the message and the failing SQL
	 * are both included.
	 */
	public String getErrorMessage() {
		if (message == null)
			message = "";
		if (!isDebug && !isUserAdmin)
			return "Database query error.";
		return "Error in run query: " + message + ". \nsql: " + query;
	}

	public String getJobID() {
		return jobID;
	}

	public Connection getConnection() {
		return con;
	}

	/**
	 * A null exception message is replaced by the top stack frame. Diagnostics print only below
	 * full logging, because at full level `logQuery` has already printed the query.
	 */
	protected String getExceptionMsg(Exception e) {
		String msg = e.getMessage();
		if (msg == null) {
			msg = "Unknown error";
			StackTraceElement[] stackTrace = e.getStackTrace();
			if (stackTrace.length != 0) {
				msg = stackTrace[0].toString();
			}
		}
		if (watchingQuerySwitch < LOG_QUERY_FULL) {
			System.out.println(query);
			System.out.println(msg);
			System.out.println("Query Error: " + getQueryCaller());
		}
		return msg;
	}

	public String getDBName() {
		return db;
	}

	public String getClientDBName() {
		return clientDBName;
	}

	protected String getUser() {
		return jspPage == null ? "other" : jspPage.getUser();
	}

	public void clearQueryHistory() {
		queryHistory = "";
	}

	public String getQueryHistory() {
		return queryHistory;
	}

	public void setQueryHistoryFlag(boolean flag) {
		queryHistoryFlag = flag;
	}

	public void setDataSet(DataSet ds) {
		this.ds = ds;
	}

	public DataTable getDataTable(String table) {
		return ds.getTable(table);
	}

	// Returns the first stack frame of this class and its caller as
	// "method(line) callerMethod(line)"
	protected String getQueryCaller() {
		// Uses the runtime class name, so with a subclass instance the first frame of that
		// subclass is reported along with the frame that called it, e.g. "loadOrders(120)
		// doGet(45)"; returns "" when no frame matches.
		String method = "";
		String cls = getClass().getName();
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();
		int i = 0;
		for (StackTraceElement e : elements) {
			if (!cls.equals(e.getClassName())) {
				i++;
				continue;
			}
			method = e.getMethodName() + "(" + e.getLineNumber() + ")";
			if (i + 1 < elements.length) {
				StackTraceElement e2 = elements[i + 1];
				method += " " + e2.getMethodName() + "(" + e2.getLineNumber()
						+ ")";
			}
			break;
		}
		return method;
	}

	/**
	 * At full level prints the start time and SQL; at timing level prints the caller without a
	 * newline, which `logTiming` completes with " done: ...".
	 */
	protected void logQuery(Date start) {
		if (queryHistoryFlag)
			queryHistory += "\n----------------------\n" + query + ";";
		if (watchingQuerySwitch >= LOG_QUERY_FULL)
			System.out.println("@" + dateStr(start) + " : " + query);
		else if (watchingQuerySwitch >= LOG_QUERY_TIMING)
			System.out.print("Query " + getQueryCaller());
	}

	/**
	 * At long level with the default thresholds, a 5000 ms query prints only "Long query <caller>
	 * done: ...", while a 70000 ms one also prints its SQL unless it was flagged as known.
	 * Resetting both switches here makes `displayThisQuery` and `knownLongQuery` apply to one
	 * query only.
	 */
	protected void logTiming(Date start) {
		if (watchingQuerySwitch >= LOG_QUERY_FULL)
			System.out.println("Query done: " + Util.diff(start));
		else if (watchingQuerySwitch >= LOG_QUERY_TIMING)
			System.out.println(" done: " + Util.diff(start));
		else if (watchingQuerySwitch >= LOG_QUERY_LONG) {
			Date now = new Date();
			long d = now.getTime() - start.getTime();
			if (d > LOG_QUERY_LONG_TIME2) {
				if (!knownLongQuery && d > LOG_QUERY_LONG_TIME)
					System.out.println("@" + dateStr(start) + " : " + query);
				System.out.println("Long query"
						+ (knownLongQuery ? "(known)" : "") + " "
						+ getQueryCaller() + " done: "
						+ Util.diff(start, now, d));
			}
		}
		watchingQuerySwitch = watchingQuery;
		knownLongQuery = false;
	}

	/**
	 * Executes `query` on a fresh plain statement and closes it; returns false with `message` set
	 * on failure. Only `openConnection`'s own failure or a failing close propagates as an
	 * exception.
	 */
	protected boolean runSql() throws SQLException {
		if (!openConnection())
			return false;
		Statement st = null;
		try {
			message = "";
			st = con.createStatement();
			Date start = new Date();
			logQuery(start);
			st.execute(query);
			logTiming(start);
			st.close();
			return true;
		} catch (Exception e) {
			message = getExceptionMsg(e);
			if (st != null)
				st.close();
			return false;
		}
	}

	/**
	 * Leaves the rows in `resultSet`; `closeOnCompletion` ties the statement's lifetime to it, so
	 * callers must close the result set to release both.
	 */
	protected boolean runSqlResult() throws SQLException {
		if (!openConnection())
			return false;
		Statement st = null;
		try {
			message = "";
			st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			Date start = new Date();
			logQuery(start);
			resultSet = st.executeQuery(query);
			logTiming(start);
			st.closeOnCompletion();
			return true;
		} catch (Exception e) {
			message = getExceptionMsg(e);
			if (st != null)
				st.close();
			return false;
		}
	}

	/**
	 * Requires `statement` to be prepared and bound beforehand, as `tableExists` does, with
	 * `query` holding its text for logging.
	 */
	protected boolean runStatement() throws SQLException {
		if (!openConnection())
			return false;
		try {
			message = "";
			Date start = new Date();
			logQuery(start);
			statement.execute();
			logTiming(start);
			statement.close();
			return true;
		} catch (Exception e) {
			message = getExceptionMsg(e);
			statement.close();
			return false;
		}
	}

	/**
	 * Same as `runStatementResult`'s plain-statement counterpart: the prepared statement stays
	 * open until `resultSet` is closed.
	 */
	protected boolean runStatementResult() throws SQLException {
		if (!openConnection())
			return false;
		try {
			message = "";
			Date start = new Date();
			logQuery(start);
			resultSet = statement.executeQuery();
			logTiming(start);
			statement.closeOnCompletion();
			return true;
		} catch (Exception e) {
			message = getExceptionMsg(e);
			statement.close();
			return false;
		}
	}

	/**
	 * Expects the query to return a status text in the first column; e.g. "SUCCEED: 3 rows"
	 * returns true, anything else becomes `message`, and no row at all yields "null".
	 */
	protected boolean runProcess() throws SQLException {
		if (!runSqlResult())
			return false;
		String result = String.valueOf(getReturnResult());
		if (result.startsWith("SUCCEED"))
			return true;
		message = result;
		return false;
	}

	/**
	 * Reads only the first column of the first row, null when there are no rows, and always closes
	 * the result set, so it ends that query's use of the statement too.
	 */
	public Object getReturnResult() throws SQLException {
		Object r = null;
		if (resultSet.next())
			r = resultSet.getObject(1);
		resultSet.close();
		return r;
	}

	/**
	 * Replaces the contents of the dataset table named `table` with the query's rows and columns,
	 * tagging it with `dvID`.
	 */
	protected boolean runSql(String table, String dvID) throws SQLException {
		if (!runSqlResult())
			return false;
		if (resultSet == null)
			return false;
		addDataTable(table, dvID);
		resultSet.close();
		return true;
	}

	protected boolean runSql(DataTable dt, String dvID) throws SQLException {
		if (!runSqlResult())
			return false;
		if (resultSet == null)
			return false;
		dt.setDataValidationID(dvID);
		loadIntoDataTable(dt);
		resultSet.close();
		return true;
	}

	protected double getDouble(int i) throws SQLException {
		return resultSet.getDouble(i);
	}

	protected boolean runStatementTable(String table, String dvID)
			throws SQLException {
		if (!runStatementResult())
			return false;
		if (resultSet == null)
			return false;
		addDataTable(table, dvID);
		resultSet.close();
		return true;
	}

	/**
	 * Reads the next value of the job id sequence and stores it in `jobID`.
	 */
	public boolean getSequentialJobID() throws SQLException {
		query = "SELECT nextval('pgagent.pga_job_jobid_seq')";
		if (!runSqlResult())
			return false;
		jobID = getReturnResult().toString();
		return true;
	}

	/**
	 * Uses the current `query` text as the job body, so it must be set before calling;
	 * `scheduled_time` is spliced in unquoted and must already be a SQL expression.
	 */
	protected boolean runSequentialJob(String job_name, String job_desc,
			String scheduled_time) throws SQLException {
		query = "SELECT pgagent.createsequentialjob(" + sqlStr(clientDBName)
				+ "," + sqlStr(job_name) + "," + sqlStr(job_desc) + ", "
				+ sqlStr(query) + ", " + scheduled_time + ")";
		if (!runSqlResult())
			return false;
		jobID = getReturnResult().toString();
		return true;
	}

	/**
	 * Like `runSequentialJob` but with explicit job code and the extra 'b' argument to the job
	 * function.
	 */
	public boolean runSequentialBatchJob(String job_name, String job_desc,
			String job_code, String scheduled_time) throws SQLException {
		query = "SELECT pgagent.createsequentialjob(" + sqlStr(clientDBName)
				+ "," + sqlStr(job_name) + "," + sqlStr(job_desc) + ", "
				+ sqlStr(job_code) + ", " + scheduled_time + ", 'b')";
		if (!runSqlResult())
			return false;
		jobID = getReturnResult().toString();
		return true;
	}

	/**
	 * The dataset table is created or cleared before connecting, so on connection failure it stays
	 * empty. Column 3 of JDBC `getTables` is the table name; a blank pattern becomes "%" to match
	 * all tables.
	 */
	protected boolean getTableNames(String tableNamePattern, String table)
			throws SQLException {
		DataTable dt = addToDataSet(table, "tableNamePattern="
				+ tableNamePattern);
		if (!openConnection())
			return false;
		Date start = new Date();
		logQuery(start);
		ArrayList<String> columns = new ArrayList<String>();
		columns.add("TABLE_NAME");
		int[] columnIndex = { 3 };
		ArrayList<Object[]> data;
		String[] types = { "TABLE" };
		if (Util.strEmpty(tableNamePattern))
			tableNamePattern = "%";
		DatabaseMetaData dbm = con.getMetaData();
		ResultSet rs = dbm.getTables(null, null, tableNamePattern, types);
		data = new ArrayList<Object[]>();
		addDataToTable(columnIndex, data, rs);
		dt.setColumns(columns);
		dt.setData(data);
		logTiming(start);
		return true;
	}

	/**
	 * Column 4 of JDBC `getColumns` is the column name. The name is lowercased because PostgreSQL
	 * stores unquoted identifiers in lower case.
	 */
	protected boolean getColumnNames(String tableName, String table)
			throws SQLException {
		DataTable dt = addToDataSet(table, "table=" + tableName);
		if (!openConnection())
			return false;
		ArrayList<Object[]> data;
		ResultSet rs;
		Date start = new Date();
		logQuery(start);
		ArrayList<String> columns = new ArrayList<String>();
		columns.add("COLUMN_NAME");
		int[] columnIndex = { 4 };
		DatabaseMetaData dbm = con.getMetaData();
		rs = dbm.getColumns(null, null, tableName.toLowerCase(), null);
		data = new ArrayList<Object[]>();
		addDataToTable(columnIndex, data, rs);
		dt.setColumns(columns);
		dt.setData(data);
		logTiming(start);
		return true;
	}

	/**
	 * Takes names from result metadata, so it works even when the table has no rows; `tableName`
	 * is spliced into the SQL as is.
	 */
	protected boolean getColumnNames2(String tableName, String table)
			throws SQLException {
		ArrayList<Object[]> data;
		query = "SELECT * FROM " + tableName + " t LIMIT 1";
		if (!runSqlResult())
			return false;
		ArrayList<String> columns = new ArrayList<String>();
		columns.add("COLUMN_NAME");
		DataTable dt = addToDataSet(table, "table=" + tableName);
		dt.setColumns(columns);
		ResultSetMetaData rsmd = resultSet.getMetaData();
		int columnCount = rsmd.getColumnCount();
		if (columnCount < 1)
			return false;
		data = new ArrayList<Object[]>();
		Object[] col;
		for (int i = 0; i < columnCount; i++) {
			col = new Object[1];
			col[0] = rsmd.getColumnName(i + 1);
			data.add(col);
		}
		resultSet.close();
		dt.setColumns(columns);
		dt.setData(data);
		return true;
	}

	/**
	 * Reuses an existing table of that name, clearing its rows and updating its validation id, so
	 * repeated loads never add duplicate tables.
	 */
	private DataTable addToDataSet(String table, String dvID) {
		DataTable dt;
		if (ds.containTable(table)) {
			dt = ds.getTable(table);
			dt.setDataValidationID(dvID);
			dt.clear();
		} else {
			dt = new DataTable(table, dvID);
			ds.addTable(dt);
		}
		return dt;
	}

	/**
	 * Copies the first `columns.size()` columns of each row by position, then closes `rs`.
	 */
	private void addDataToTable(ArrayList<String> columns,
			ArrayList<Object[]> data, ResultSet rs) throws SQLException {
		int columnCount = columns.size();
		Object[] d;
		while (rs.next()) {
			d = new Object[columnCount];
			for (int i = 0; i < columnCount; i++)
				d[i] = rs.getObject(i + 1);
			data.add(d);
		}
		rs.close();
	}

	/**
	 * Copies only the listed 1-based column indexes, in that order, then closes `rs`.
	 */
	private void addDataToTable(int[] columnIndex, ArrayList<Object[]> data,
			ResultSet rs) throws SQLException {
		int columnCount = columnIndex.length;
		Object[] d;
		while (rs.next()) {
			d = new Object[columnCount];
			for (int i = 0; i < columnCount; i++)
				d[i] = rs.getObject(columnIndex[i]);
			data.add(d);
		}
		rs.close();
	}

	// Reads the fields 'valueColumn' and 'textColumn' in the result set and
	// inserts the values in 'valueList' and 'textList'
	protected void bindDropDownList(String valueColumn, String textColumn,
			ArrayList<String> valueList, ArrayList<String> textList)
			throws SQLException {
		if (resultSet == null)
			return;
		while (resultSet.next()) {
			valueList.add(resultSet.getString(valueColumn));
			textList.add(resultSet.getString(textColumn));
		}
		resultSet.close();
	}

	private void addDataTable(String table, String dvID) throws SQLException {
		DataTable dt = addToDataSet(table, dvID);
		loadIntoDataTable(dt);
	}

	/**
	 * Column names come from the result metadata in order. With no columns the table is left
	 * untouched, which after `addToDataSet` means empty.
	 */
	private void loadIntoDataTable(DataTable dt) throws SQLException {
		ResultSetMetaData rsmd = resultSet.getMetaData();
		ArrayList<String> columns = new ArrayList<String>();
		int columnCount = rsmd.getColumnCount();
		if (columnCount < 1)
			return;
		for (int i = 0; i < columnCount; i++)
			columns.add(rsmd.getColumnName(i + 1));
		ArrayList<Object[]> data = new ArrayList<Object[]>();
		addDataToTable(columns, data, resultSet);
		dt.setColumns(columns);
		dt.setData(data);
	}

	// Reads the field 'column' in the result set and inserts the value in
	// both 'valueList' and 'textList'
	protected void bindDropDownList(String column, ArrayList<String> valueList,
			ArrayList<String> textList) throws SQLException {
		if (resultSet == null)
			return;
		String val;
		while (resultSet.next()) {
			val = resultSet.getString(column);
			valueList.add(val);
			textList.add(val);
		}
		resultSet.close();
	}

	/**
	 * `to_regclass` yields null for a name that doesn't resolve, so the query returns false rather
	 * than failing. The name is bound as a parameter and may be schema-qualified, e.g.
	 * "public.orders".
	 */
	public boolean tableExists(String table) throws SQLException {
		if (!openConnection())
			return false;
		query = "SELECT to_regclass(?) IS NOT NULL";
		statement = con.prepareStatement(query);
		statement.setString(1, table);
		return runStatementResult() && (Boolean) getReturnResult();
	}

	public boolean truncateTable(String table) throws SQLException {
		query = "TRUNCATE TABLE " + table;
		return runSql();
	}

	public boolean emptyTable(String delete_query) throws SQLException {
		query = delete_query;
		return runSql();
	}

	/**
	 * Doubles embedded quotes, e.g. it's becomes 'it''s'.
	 */
	public String sqlStr(String str) {
		return "'" + str.replace("'", "''") + "'";
	}
	
	/**
	 * An empty string becomes SQL null instead of ''.
	 */
	public String sqlStrNull(String str) {
		return str.length() < 1 ? "null" : sqlStr(str);
	}


	public String sqlStr(Object str) {
		if (str == null)
			return "null";
		return sqlStr(str.toString());
	}
	
	public String sqlStrNull(Object str) {
		if (str == null)
			return "null";
		String s = str.toString();
		return s.length() < 1 ? "null" : sqlStr(s);
	}

	/**
	 * Both sides use the day/month/year pattern so the database parses the text back to the same
	 * date.
	 */
	public String sqlDate(Date date) {
		return "to_date('" + Util.dateToStr(date, "dd/MM/yyyy") + "','dd/MM/yyyy')"; 
	}
	
	public String sqlDate(String date) {
		return "to_date(" + sqlStr(date) + ",'dd/MM/yyyy')";
	}
	
	public String sqlDateNull(Date date) {
		return date == null ? "null" : sqlDate(date);
	}
	
	public String sqlDateNull(String date) {
		return date == null || date.equals("") ? "null" : sqlDate(date);
	}
	
	/**
	 * The wall-clock time is formatted locally and `AT TIME ZONE` is given the zone text from
	 * `Util.dateToStr` with pattern "z" so the database interprets it in that zone.
	 */
	public String sqlDateTime(Date date) {
		return "to_timestamp('" + Util.dateToStr(date, "dd/MM/yyyy HH:mm:ss") + "','dd/MM/yyyy hh24:mi:ss')::timestamp AT TIME ZONE '" + 
				Util.dateToStr(date, "z") + "'";
	}
	
	/**
	 * The zone is taken from the current moment, not from `time` itself.
	 */
	public String sqlDateTime(String time) {
		return "to_timestamp(" + sqlStr(time) + ",'dd/MM/yyyy hh24:mi:ss')::timestamp AT TIME ZONE '" + 
				Util.dateToStr(new Date(), "z") + "'";
	}
	
	public String sqlDateTimeNoZone(String time) {
		return "to_timestamp(" + sqlStr(time) + ",'dd/MM/yyyy hh24:mi:ss')";
	}

	/**
	 * Numbers, booleans and numeric strings are emitted unquoted; anything else is quoted, e.g.
	 * "12.5" gives 12.5, "1e3" gives 1e3 and "abc" gives 'abc'.
	 */
	public String sqlNum(Object str) {
		if (str == null)
			return "null";
		String s = str.toString();
		if (str instanceof Number || str instanceof Boolean || isNumber(s))
			return s;
		return sqlStr(s);
	}

	public String sqlNumNull(Object str) {
		if (str == null)
			return "null";
		String s = str.toString();
		return s.length() < 1 ? "null" : sqlNum(str);
	}

	/**
	 * `BigDecimal` accepts signs and exponents but rejects surrounding spaces, so callers trim
	 * where needed.
	 */
	private static boolean isNumber(String s) {
		try {
			new BigDecimal(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Quotes the whole string first, then turns each comma into a quote boundary, e.g. "a,b" gives
	 * 'a','b'.
	 */
	public String sqlStrList(String str) {
		return sqlStr(str).replace(",", "','");
	}

	/**
	 * Each comma-separated part is tested after trimming but emitted untrimmed; non-numeric parts
	 * are quoted, e.g. "1, x,3" gives 1,' x',3. Empty input is returned unchanged.
	 */
	public String sqlNumList(String str) {
		if (Util.strEmpty(str))
			return str;
		StringBuilder sb = new StringBuilder();
		String[] parts = str.split(",", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(isNumber(parts[i].trim()) ? parts[i] : sqlStr(parts[i]));
		}
		return sb.toString();
	}

	/**
	 * Formats hour, minute, second and milliseconds, e.g. "14:03:07 512".
	 */
	protected String dateStr(Date t) {
		return String.format("%1$tH:%1$tM:%1$tS %1$tL", t);
	}

	protected java.sql.Date toSqlDate(Date d) {
		return new java.sql.Date(d.getTime());
	}

	public String now() {
		return "now()";
	}

	/**
	 * Loads the project's attribute rows into `att_dt`, tagged "proj=<id>"; the id goes through
	 * `sqlNum`, so a non-numeric id is quoted.
	 */
	public boolean getProjectAttributeTable(String project_id, DataTable att_dt)
			throws SQLException {
		query = "SELECT *\n"
				+ " FROM project_param\n"
				+ " WHERE param_type='PROJ_ATT' AND project_id="
				+ sqlNum(project_id);
		String dvID = "proj=" + project_id;
		return runSql(att_dt, dvID);
	}

}
