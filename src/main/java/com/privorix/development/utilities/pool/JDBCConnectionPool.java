package com.privorix.development.utilities.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the returned connections of one database open for reuse. A null user opens connections
 * with the credentials of the URL alone.
 */
public class JDBCConnectionPool {

  private final String url, user, password;
  private final List<Connection> idle = new ArrayList<>();

  public JDBCConnectionPool(String url, String user, String password){
    this.url = url;
    this.user = user;
    this.password = password;
  }

  /**
   * An idle connection that is still open, else a new one from DriverManager.
   */
  public synchronized Connection getConnection() throws SQLException{
    while (!idle.isEmpty()){
      Connection c = idle.remove(idle.size() - 1);
      if (!c.isClosed()) return c;
    }
    return DriverManager.getConnection(url, user, password);
  }

  public synchronized void returnConnection(Connection c){
    idle.add(c);
  }

  /**
   * Closes the idle connections. Connections still handed out stay with their holders.
   */
  public synchronized void destroy(){
    for (Connection c: idle){
      try{
        c.close();
      }catch(SQLException x){
        System.err.println("Could not close a pooled connection: "+x.getMessage());
      }
    }
    idle.clear();
  }
}
