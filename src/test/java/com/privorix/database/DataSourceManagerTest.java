/*
 * Exercises DataSourceManager, which looks up its connections by JNDI name. The class setup binds
 * two pooled sources under java:/comp/env, and the tests pass names relative to it, such as
 * "jdbc/backend". One test uses a name bound at the root to check the fallback and credentials,
 * and another binds a name only after a failed look-up to check caching. Queries and entity
 * transactions run on the same parcel table and helpers as DataBaseManagerTest.
 */
package com.privorix.database;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tomcat's naming context and pooled DataSource stand in for the container.
 */
public class DataSourceManagerTest {

  static InitialContext ctx;

  static DataSource source(){
    DataSource ds = new DataSource();
    ds.setDriverClassName("org.mariadb.jdbc.Driver");
    ds.setUrl("jdbc:mariadb://localhost:3306/backend");
    ds.setUsername("backend");
    ds.setPassword("backend");
    // Tomcat's pool only opens a connection for another login, as setCredentials asks for, when
    // alternate user names are allowed.
    ds.setAlternateUsernameAllowed(true);
    return ds;
  }

  @BeforeClass
  public static void container() throws Exception{
    // These two properties make new InitialContext use Tomcat's in-memory java: context. Each
    // subcontext level has to exist before a name can be bound beneath it.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
    System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
    ctx = new InitialContext();
    ctx.createSubcontext("java:");
    ctx.createSubcontext("java:/comp");
    ctx.createSubcontext("java:/comp/env");
    ctx.createSubcontext("java:/comp/env/jdbc");
    ctx.bind("java:/comp/env/jdbc/backend", source());
    // USERSDB sits directly under java:/comp/env, not under jdbc, and the UserAuthenticator test
    // reaches it through DataSourceManager.
    ctx.bind("java:/comp/env/USERSDB", source());
  }

  static String user(Connection c) throws Exception{
    ResultSet rs = c.createStatement().executeQuery("select current_user()");
    rs.next();
    return rs.getString(1);
  }

  @Test
  public void queriesAndTransactionsThroughEnvironmentName() throws Exception{
    DataSourceManager m = new DataSourceManager();
    String db = "jdbc/backend";
    m.submitQuery(db, "drop table if exists parcel", 0);
    assertEquals(0, m.submitQuery(db, "create table parcel (id varchar(8) primary key, weight varchar(8), status varchar(8))", 0));
    assertEquals(1, m.preparedStatementUpdate(db, "insert into parcel (id) values (?)", "P0"));
    assertEquals(2, m.saveAllEntitiesTransaction(null, db, databaseEntity.INSERT_QUERY_MODE,
        DataBaseManagerTest.entity(new DataBaseManagerTest.Parcel("P1", "5", null), null),
        DataBaseManagerTest.entity(new DataBaseManagerTest.Parcel("P2", "7", null), null)));
    // P0 was inserted with only an id, and P1 and P2 with no status, so all three rows have a null
    // status and the count is 3.
    assertEquals(3, m.preparedStatementEntityTransaction(null, db, databaseEntity.UPDATE_QUERY_MODE,
        DataBaseManagerTest.entity(new DataBaseManagerTest.Parcel(null, null, "held"), "status is null")));
    try{
      m.preparedStatementEntityTransaction(null, db, databaseEntity.INSERT_QUERY_MODE,
          DataBaseManagerTest.entity(new DataBaseManagerTest.Parcel("P3", null, null), null),
          DataBaseManagerTest.entity(new DataBaseManagerTest.Parcel(null, null, null), null));
      fail();
    }catch(Exception expected){
      assertTrue(expected.getMessage().startsWith("No items available"));
    }
    // Copying weight into status for every row gives P2 the status "7".
    assertEquals(3, m.submitQuery(db, "update parcel set status = weight", 1));
    ResultSet rs = m.preparedStatementQuery(db, "select status from parcel where id = ?", "P2");
    assertTrue(rs.next());
    assertEquals("7", rs.getString(1));
    assertEquals(3, m.preparedStatementResponse(db, "select * from parcel").size());
    assertTrue(m.submitQuery(db, "select id from parcel").next());
  }

  @Test
  public void plainNameFallbackAndCredentials() throws Exception{
    ctx.bind("plainSource", source());
    DataSourceManager m = new DataSourceManager();
    // plainSource is bound at the root of the context, not under java:/comp/env, so the test
    // expects the manager to fall back to the plain name.
    m.returnConnection(m.getDBConnection("plainSource"));
    m.setCredentials("clerk", "clerk-pass");
    Connection c = m.getTransactionConnection("plainSource");
    assertEquals("clerk@localhost", user(c));
    m.returnTransactionConnection("plainSource", c);
    // After setCredentials the transaction connection runs as clerk, and the test expects
    // returning it to close it instead of keeping it for reuse.
    assertTrue(c.isClosed());
  }

  @Test
  public void lookupIsCachedUntilDestroyAndFailureCachesNothing() throws Exception{
    DataSourceManager m = new DataSourceManager();
    try{
      // The failed look-up must leave nothing behind, since the call succeeds once the name is
      // bound.
      m.getDBConnection("jdbc/late");
      fail();
    }catch(NamingException expected){}
    ctx.bind("java:/comp/env/jdbc/late", source());
    m.returnConnection(m.getDBConnection("jdbc/late"));
    ctx.unbind("java:/comp/env/jdbc/late");
    // This still works after unbind because the manager keeps the source it found. After destroy
    // that cache is gone and the look-up fails again.
    m.returnConnection(m.getDBConnection("jdbc/late"));
    m.destroy();
    try{
      m.getDBConnection("jdbc/late");
      fail();
    }catch(NamingException expected){}
  }

  @Test
  public void userAuthenticatorThroughDataSource() throws Exception{
    UserAuthenticator ua = new UserAuthenticator();
    // The same clerk login clears through DataSourceManager with station MIA, as it does through
    // DataStoreManager in UserAuthenticatorTest.
    assertEquals(UserAuthenticator.USER_CLEAR, ua.authenticateUser(UserAuthenticatorTest.login("clerk", "clerk-pass"), new DataSourceManager()));
    assertEquals("MIA", ua.getStation());
  }
}
