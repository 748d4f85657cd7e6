/*
 * Exercises DataBaseManager against the store named "backend" in the settings file: pooled and
 * transaction connections, plain and prepared statements, entity transactions that commit or roll
 * back, shutdown of stores and drivers, and DataStoreManager's pool look-up and login. Before each
 * test the parcel table is dropped and created again, so every test starts from an empty table of
 * three varchar(8) columns. The Parcel class and the entity helper build rows for that table, and
 * DataSourceManagerTest reuses them. The assertions need a live MariaDB on localhost that holds
 * the logins and user rows they expect.
 */
package com.privorix.database;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;

import com.privorix.development.utilities.pool.JDBCConnectionPool;

import org.junit.Before;
import org.junit.Test;

public class DataBaseManagerTest {

  static final String DB = "backend";
  /**
   * JUnit 4 makes a new test instance for each test method, so each test gets its own manager
   * object.
   */
  DataBaseManager db = new DataBaseManager();

  /** An entity row: every public field is a String. */
  public static class Parcel {
    public String id;
    public String weight;
    public String status;
    Parcel(String id, String weight, String status){this.id = id; this.weight = weight; this.status = status;}
  }

  /**
   * A null first argument gives no field-to-column map, so the field names are used as column
   * names; databaseEntityTest shows such a map renaming weight to kg. The condition stays null for
   * inserts and becomes the where clause in update mode.
   */
  static databaseEntity entity(Parcel p, String condition){
    databaseEntity e = new databaseEntity(null, p);
    e.setTableName("parcel");
    e.setConditionStatement(condition);
    return e;
  }

  @Before
  public void table() throws Exception{
    db.submitQuery(DB, "drop table if exists parcel", 0);
    db.submitQuery(DB, "create table parcel (id varchar(8) primary key, weight varchar(8), status varchar(8))", 0);
  }

  int count() throws Exception{
    return db.preparedStatementResponse(DB, "select * from parcel").size();
  }

  @Test
  public void pooledAndTransactionConnections() throws Exception{
    Connection c = db.getDBConnection(DB);
    assertTrue(c.isValid(2));
    db.returnConnection(DB, c);
    // The pool hands back the most recently returned idle connection first (JDBCConnectionPool
    // takes from the end of its list), so the same object comes back.
    assertSame(c, db.getDBConnection(DB));
    db.returnConnection(DB, c);
    // The test expects a transaction connection to have auto-commit off, and returning it to
    // switch auto-commit back on.
    Connection t = db.getTransactionConnection(DB);
    assertFalse(t.getAutoCommit());
    db.returnTransactionConnection(DB, t);
    assertTrue(t.getAutoCommit());
  }

  @Test
  public void submitQueryReadsAfterReturnAndCountsUpdates() throws Exception{
    // With a third argument, 1 returns the update count and 0 on a select gives -1. The
    // two-argument form returns a ResultSet that the test can still read after the call.
    assertEquals(1, db.submitQuery(DB, "insert into parcel (id) values ('P1')", 1));
    assertEquals(-1, db.submitQuery(DB, "select * from parcel", 0));
    ResultSet rs = db.submitQuery(DB, "select id from parcel");
    assertTrue(rs.next());
    assertEquals("P1", rs.getString(1));
  }

  @Test
  public void preparedStatementsBindInOrder() throws Exception{
    // The trailing values bind to the ? marks in order: "P1" to id and "12" to weight.
    assertEquals(1, db.preparedStatementUpdate(DB, "insert into parcel (id, weight) values (?, ?)", "P1", "12"));
    ResultSet rs = db.preparedStatementQuery(DB, "select weight from parcel where id = ?", "P1");
    assertTrue(rs.next());
    assertEquals("12", rs.getString(1));
    ResultSetResponse r = db.preparedStatementResponse(DB, "select id from parcel where weight = ?", "12");
    assertEquals(1, r.size());
    assertEquals("P1", r.getItemByIndexAndName(0, "id"));
  }

