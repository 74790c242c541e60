/*
 * Tests DBConnection against local PostgreSQL and MySQL servers. Each opens through a DBProfile
 * that open builds, then rowsGoInAndComeBack creates a table, inserts one row, reads it back and
 * drops the table. A failed open is checked for a server type that has no known driver and for a
 * database that does not exist.
 */
package io;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class DBConnectionTest {

    @Test
    void postgresqlCreatesAMissingDatabaseForThePostgresUser() throws Exception {
        // The database is dropped through the postgres database first, so the open below finds
        // evtanor_test missing, and its success shows the connection creates it.
        DBConnection admin = open(DBProfile.SERVER_POSTGRESQL, 5432, "postgres", "postgres");
        admin.execute("drop database if exists evtanor_test");
        admin.close();

        DBConnection db = open(DBProfile.SERVER_POSTGRESQL, 5432, "postgres", "evtanor_test");
        rowsGoInAndComeBack(db);
    }

    @Test
    void mysqlReadsAndWritesThroughTheMysqlDriver() throws Exception {
        rowsGoInAndComeBack(open(DBProfile.SERVER_MYSQL, 3306, "root", "test"));
    }

    @Test
    void anUnknownServerTypeOrAWrongDatabaseDoesNotOpen() {
        // A profile of type 3 must fail to open, and so must a MySQL profile naming a database the
        // server lacks.
        assertFalse(new DBConnection().open(new DBProfile(3)));
        DBProfile dp = new DBProfile(DBProfile.SERVER_MYSQL);
        dp.setHost("127.0.0.1");
        dp.setPort(3306);
        dp.setUser("root");
        dp.setDatabase("no_such_database");
        assertFalse(new DBConnection().open(dp));
    }

    static DBConnection open(int type, int port, String user, String database) {
        DBProfile dp = new DBProfile(type);
        dp.setHost("127.0.0.1");
        dp.setPort(port);
        dp.setUser(user);
        dp.setDatabase(database);
        DBConnection db = new DBConnection();
        // The profile's text is the failure message, so a failed open shows which server settings
        // were used.
        assertTrue(db.open(dp), dp.toString());
        return db;
    }

    static void rowsGoInAndComeBack(DBConnection db) throws Exception {
        // Dropping first means a table left by a run that failed before its own drop cannot make
        // create fail.
        db.execute("drop table if exists evtanor_devices");
        db.execute("create table evtanor_devices (imei varchar(15), name varchar(20))");
        db.execute("insert into evtanor_devices values ('353235026315745', 'Meter')");
        ResultSet rs = db.executeQuery("select imei, name from evtanor_devices");
        assertTrue(rs.next());
        assertEquals("353235026315745", rs.getString(1));
        assertEquals("Meter", rs.getString(2));
        // Exactly one row must come back.
        assertFalse(rs.next());
        db.execute("drop table evtanor_devices");
        db.close();
    }
}
