/*
 * Gives DBConnect what it needs from a servlet page: init parameters with a default, the user held
 * in the session's "Authentication" attribute, and project attributes read through the connection
 * into a "ProjectAttribute" table.
 */
package global.controls;

import global.database.DBConnect;
import global.util.Authentication;
import global.util.DataTable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The web page seam: a page hands itself to DBConnect.setJspPage, which reads the application
 * parameters, the session's user and the project attributes through it.
 */
public class WebPage {
	protected ServletContext application;
	protected HttpSession session;
	protected DBConnect conn;

	public WebPage(ServletContext application, HttpSession session, DBConnect conn) {
		this.application = application;
		this.session = session;
		this.conn = conn;
	}

	public String getAppParameter(String name, String def) {
		String value = application.getInitParameter(name);
		return value == null ? def : value;
	}

	public String getUser() {
		Authentication auth = (Authentication) session.getAttribute("Authentication");
		// With no Authentication object in the session, the user comes from a new Authentication
		// rather than failing on null.
		return auth == null ? new Authentication().getUser() : auth.getUser();
	}

	public String getProjectAttribute(String projID, String att, String def) {
		DataTable dt = new DataTable("ProjectAttribute");
		try {
			// A false return and an exception both end in def; the exception is only printed to
			// standard output.
			if (!conn.getProjectAttributeTable(projID, dt))
				return def;
		} catch (Exception e) {
			System.out.println("Cannot read project attribute " + att + ": " + e.getMessage());
			return def;
		}
		// Takes the first row whose param_name equals att and returns its char_val, or def when no
		// row matches.
		return dt.findFirstDataStr("param_name", att, "char_val", def);
	}
}
