/*
 * Wraps the static data-store pool of DataStoreManager with helpers that borrow a JDBC connection
 * by database name, run plain or prepared SQL, and hand the connection back in a finally block.
 * Every helper goes through getDBConnection and returnConnection, which first make sure a
 * DataStoreManager exists so its shared debug flag is set before the pool is touched. Transaction
 * helpers either join a caller-owned connection or borrow one with auto-commit off, then commit or
 * roll back and return it with auto-commit restored. Shutdown deregisters JDBC drivers loaded by a
 * given class loader and then destroys every pooled store.
 */
package com.privorix.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Manager Class to handle multiple databases.
 *
 */
public class DataBaseManager {

  /**
   * Created lazily by getManager when the no-argument constructor was used; building it also sets
   * the static debug flag shared by every DataStoreManager.
   */
  private DataStoreManager storeManager;
  
  /**
   * Public so it can be set after the no-argument constructor; it takes effect on the shared pool
   * only when getManager first builds storeManager, and destroy(ClassLoader) reads it for its
   * messages.
   */
  public boolean debug;

  public DataBaseManager(){}
  
  public DataBaseManager(boolean debug){
    this.debug = debug;
    storeManager = new DataStoreManager(debug);
  }
  
  private DataStoreManager getManager(){
    if (null == storeManager) storeManager = new DataStoreManager(debug);
    return storeManager;
  }
  
  public void destroy(){
    getManager().destroy();
  }
  
  /**
   * Deregisters the SQL drivers loaded by the given class loader, then destroys the data stores.
   */
  public void destroy(ClassLoader cl) throws Exception{
    // The finally block destroys the stores whether or not deregistration fails, and a
    // SQLException from deregisterDriver is rethrown after that.
    try{
      //first grab all registered driver names
      List<String> names = new ArrayList();
      Enumeration<Driver> drivers = DriverManager.getDrivers();
      // getRegisteredDrivers has one entry per pooled store, so two stores using the same driver
      // give the same name twice; the contains check keeps only one.
      for(String a:getRegisteredDrivers()) if (!names.contains(a)) names.add(a);
      if (debug)System.out.println(String.format("Start DatabaseManager Context destroy: %s", names.toString()));
      Driver dr;
      for (String s:names){
        while (drivers.hasMoreElements()){
          dr = drivers.nextElement();
          // Only drivers whose class was loaded by cl are removed; drivers loaded by any other
          // class loader stay registered.
          if (dr.getClass().getClassLoader() == cl){
            if(debug)System.out.println(String.format("Deregister Classloader SQL driver {%s} ( %s )", s, dr.toString()));
            DriverManager.deregisterDriver(dr);
          }
        }
      }
    }catch(SQLException x){
      throw x;
    }finally{destroy();}
  }
  
  public List<String> getRegisteredDrivers(){return getManager().getRegisteredDrivers();}

  public Connection getDBConnection(String DB_NAME) throws Exception{
    // Called only for its side effect: it makes sure a DataStoreManager has been built so the
    // shared debug flag is set before the static lookup, which creates the store without a
    // password on first use.
    getManager();
    return DataStoreManager.getDataBaseConnectionFor(DB_NAME, false);
  }

  public void returnConnection(String DB_NAME, Connection c) throws Exception{
    getManager();
    DataStoreManager.returnDataBaseConnectionTo(c, DB_NAME);
  }

  /**
   * Returns a connection with auto-commit turned off.
   * Hand it back through returnTransactionConnection, which turns auto-commit on again.
   * 
   */
  public Connection getTransactionConnection(String DB_NAME) throws Exception{
    Connection c = getDBConnection(DB_NAME);
    c.setAutoCommit(false);
    return c;
  }
  
  /**
   * Auto-commit is switched back on before the connection goes back to the pool, so it is not
   * returned still in manual-commit mode.
   */
  public void returnTransactionConnection(String DB_NAME, Connection c) throws Exception{
    c.setAutoCommit(true);
    returnConnection(DB_NAME, c);
  }
  
  public ResultSet submitQuery(String DB_NAME, String query) throws Exception{
    ResultSet rs = null;
    Connection c = getDBConnection(DB_NAME);
    try{
      Statement s = c.createStatement();
      rs = s.executeQuery(query);

      return rs;
    }catch (SQLException e){
      System.out.println("Exception Caught @ submitQuery returning ResultSet");
      throw e;
    }finally{
      returnConnection(DB_NAME, c);
    }
  }

