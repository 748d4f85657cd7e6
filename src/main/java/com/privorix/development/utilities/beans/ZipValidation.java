package com.privorix.development.utilities.beans;

/**
 * A bean that checks a zip code.
 */
public interface ZipValidation {

	boolean validateZip(String zip);
}