  @Test
  public void entityTransactionsCommitAndRollBack() throws Exception{
    assertEquals(2, db.saveAllEntitiesTransaction(null, DB, databaseEntity.INSERT_QUERY_MODE,
        entity(new Parcel("P1", "5", "new"), null), entity(new Parcel("P2", "7", null), null)));
    // Only P2 was inserted with a null status, so the update touches one row.
    assertEquals(1, db.preparedStatementEntityTransaction(null, DB, databaseEntity.UPDATE_QUERY_MODE,
        entity(new Parcel(null, null, "held"), "status is null")));
    assertEquals("held", db.preparedStatementResponse(DB, "select status from parcel where id = ?", "P2").getItemByIndex(0, 0));
    // The second entity repeats P1's key: nothing of the transaction stays.
    try{
      // P3 is inserted first and P1 then fails on the primary key. The count staying at 2 shows
      // that P3 was rolled back too.
      db.preparedStatementEntityTransaction(null, DB, databaseEntity.INSERT_QUERY_MODE,
          entity(new Parcel("P3", "1", null), null), entity(new Parcel("P1", "2", null), null));
      fail();
    }catch(java.sql.SQLException expected){}
    assertEquals(2, count());
    // An entity with no values fails before any SQL runs; the first insert is rolled back too.
    try{
      db.saveAllEntitiesTransaction(null, DB, databaseEntity.INSERT_QUERY_MODE,
          entity(new Parcel("P3", "1", null), null), entity(new Parcel(null, null, null), null));
      fail();
    }catch(Exception expected){
      // The message comes from databaseEntity's own check, the same one that databaseEntityTest's
      // missingPartsAreRejected expects.
      assertTrue(expected.getMessage().startsWith("No items available"));
    }
    assertEquals(2, count());
    // A caller's connection is neither committed nor returned.
    Connection c = db.getTransactionConnection(DB);
    // The test expects the insert to count 1 while leaving c uncommitted and with auto-commit off.
    // Only the caller's own rollback and return end it, and the count of 2 afterwards proves
    // nothing was committed.
    assertEquals(1, db.saveAllEntitiesTransaction(c, DB, databaseEntity.INSERT_QUERY_MODE, entity(new Parcel("P4", "1", null), null)));
    assertFalse(c.getAutoCommit());
    c.rollback();
    db.returnTransactionConnection(DB, c);
    assertEquals(2, count());
  }

  @Test
  public void destroyClosesStoresAndDeregistersDrivers() throws Exception{
    Connection c = db.getDBConnection(DB);
    db.returnConnection(DB, c);
    assertTrue(db.getRegisteredDrivers().contains("org.mariadb.jdbc.Driver"));
    db.destroy();
    // destroy closes the idle connection c and empties the manager's list of registered drivers.
    assertTrue(c.isClosed());
    assertTrue(db.getRegisteredDrivers().isEmpty());
    // The test expects the manager to open its store again after destroy, since this call must not
    // throw.
    db.getDBConnection(DB);
    Driver d = DriverManager.getDriver("jdbc:mariadb://localhost/backend");
    try{
      // destroy with a class loader removes that loader's driver from DriverManager. The finally
      // block registers it again so that later tests in the same JVM can still connect.
      db.destroy(d.getClass().getClassLoader());
      assertFalse(Collections.list(DriverManager.getDrivers()).contains(d));
      assertTrue(db.getRegisteredDrivers().isEmpty());
    }finally{
      DriverManager.registerDriver(d);
    }
  }

  @Test
  public void storePoolFromSettingsFileAndLogin() throws Exception{
    // The system property names the settings file, unless a path is set in code.
    JDBCConnectionPool p = DataStoreManager.getDBPoolFor(DB, false);
    DataStoreManager.removeDataBase(DB);
    // removeDataBase drops the cached pool, so the next look-up builds a new one.
    assertNotSame(p, DataStoreManager.getDBPoolFor(DB, false));
    File f = File.createTempFile("databases", ".xml");
    // The file holds one database, "other", with its login in the URL. The &amp; is the XML escape
    // for the & between the URL's parameters.
    Files.writeString(f.toPath(), "<databases><database name=\"other\"><url>jdbc:mariadb://localhost:3306/backend?user=backend&amp;password=backend</url>"
        + "<driver>org.mariadb.jdbc.Driver</driver></database></databases>");
    // A path set in code takes the place of the system property. Resetting it to null in finally
    // sends later look-ups back to the property's file.
    DataStoreManager.setPropFilePath(f.getPath());
    try{
      assertNotNull(DataStoreManager.getDBPoolFor("other", false));
      try{
        // The test expects a name that is absent from the file to raise NullPointerException.
        DataStoreManager.getDBPoolFor("missing", false);
        fail();
      }catch(NullPointerException expected){}
    }finally{
      DataStoreManager.setPropFilePath(null);
      f.delete();
    }
    DataStoreManager.removeDataBase("other");
    try{
      DataStoreManager.removeDataBase("missing");
      fail();
    }catch(Exception expected){
      assertEquals("DATABASE missing Not Found.", expected.getMessage());
    }
    // Passing true makes the store log in with the authenticator's user, which current_user() then
    // confirms.
    DataStoreManager.setPasswordAuthenticator(UserAuthenticatorTest.login("clerk", "clerk-pass"));
    Connection c = DataStoreManager.getDataBaseConnectionFor("USERSDB", true);
    ResultSet rs = c.createStatement().executeQuery("select current_user()");
    rs.next();
    assertEquals("clerk@localhost", rs.getString(1));
    DataStoreManager.returnDataBaseConnectionTo(c, "USERSDB");
    // Removing the store keeps later tests from reusing a pool opened with the clerk login.
    DataStoreManager.removeDataBase("USERSDB");
  }
}
