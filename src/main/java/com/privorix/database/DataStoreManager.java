/*
 * Keeps one static map from database name to DataStore, shared by every instance, and fills it on
 * demand from an XML properties file whose path comes from setPropFilePath or a system property.
 * The first request for a name reads that file and builds a DataStore from the url and driver
 * found there. It adds a user name and password from a shared PasswordAuthenticator when asked,
 * initialises the store and only then puts it in the map. Connection requests and returns go
 * through synchronized static methods, and destroy and removeDataBase tear stores down.
 */
package com.privorix.database;

import com.privorix.development.utilities.applications.PasswordAuthenticator;
import com.privorix.development.utilities.pool.DataStore;
import com.privorix.development.utilities.pool.JDBCConnectionPool;
import com.privorix.development.utilities.xml.XMLDocument;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;

/**
 * Keeps one static pool of data stores, shared by all instances.
 * 
 */
public class DataStoreManager { 
  static ConcurrentHashMap<String, DataStore> DBPool = new ConcurrentHashMap<>();
  static String propFileSysprop = "com.privorix.jdbc-xml-prop-file";
  static String propFile;
  static PasswordAuthenticator pass;
  /**
   * Static, so the last constructor call with a flag sets debug output for every instance.
   */
  static boolean debug;
  
  public DataStoreManager(){}
  
  public DataStoreManager(boolean dbg){
    debug = dbg;
  }
  
  private static DataStore getDataBase(String dbName){ return DBPool.get(dbName);}
  
  public static synchronized Connection getDataBaseConnectionFor(String dbName, boolean usePass) throws Exception{
    // usePass matters only when the store is first set up; later calls for the same name reuse the
    // existing store whatever usePass is.
    if (!DBPool.containsKey(dbName) || DBPool.isEmpty() || DBPool == null)setUpNewDataSource(dbName, usePass);
    return getDataBase(dbName).getConnection();
  }
  
  public static synchronized JDBCConnectionPool getDBPoolFor(String dbName, boolean usePass) throws Exception{
    if (!DBPool.containsKey(dbName) || DBPool.isEmpty() || DBPool == null)setUpNewDataSource(dbName, usePass);
    return getDataBase(dbName).getPool();
  }

  /**
   * dbName must name a store already in the pool; an unknown name makes getDataBase return null
   * and the call fails with a NullPointerException.
   */
  public static synchronized void returnDataBaseConnectionTo(Connection conn, String dbName) 
  throws Exception{getDataBase(dbName).returnConnection(conn);}
  
  /**
   * Reads url and driver from the tag whose name attribute matches dbName. The store is added to
   * the pool only after init succeeds. Setup errors are logged and passed on to the caller.
   */
  private static void setUpNewDataSource(String dbName, boolean usePass) throws Exception{
    try{
      if (debug)System.out.print("\nSETUP DATABASE :"+dbName+": ..");
      XMLDocument inputDoc = new XMLDocument();
      inputDoc.setDocument(getPropFile());
      // The tag is matched by its name attribute, and its url and driver child values become the
      // store settings.
      Node db_tag = inputDoc.getTagByNameAttribute(dbName);
      DataStore newStore = new DataStore();
      newStore.setName(dbName);
      newStore.setUrl(XMLDocument.getTagValueFrom(db_tag, "url"));
      newStore.setDriver(XMLDocument.getTagValueFrom(db_tag, "driver"));
      if (debug)System.out.print(newStore.getUrl()+" : "+newStore.getDriver());
      if (debug)System.out.print("..");
      newStore.setUsingPassword(usePass);
      if (usePass){
        // The shared authenticator is created on first need, and its user name and password are
        // copied into this store.
        pass = getPasswordAuthenticator();
        newStore.setUserName(pass.getUserName());
        newStore.setPassword(pass.getPassword());
      }
      newStore.init();
      // Because the store goes into the pool only after init succeeds, a failed setup leaves no
      // entry and the next request repeats the whole setup.
      DBPool.put(dbName,newStore);
      if (debug)System.out.println("...DONE.");
    }catch (Exception e){
      System.err.println("DATABASE Setup Error");
      e.printStackTrace(System.err);
      throw e;
    }
  }
  
  public static void removeDataBase(String dbName) throws Exception{
    if (DBPool.containsKey(dbName))DBPool.remove(dbName).destroy(); else throw new Exception("DATABASE "+dbName+" Not Found.");
  }
  
  /**
   * Destroys each store first and then removes every key; since DBPool is static this empties the
   * pool for all instances.
   */
  public void destroy(){
    for (DataStore s: DBPool.values())s.destroy();
    for (String n: DBPool.keySet())DBPool.remove(n);
  }
  
  /**
   * If neither a path nor the system property is set, new File gets null and throws
   * NullPointerException, which setUpNewDataSource logs and rethrows.
   */
  private static File getPropFile() throws Exception{
    // A path given to setPropFilePath takes priority over the com.privorix.jdbc-xml-prop-file system
    // property.
    return new File(propFile != null ? propFile:System.getProperty(DataStoreManager.propFileSysprop));
  }
  
  public static void setPropFilePath(String path){
    propFile = path;
  }
  
  public static PasswordAuthenticator getPasswordAuthenticator(){
    if (pass==null) pass = new PasswordAuthenticator(true);
    return pass;
  }

  public static void setPasswordAuthenticator(PasswordAuthenticator _pass){
    pass =_pass;
  }
  
  /**
   * One entry per pooled store, with duplicates kept when several stores use the same driver.
   */
  public List<String> getRegisteredDrivers(){
    List<String> l = new ArrayList();
    for(DataStore s:DBPool.values()){
      l.add(s.getDriver());
    }
    return l;
  }
  
}
