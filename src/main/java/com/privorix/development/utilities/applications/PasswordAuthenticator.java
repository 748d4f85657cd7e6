package com.privorix.development.utilities.applications;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the operator for a user name and a password, through the console where there is one (the
 * password not echoed), else from standard input. May hold a list of the users allowed in.
 */
public class PasswordAuthenticator {

  private String userName, password;
  private List<String> allowedUsers;

  /**
   * With prompt set, asks for the user name and then the password at once.
   */
  public PasswordAuthenticator(boolean prompt){
    if (prompt) prompt();
  }

  private void prompt(){
    Console console = System.console();
    if (console != null){
      userName = console.readLine("User name: ");
      char[] p = console.readPassword("Password: ");
      password = p == null ? null : new String(p);
      return;
    }
    try{
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      System.out.print("User name: ");
      userName = in.readLine();
      System.out.print("Password: ");
      password = in.readLine();
    }catch(IOException x){
      System.err.println("Could not read the login: "+x.getMessage());
    }
  }

  public String getUserName(){return userName;}

  public String getPassword(){return password;}

  public void setAllowedUsers(String... users){allowedUsers = Arrays.asList(users);}

  public boolean hasAllowedUserList(){return allowedUsers != null;}

  public boolean isUserAllowed(){return allowedUsers != null && allowedUsers.contains(userName);}
}
