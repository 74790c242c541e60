/*
 * Holds the login, database and server type that DBConnection reads. getProfile builds the JDBC
 * URL base with the inherited profile helper.
 */
package io;

public class DBProfile extends TCPProfile {
	
	public DBProfile(int server_type) {
		this.server_type = server_type;
	}
	
	public String getProfile() {
		// The scheme prefix follows the server type; any other type gets an empty prefix.
		switch(server_type) {
			case SERVER_POSTGRESQL:
				return profile("jdbc:postgresql");
			case SERVER_MYSQL:
				return profile("jdbc:mysql");
		}
		return profile("");
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	protected String user = "";
	
	public void setPassword(String password) {
		this.password = password;
	}
	protected String password = "";
	
	public void setDatabase(String database) {
		this.database = database;
	}
	protected String database = "";
	
	/**
	 * Permite para relaizar consultas (solo si se necesita).
	 * @param table
	 */
	public void setTable(String table) {
		this.table = table;
	}
	protected String table;
	
	public String toString() {
		return getProfile()+"://"+user+":"+password+"@"+host+":"+port+"/"+database;
	}
	
	protected int server_type;
	/**
	 * These are the values that DBConnection's switch and getProfile match on.
	 */
	public static final int SERVER_POSTGRESQL = 1;
	public static final int SERVER_MYSQL = 2;
}
