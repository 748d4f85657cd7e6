package com.privorix.development.utilities.pool;

import java.sql.Connection;

/**
 * One database of the settings file: its driver, URL and optional login, and its connection pool.
 */
public class DataStore {

  private String name, url, driver, userName, password;
  private boolean usingPassword;
  private JDBCConnectionPool pool;

  public void setName(String name){this.name = name;}

  public void setUrl(String url){this.url = url;}

  public String getUrl(){return url;}

  public void setDriver(String driver){this.driver = driver;}

  public String getDriver(){return driver;}

  public void setUserName(String userName){this.userName = userName;}

  public void setPassword(String password){this.password = password;}

  public void setUsingPassword(boolean usingPassword){this.usingPassword = usingPassword;}

  /**
   * Loads the driver and opens a first connection, so a store that cannot connect fails here.
   */
  public void init() throws Exception{
    Class.forName(driver);
    pool = usingPassword ? new JDBCConnectionPool(url, userName, password) : new JDBCConnectionPool(url, null, null);
    pool.returnConnection(pool.getConnection());
  }

  public Connection getConnection() throws Exception{return pool.getConnection();}

  public void returnConnection(Connection c){pool.returnConnection(c);}

  public JDBCConnectionPool getPool(){return pool;}

  public void destroy(){pool.destroy();}
}
