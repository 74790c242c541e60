/*
 * Opens a JDBC connection to PostgreSQL or MySQL from a DBProfile. For the user postgres, it first
 * creates the database if it is missing. open loads the driver for the server type, may run the
 * check on a server-level connection, then connects to the database itself. executeQuery and
 * execute run raw SQL on that connection. The stream getters return null.
 */
package io;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBConnection  implements Connection {

	public boolean open(ConnectionProfile cp) {
		if(cp instanceof DBProfile) {
			DBProfile sqlp = (DBProfile)cp;
			try {
				String check_sql;
				// An unknown server type returns false before any connection is made.
				switch(sqlp.server_type) {
					case DBProfile.SERVER_POSTGRESQL:
						Class.forName("org.postgresql.Driver");
						check_sql = "select count(*) from pg_database where datname = ?";
					break;
					case DBProfile.SERVER_MYSQL:
						Class.forName("org.gjt.mm.mysql.Driver");
						check_sql = "select count(*) from information_schema.schemata where schema_name=?";
					break;
					default:
						return false;
				}
				// The check uses the base URL plus '/', with no database. A count of 0 leads to
				// create database. close then drops this first connection before the real one is
				// opened.
				if(sqlp.user.equalsIgnoreCase("postgres")) {				
					c = DriverManager.getConnection(	sqlp.getProfile()+"/", sqlp.user, sqlp.password				);
					PreparedStatement ps = c.prepareStatement(check_sql);
					ps.setString(1, sqlp.database);
					ResultSet rs = ps.executeQuery();
					while(rs.next()) {
						if(rs.getInt(1) == 0) // base de datos no existe
							execute("create database "+sqlp.database);
					}
					close();
				}
				// The URL here is the profile base with '/' and the database name appended.
				c = DriverManager.getConnection(	sqlp.getProfile()+"/"+sqlp.database, sqlp.user, sqlp.password				);
			} catch(Exception e) {
				e.printStackTrace();
				close();
				return false;
			}
			return true;
		} else
			return false;
	}
	
	private java.sql.Connection c = null;
	
	/**
	 * Each call uses a new Statement and needs a successful open first.
	 */
	public ResultSet executeQuery(String query) throws SQLException {
		return c.createStatement().executeQuery(query);
	}
	
	public boolean execute(String sql) throws SQLException {
		return c.createStatement().execute(sql);
	}
	
	public void close() {
		try {
			if(c != null) {
				c.close();
				c = null;
			}
			System.gc();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public InputStream getInputStream() {
		return null;
	}

	public OutputStream getOutputStream() {
		return null;
	}
}
