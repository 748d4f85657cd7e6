/*
 * Tests how PasswordAuthenticator reads a login and the result UserAuthenticator gives for a
 * cleared user, an unknown user, a user outside the allowed list and a wrong password. login()
 * feeds the two answers through standard input. This relies on System.console() returning null, as
 * it does without an interactive console, so that PasswordAuthenticator reads lines from
 * System.in.
 */
package com.privorix.database;

import static org.junit.Assert.*;

import com.privorix.development.utilities.applications.PasswordAuthenticator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

public class UserAuthenticatorTest {

  /** An authenticator that read its login from standard input, as an operator would type it. */
  public static PasswordAuthenticator login(String user, String password){
    InputStream in = System.in;
    // The constructor reads both lines before it returns, so System.in can be restored right after
    // in finally.
    System.setIn(new ByteArrayInputStream((user+"\n"+password+"\n").getBytes()));
    try{
      return new PasswordAuthenticator(true);
    }finally{
      System.setIn(in);
    }
  }

  @Test
  public void passwordAuthenticatorReadsLoginAndChecksAllowedList(){
    PasswordAuthenticator pa = login("clerk", "clerk-pass");
    assertEquals("clerk", pa.getUserName());
    assertEquals("clerk-pass", pa.getPassword());
    assertFalse(pa.hasAllowedUserList());
    pa.setAllowedUsers("ann", "clerk");
    assertTrue(pa.isUserAllowed());
    pa.setAllowedUsers("ann");
    assertFalse(pa.isUserAllowed());
  }

  @Test
  public void clearedUserGetsLevelAndStation() throws Exception{
    UserAuthenticator ua = new UserAuthenticator();
    assertEquals(UserAuthenticator.USER_CLEAR, ua.authenticateUser(login("clerk", "clerk-pass")));
    assertEquals("MIA", ua.getStation());
    // The store keeps its first login until reset.
    ua.setClearanceLevel(5);
    // Raising the required level to 5 makes the same clerk not clear. reset then lets the next
    // test open the store afresh.
    assertEquals(UserAuthenticator.USER_NOT_CLEAR, ua.authenticateUser(login("clerk", "clerk-pass")));
    ua.reset();
  }

  @Test
  public void loginWithoutUserRowDoesNotExist() throws Exception{
    UserAuthenticator ua = new UserAuthenticator();
    // A login with no user row gives USER_NOT_EXISTS and leaves the station null.
    assertEquals(UserAuthenticator.USER_NOT_EXISTS, ua.authenticateUser(login("visitor", "visitor-pass")));
    assertNull(ua.getStation());
    ua.reset();
    try{
      // The test expects a second reset to throw, because the first one already closed the store.
      ua.reset();
      fail();
    }catch(Exception expected){}
  }

  @Test
  public void userOutsideAllowedListIsNotCleared() throws Exception{
    PasswordAuthenticator pa = login("clerk", "clerk-pass");
    pa.setAllowedUsers("ann");
    UserAuthenticator ua = new UserAuthenticator();
    assertEquals(UserAuthenticator.USER_NOT_CLEAR, ua.authenticateUser(pa));
    assertNull(ua.getStation());
    ua.reset();
    // The passed connection is closed on this path too.
    Connection c = DataStoreManager.getDataBaseConnectionFor("backend", false);
    // The overload that takes the caller's connection gives the same refusal.
    assertEquals(UserAuthenticator.USER_NOT_CLEAR, ua.authenticateUser(pa, c));
    assertTrue(c.isClosed());
  }

  @Test
  public void wrongPasswordOpensNoStore() throws Exception{
    UserAuthenticator ua = new UserAuthenticator();
    try{
      // A wrong password fails with SQLException, and the reset that follows throws because no
      // store was opened.
      ua.authenticateUser(login("clerk", "wrong"));
      fail();
    }catch(SQLException expected){}
    try{
      ua.reset();
      fail();
    }catch(Exception expected){}
  }
}
