package com.privorix.development.utilities.beans;

/**
 * A bean that checks an account number: true marks the account as failing.
 */
public interface AccountNumberValidation {

	boolean validateAccount(String acc);
}