  /**
   * Type 0 runs the SQL through execute and reports getUpdateCount, which JDBC gives as -1 when
   * the statement produced a result set; any other type uses executeUpdate and returns the
   * affected row count.
   */
  public int submitQuery(String DB_NAME, String query, int type) throws Exception{
    int updated = 0;
    Connection c = getDBConnection(DB_NAME);
    Statement s = null;
    try{
      s = c.createStatement();
      if (type==0){
        s.execute(query);
        updated=s.getUpdateCount();
      }else{
        updated = s.executeUpdate(query);
      }
      s.close();
      return updated;
    }catch (SQLException t){
      System.out.println("Exception Caught @ submitQuery: "+query);
      if (s != null) s.close();
      throw t;
    }finally{
      returnConnection(DB_NAME, c);
    }
    
  }

  public ResultSet preparedStatementQuery(String db, String qry, Object... vals) throws Exception{
    Connection c = getDBConnection(db);
    try{
      PreparedStatement statement = c.prepareStatement(qry);
      int counter = 0;
      // Parameters bind in the order given, starting at JDBC index 1: for vals ("a", 7) the
      // statement gets "a" at 1 and 7 at 2.
      for (Object obj:vals){
        counter++;
        statement.setObject(counter, obj);
      }
      ResultSet rs = statement.executeQuery();
      return rs;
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
      // The ResultSetResponse is built from the open result set before the finally block closes
      // the statement and returns the connection.
      return new ResultSetResponse(statement.executeQuery());
    }catch(SQLException l){
      l.printStackTrace(System.err);
      throw l;
    }finally{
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
    // auto_return marks a connection borrowed here; only then does this method commit, roll back
    // and return it, while a caller-supplied connection is left for the caller to commit or roll
    // back.
    boolean auto_return = false;
    if (null==c){
      c = getTransactionConnection(db);
      auto_return = true;
    }
    try{
      // One statement is prepared from the first entity's SQL for the given mode and reused for
      // all entities, so every entity must give the same query text for that mode with only the
      // values changing. An empty entities array throws ArrayIndexOutOfBoundsException here, which
      // the catch block handles like any other failure.
      PreparedStatement statement = c.prepareStatement(entities[0].getModePreparedStatement(mode).getPreparedStatementQuery());
      int result = 0;
      for (databaseEntity entity:entities){
        databaseEntity.queryStatement stt = entity.getModePreparedStatement(mode);
        int counter = 0;
        for (Object obj:stt.getQueryValues()){
          counter++;
          statement.setObject(counter, obj);
        }
        // result sums the update counts: three entities each touching one row give 3.
        result+=statement.executeUpdate();
      }
      statement.close();
      if (auto_return) c.commit();
      return result;
    }catch(Exception l){
      l.printStackTrace(System.err);
      // Any exception, not just SQLException, rolls back a borrowed connection; this must happen
      // before returnTransactionConnection, because under JDBC rules setAutoCommit(true) inside an
      // open transaction commits it.
      if (auto_return) c.rollback();
      throw l;
    }finally{
      if (auto_return) returnTransactionConnection(db, c);
    }
  }
  
  /**
   * Unlike preparedStatementEntityTransaction, each entity gets its own statement prepared from
   * its own query, so entities of different types can be mixed in one transaction.
   */
  public int saveAllEntitiesTransaction(Connection c, String db, int mode, databaseEntity... entities) throws Exception{
    boolean auto_return = false;
    if (null == c){
      c = getTransactionConnection(db);
      auto_return = true;
    }
    try{
      int result = 0;
      for (databaseEntity entity:entities){
        databaseEntity.queryStatement stt = entity.getModePreparedStatement(mode);
        PreparedStatement statement = c.prepareStatement(stt.getPreparedStatementQuery());
        int counter = 0;
        for (Object obj:stt.getQueryValues()){
          counter++;
          statement.setObject(counter, obj);
        }
        result+=statement.executeUpdate();
        // Each statement is closed before the next entity; if executeUpdate throws, control jumps
        // to the catch block and this line is skipped.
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
