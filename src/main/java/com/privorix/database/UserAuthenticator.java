package com.privorix.database;

import com.privorix.development.utilities.applications.PasswordAuthenticator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Looks a user row up by name and compares its clearance column with the required level. Returns
 * the required level, USER_NOT_CLEAR or USER_NOT_EXISTS.
 */
public class UserAuthenticator {

    private String dbNAME = "USERSDB";
    private String userTable = "users";
    private boolean hasClearanceLevel = false;
    private int desired_clearance_level;
    public final static int USER_CLEAR = 3;
    public final static int USER_NOT_CLEAR = 0;
    public final static int USER_NOT_EXISTS = -1;
    public DataStoreManager dmanager;
    private String station;

    /**
     * Created on first use.
     */
    public DataStoreManager getDataStoreManager() {
        if (this.dmanager == null) {
            this.dmanager = new DataStoreManager();
        }
        return this.dmanager;

    }

    /**
     * Authenticate a user using a connection obtained from the given data source manager.
     *
     * @param pa
     * @param manager
     * @return the granted clearance level, USER_NOT_CLEAR or USER_NOT_EXISTS.
     * @throws Exception
     */
    public int authenticateUser(PasswordAuthenticator pa, DataSourceManager manager)
            throws Exception {
        return this.authenticateUser(pa, manager.getDBConnection(dbNAME));

    }

    /**
     * Same as above, but you don't
     * need to provide a database Manager. Uses local
     * data store Manager initialized as an attribute
     * of this class.
     *
     * @param pa
     * @return the granted clearance level, USER_NOT_CLEAR or USER_NOT_EXISTS.
     * @throws Exception
     */
    public int authenticateUser(PasswordAuthenticator pa)
            throws Exception {
        this.getDataStoreManager();
        dmanager.setPasswordAuthenticator(pa);
        return this.authenticateUser(pa, dmanager.getDataBaseConnectionFor(this.dbNAME, true));

    }

    /**
     * Looks the user up in the users table and checks
     * the clearance level. The connection is closed afterwards.
     *
     * @param pa
     * @param c
     * @return the granted clearance level, USER_NOT_CLEAR or USER_NOT_EXISTS.
     */
    public int authenticateUser(PasswordAuthenticator pa, Connection c) {
        int status = USER_NOT_CLEAR;
        // This check runs before any database access. A user missing from the allowed list gets
        // USER_NOT_CLEAR, not USER_NOT_EXISTS.
        try {
            if (pa.hasAllowedUserList()) {
                if (!pa.isUserAllowed()) {
                    return status;
                }
            }
            PreparedStatement s = c.prepareStatement(this.userQuery());
            s.setString(1, pa.getUserName());
            ResultSet set = s.executeQuery();
            if (set.next()) {
                // Returns the required level, not the user's own value. With required 3, a stored
                // 5 gives 3 and a stored 2 gives 0. A non-numeric clearance ends in the
                // NumberFormatException branch as USER_NOT_CLEAR.
                status = Integer.parseInt(set.getString("clearance")) >= this.getClearanceLevel() ? this.getClearanceLevel() : USER_NOT_CLEAR;
                // Set only when the user row is found. Otherwise the value from an earlier call
                // stays.
                this.station = set.getString("station");
            } else {
                status = USER_NOT_EXISTS;
            }
            try {
                set.close();
                s.close();
            } catch (SQLException e) {
                System.out.println("Could Not CLOSE/RETURN " + this.dbNAME + ": connection");
            }
        } catch (NumberFormatException e) {
            System.out.printf("Problem with Database connection. Number Format( %s ).\n", e.toString());
            status = USER_NOT_CLEAR;
        } catch (SQLException e) {
            System.out.printf("Problem with Database connection.SQLE( %s ) \n", e.toString());
            status = USER_NOT_CLEAR;
        } finally {
            // On every path, the allowed-list and error paths included.
            try {
                c.close();
            } catch (SQLException e) {
                System.out.println("Could Not CLOSE/RETURN " + this.dbNAME + ": connection");
            }
        }
        return status;

    }

    public String getStation() {
        return this.station;

    }

    /**
     * The table name goes into the SQL text. Only the user name is a bound parameter.
     */
    private String userQuery() {
        return String.format("select * from %s where username = ?",
                this.userTable);

    }

    public void setUserTableName(String userTable) {
        this.userTable = userTable;

    }

    public void setDatabaseName(String dbNAME) {
        this.dbNAME = dbNAME;

    }

    public void reset() throws Exception {
        this.getDataStoreManager();
        dmanager.removeDataBase(dbNAME);

    }

    /**
     * USER_CLEAR until setClearanceLevel is called. After that, the flag stays set for this
     * instance.
     */
    public int getClearanceLevel() {
        return this.hasDesiredClearanceLevel() ? this.desired_clearance_level : USER_CLEAR;

    }

    public boolean hasDesiredClearanceLevel() {
        return this.hasClearanceLevel;

    }

    /**
     * Set the desired minimum clearance level.
     *
     * @param min
     */
    public void setClearanceLevel(int min) {
        this.hasClearanceLevel = true;
        this.desired_clearance_level = min;

    }
}
