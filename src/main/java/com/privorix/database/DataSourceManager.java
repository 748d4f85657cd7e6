/*
 * Hands out JDBC connections from DataSource objects found through JNDI, caching each DataSource
 * by its JNDI name so the naming lookup happens once per name. Lookups first try the container's
 * java:/comp/env context and fall back to a plain lookup if that context is missing. Optional user
 * and password credentials route every one-argument connection request through getConnection(user,
 * pass). The query and update helpers borrow a connection, run the SQL and close the connection in
 * a finally block, copying plain query results into a CachedRowSet so they can still be read after
 * that close. Transaction helpers follow DataBaseManager but close the connection instead of
 * handing it to a pool.
 */
package com.privorix.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class DataSourceManager {

  /**
   * JNDI name to DataSource cache, built lazily by getMap; destroy sets it to null and the next
   * request rebuilds it empty, forcing fresh lookups.
   */
  private Map<String, DataSource> map;
  /**
   * tomcat_source starts true in every constructor and is cleared either by setNonTomcatSource or
   * by initialize once the env context lookup fails, after which every name uses a plain lookup.
   */
  private boolean debug, tomcat_source;
  /**
   * When true, the one-argument getDBConnection, and so every helper built on it, passes user and
   * pass to DataSource.getConnection.
   */
  private boolean use_credentials = false;
  private String user, pass;

  public  DataSourceManager(){tomcat_source = true;}
  /**
   * Chains to the no-argument constructor so tomcat_source is still set true.
   */
  public  DataSourceManager(boolean dbg){this();debug = dbg;}
  public  DataSourceManager(String user, String pass){
    this();
    this.user = user;
    this.pass = pass;
    use_credentials = true;
  }
  
  public void destroy(){if (null!=map)map = null;}
  
  public void setNonTomcatSource(){tomcat_source = false;}
  
  public void setDebug(boolean dbg){ this.debug = dbg;}
  
  public void setCredentials(String user, String pass){
    this.user = user;
    this.pass = pass;
    use_credentials = true;
  }

  /**
   * Looks up the DataSource for jndi and caches it; a NamingException from either lookup path is
   * printed in debug mode and rethrown, leaving nothing cached so the next call tries again.
   */
  private void initialize(String jndi) throws Exception{
    DataSource dbs;
    try{
      if (debug)System.out.printf("Initialize %s...", jndi);
      Context initCtx = new InitialContext();
      if (tomcat_source){
        try{
          // In the container case jndi is resolved relative to java:/comp/env, so a name like
          // jdbc/app resolves as java:/comp/env/jdbc/app.
          Context  envContext  = (Context)initCtx.lookup("java:/comp/env");
          dbs = (DataSource)envContext.lookup(jndi);
        }catch (NamingException x){
          // no container environment context, fall back to a plain lookup
          dbs = (DataSource)initCtx.lookup(jndi);
          // Clearing the flag makes later names skip the env lookup; if the fallback lookup above
          // throws, this line is not reached, the outer catch handles it and the flag stays true.
          tomcat_source = false;
        }
      }else{
        dbs = (DataSource)initCtx.lookup(jndi);
      }
      getMap().put(jndi, dbs);
    }catch(NamingException x){
      if (debug)System.out.printf("(%s)", x.getMessage());
      throw x;
    } finally{
      if (debug)System.out.println("..Done.");
    }
  }

  private Map<String, DataSource> getMap(){
    if (null==map) map = new HashMap<String, DataSource>();
    return map;
  }

  public Connection getDBConnection(String jndi) throws Exception{
    // Once credentials are set they apply to every call, and a notice is printed to standard
    // output each time regardless of debug.
    if (use_credentials){
      System.out.println("Using credentials");
      return getDBConnection(jndi,user,pass);
    }
    try{
      // A name is looked up through JNDI only on its first request; later calls reuse the cached
      // DataSource.
      if (!getMap().containsKey(jndi))initialize(jndi);
      return getMap().get(jndi).getConnection();
    }catch(SQLException x){
      throw x;
    }
  }
  
  public Connection getDBConnection(String jndi, String u, String p) throws Exception{
    try{
      if (!getMap().containsKey(jndi))initialize(jndi);
      return getMap().get(jndi).getConnection(u,p);
    }catch(SQLException x){
      throw x;
    }
  }

  /**
   * Auto-commit is off on the returned connection; pair it with returnTransactionConnection, which
   * turns auto-commit back on before closing.
   */
  public Connection getTransactionConnection(String jndi) throws Exception{
    try{
      Connection c = getDBConnection(jndi);
      c.setAutoCommit(false);
      return c;
    }catch(Exception x){
      throw x;
    }
  }
  
  public Connection getTransactionConnection(String jndi, String u, String p) throws Exception{
    try{
      Connection c = getDBConnection(jndi, u, p);
      c.setAutoCommit(false);
      return c;
    }catch(Exception x){
      throw x;
    }
  }
    
  public void returnConnection(Connection c) throws Exception{
    try{
      c.close();
    }catch(SQLException x){
      throw x;
    }
  }
  
  /**
   * n is used only in the debug message; the connection is closed the same way as in the
   * one-argument form.
   */
  public void returnConnection(String n, Connection c) throws Exception{
    if (debug)System.out.printf("Returning connection to %s...", n);
    try{
      returnConnection(c);
    }catch(Exception x){
      if (debug)System.out.printf("(%s)",x.getMessage());
      throw x;
    }finally{
      if (debug)System.out.println("Done.");
    }
  }

  public void returnTransactionConnection(String DB_NAME, Connection c) throws Exception{
    try{
      // Auto-commit is restored before close; DB_NAME is not used.
      c.setAutoCommit(true);
      c.close();
    }catch(SQLException x){
      throw x;
    }
  }
  
  public ResultSet submitQuery(String jndi, String query) throws Exception{
    ResultSet rs = null;
    Connection c = getDBConnection(jndi);
    try{
      Statement s = c.createStatement();
      rs = s.executeQuery(query);
      // A disconnected copy: closing the connection below closes rs.
      CachedRowSet copy = RowSetProvider.newFactory().createCachedRowSet();
      // populate reads every row of rs into memory, so the whole result stays readable after the
      // connection is closed in the finally block.
      copy.populate(rs);
      return copy;
    }catch (SQLException e){
      System.out.println("Exception Caught @ submitQuery returning ResultSet");
      System.out.printf("(%s)",e.getMessage());
      throw e;
    }finally{
      returnConnection(jndi, c);
    }
  }

  public int submitQuery(String jndi, String query, int type) throws Exception{
    int updated = 0;
    Connection c = getDBConnection(jndi);
    try{
      Statement s = c.createStatement();
      // Same type rule as in DataBaseManager.submitQuery: 0 uses execute and getUpdateCount (-1 if
      // a result set came back), anything else uses executeUpdate.
      if (type==0){
        s.execute(query);
        updated=s.getUpdateCount();
      }else{
        updated = s.executeUpdate(query);
      }
      s.close();
      return updated;
    }catch (SQLException e){
      System.out.printf("Exception Caught @ submitQuery: %s", query);
      System.out.printf("(%s)", e.getMessage());
      throw e;
    }finally{
      returnConnection(jndi, c);
    }
  }

  public ResultSet preparedStatementQuery(String db, String qry, Object... vals) throws Exception{
    Connection c = getDBConnection(db);
    try{
      PreparedStatement statement = c.prepareStatement(qry);
      int counter = 0;
      // Values bind to placeholders 1, 2, ... in argument order.
      for (Object obj:vals){
        counter++;
        statement.setObject(counter, obj);
      }
      // A disconnected copy: closing the connection below closes the result set.
      CachedRowSet copy = RowSetProvider.newFactory().createCachedRowSet();
      copy.populate(statement.executeQuery());
      return copy;
    }catch(SQLException l){
      l.printStackTrace(System.err);
      throw l;
    }finally{
      returnConnection(db, c);
    }
  }
  
  public ResultSetResponse preparedStatementResponse(String db, String qry, Object... vals) throws Exception{
    Connection c = getDBConnection(db);
    PreparedStatement statement = null;
    try{
      statement = c.prepareStatement(qry);
      int counter = 0;
      for (Object obj:vals){
        counter++;
        statement.setObject(counter, obj);
      }
      return new ResultSetResponse(statement.executeQuery());
    }catch(SQLException l){
      l.printStackTrace(System.err);
      throw l;
    }finally{
      // The statement is closed only after the ResultSetResponse constructor has returned, then
      // the connection is closed.
      if (statement != null) statement.close();
      returnConnection(db, c);
    }
  }
  
  public int preparedStatementUpdate(String db, String qry, Object... vals) throws Exception{
    Connection c = getDBConnection(db);
    PreparedStatement statement = null;
    try{
      statement = c.prepareStatement(qry);
      int counter = 0;
      for (Object obj:vals){
        counter++;
        statement.setObject(counter, obj);
      }
      return statement.executeUpdate();
    }catch(SQLException l){
      l.printStackTrace(System.err);
      throw l;
    }finally{
      if (statement != null) statement.close();
      returnConnection(db, c);
    }
    
  }
  
  /**
   * Transaction of entity statements.  If c is null,
   * then a new transaction is setup with the given database name and returned after commit/rollback.
   */
  public int preparedStatementEntityTransaction(Connection c, String db, int mode, databaseEntity... entities) throws Exception{
    // Same borrow-or-join rule as in DataBaseManager: only a connection borrowed here is
    // committed, rolled back and closed by this method.
    boolean auto_return = false;
    if (null==c){
      c = getTransactionConnection(db);
      auto_return = true;
    }
    try{
      // A single statement from the first entity's query serves every entity, rebinding values
      // each round; an empty entities array fails here with ArrayIndexOutOfBoundsException, which
      // is caught below.
      PreparedStatement statement = c.prepareStatement(entities[0].getModePreparedStatement(mode).getPreparedStatementQuery());
      int result = 0;
      for (databaseEntity entity:entities){
        databaseEntity.queryStatement stt = entity.getModePreparedStatement(mode);
        int counter = 0;
        for (Object obj:stt.getQueryValues()){
          counter++;
          statement.setObject(counter, obj);
        }
        result+=statement.executeUpdate();
      }
      statement.close();
      if (auto_return) c.commit();
      return result;
    }catch(Exception l){
      l.printStackTrace(System.err);
      // Rollback must precede returnTransactionConnection in the finally block, since
      // setAutoCommit(true) inside an open transaction commits it under JDBC rules.
      if (auto_return) c.rollback();
      throw l;
    }finally{
      if (auto_return) returnTransactionConnection(db, c);
    }
  }
  
  public int saveAllEntitiesTransaction(Connection c, String db, int mode, databaseEntity... entities) throws Exception{
    boolean auto_return = false;
    if (null==c){
      c = getTransactionConnection(db);
      auto_return = true;
    }
    try{
      int result = 0;
      for (databaseEntity entity:entities){
        databaseEntity.queryStatement stt = entity.getModePreparedStatement(mode);
        // Each entity's own query is prepared, allowing different entity types in one transaction;
        // result is the summed update count.
        PreparedStatement statement = c.prepareStatement(stt.getPreparedStatementQuery());
        int counter = 0;
        for (Object obj:stt.getQueryValues()){
          counter++;
          statement.setObject(counter, obj);
        }
        result+=statement.executeUpdate();
        statement.close();
      }
      if (auto_return) c.commit();
      return result;
    }catch(Exception l){
      l.printStackTrace(System.err);
      if (auto_return) c.rollback();
      throw l;
    }finally{
      
      if (auto_return) returnTransactionConnection(db, c);
    }
  }
  
}
