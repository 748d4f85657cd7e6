/*
 * Validates a shipping form sent as servlet request parameters, building on the superclass's
 * required-field check. check takes the vector of missing field names from the superclass and
 * appends the name of each further field that fails its rule: a PO-box recipient address, a short
 * account number, optional state and ZIP checks, numeric weight, pieces and value, and the set of
 * dimensions. State validation queries the state_c table through DataStoreManager and falls back
 * to the stateCode and stateName arrays on any exception. The flags for the optional checks, the
 * database name and the locale are set on the instance before check runs and are read during it.
 */
package com.privorix.development.utilities.beans;

import com.privorix.database.DataStoreManager;
import com.privorix.development.utilities.text.TextUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletRequest;

public class IBCFieldCheck extends RequiredFieldCheck 
							implements StateValidation,ZipValidation,AccountNumberValidation {
							
	/**
	 * Reassigned by each call to check and returned to the caller, so it reflects only the latest
	 * request.
	 */
	public Vector<String> missingFields;
	/**
	 * valState, valZip and checkValue gate the state, ZIP and value checks in check; all start
	 * false, so those checks run only after their setters are called.
	 */
	private boolean valState = false;
	private boolean valZip = false;
	private boolean checkValue = false;
	private String dataBaseName;
	private Locale myLocale;
	
	/*
	 * Perform a basic required-field check then perform additional checks
	 * for specific parameters.
	 */	
	public Vector<String> check(ServletRequest request) {
		missingFields = super.check(request);		
		if (hasPOBox(request.getParameter("rec_address"))) {
			missingFields.addElement("rec_address");
		}	
		// validateAccount returns true for a failing account number, so a true result marks the
		// field; for example "123" is marked while "1234" is not.
		if (validateAccount(request.getParameter("shipp_acc_number"))) {	
			missingFields.addElement("shipp_acc_number");
		}
		if (getValidateState()) {
			if (!validateState(request.getParameter("rec_state"))) { 
				missingFields.addElement("rec_state");
			}
		}	
		if (getValidateZip()) {		
			if (!validateZip(request.getParameter("rec_zip"))) {
				missingFields.addElement("rec_zip");
			}		
		}
		// Weight and pieces are tested for format only when the superclass did not already list
		// them, which keeps a name from appearing twice.
		if ( (!missingFields.contains("declared_weight")) && (!validateInputValue(request.getParameter("declared_weight")) )) {
			missingFields.addElement("declared_weight");
		}
		if ( (!missingFields.contains("pieces")) && (!validateInputValue(request.getParameter("pieces"))) ) {
			missingFields.addElement("pieces");
		}		
		if (getCheckValueField()) {
			if (!validateInputValue(request.getParameter("value"))) {
				missingFields.addElement("value");
			}
		}
		if (!dimFieldCheck(request)) {
			missingFields.addElement("dimensions");
		}
		
		return missingFields;
	}

	public boolean hasPOBox(String address ) {
		boolean hasIt = false;
		// A null address throws here. Prefixes are matched on the uppercased text with no
		// trimming, so a leading space prevents a match, and any address beginning with BOX
		// counts.
		address = address.toUpperCase();
		if (address.startsWith("P.O. BOX")) {
			hasIt = true;
		}
		if (address.startsWith("PO BOX")) {
			hasIt = true;
		}
		if (address.startsWith("P O BOX")) {
			hasIt = true;
		}
		if (address.startsWith("BOX")) {
			hasIt = true;
		}
		return hasIt;
	}
	
	public boolean validateState(String stateName) {
		
		stateName = stateName.toUpperCase();
		stateName = stateName.trim();
		boolean stateMatch = false;
		Connection c = null;
		PreparedStatement s = null;
		try {
			// getDatabaseName throws when no name was set, which lands in the catch below, so
			// without setDatabaseName the array lookup is the only state check.
			c = DataStoreManager.getDataBaseConnectionFor(this.getDatabaseName(),false);
			s = c.prepareStatement(getStateQuery(stateName));
			s.setString(1, stateName.toUpperCase());
			s.setString(2, TextUtilities.showProper(stateName));
			ResultSet rs = s.executeQuery();
		
			if (rs.next()) {
				stateMatch = true;		
			}
			return stateMatch;
		} catch (Exception e) {
			// if exception is caught for any reason defaults to static array check.
			System.out.println("Exception caught. Perform Alternative check.");
			e.printStackTrace();
			// The fallback compares the uppercased, trimmed input exactly against the stateName
			// and stateCode arrays.
			if (findIndexOf(stateName)>=0) {
				stateMatch = true;
			}
			return stateMatch;
		} finally {
			// Once the rows are read, or on an error, the statement closes and the connection goes back.
			try {
				if (s != null) s.close();
				if (c != null) DataStoreManager.returnDataBaseConnectionTo(c,this.getDatabaseName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// state code and proper-cased state name are bound as parameters 1 and 2
	private String getStateQuery(String stateName) {
		
		// For Puerto Rico, given by name or code, the restriction of ste_type to C or O is left
		// out of the query.
		final String[] EX_STRINGS = {"Puerto Rico","PR"};
		boolean exception = false;
		for (int i = 0;i<EX_STRINGS.length;i++) {
			if (stateName.equalsIgnoreCase(EX_STRINGS[i])) {
				exception=true;
			}
		}
		StringBuffer query = new StringBuffer();
		query.append("select * from state_c where ctry_code = \"US\" ");
		if (!exception) {
			query.append("and (ste_type =\"C\" or ste_type=\"O\") ");
		}
		query.append("and (ste_code = ? or ste_name = ?)");
		return query.toString();
	}
	
	/**
	 * Returns the first index whose name or code equals the argument exactly, or -1, so case must
	 * already match.
	 */
	public int findIndexOf(String Code) {
		int index = -1;
		for (int i=0;i<stateCode.length;i++) {
			if (stateName[i].equals(Code) || stateCode[i].equals(Code) ) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	public boolean validateZip(String zip) {
		boolean zipMatch = false;
		StringBuffer buff = new StringBuffer();
		if (zip.length() == "xxxxx".length()) {
			zipMatch = true;
		}
		// The length tests only set the first result; the parse below can still clear it. For
		// example, "12345-6789" becomes "123456789" and parses, while "1234" fails on length
		// alone.
		if (zip.length() == "xxxxx-xxxx".length()) {
			zipMatch = true;
		}	
		// expecting zip XXXXX-XXXX format
		if (zip.indexOf("-")>0) {
			// drop the hyphen
			String head = zip.substring(0,zip.indexOf("-"));
			String tail = zip.substring(zip.indexOf("-")+1);
			buff.append(head+tail);
		}
		else { // no hyphen
			buff.append(zip);
		}
		try {
			Integer.parseInt(buff.toString());
		} catch (NumberFormatException ne) {
			zipMatch = false;
		}
		return zipMatch;
	}
	
	public boolean validateAccount(String acc) {
		if (acc.length() >= "xxxx".length()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public void setValidateZip(boolean flag) {
		valZip = flag;
	}
	
	public void setValidateState(boolean flag) {
		valState = flag;
	}
	
	public boolean getValidateZip() {
		return valZip;
	}
	
	public boolean getValidateState() {
		return valState;
	}
	
	public String getStateCode(String stateName) {
		// An unknown name gives index -1, which throws ArrayIndexOutOfBoundsException here.
		return stateCode[findIndexOf(stateName)];
	}

    public boolean validateInputValue(String value) {
        // Only digits, commas and periods are allowed; anything else, such as a minus sign, fails
        // before the locale check. An empty string passes both stages.
        for (int i=0; i<value.length(); i++) {
            char character = value.charAt(i);
            if ( !skip(character) && !(character>='0' && character<='9'))
                return false;
        }
        return performDecimalLocalizedCheck(value,getLocale());
    }

	public boolean isDecimalValue(String value) {
		// Looks only for a period, whatever the locale.
		if (value.indexOf(".")>=0) {
			return true;
		}
		return false;

	}
	
	public void setCheckValueField(boolean flag) {
		checkValue = flag;
	}

	public boolean getCheckValueField() {
		return checkValue;
	}

	public void setDatabaseName(String dbName) {
		dataBaseName = dbName;
	}

	public String getDatabaseName()  throws Exception{
		if (dataBaseName == null) {
			throw new Exception("Field Check Vendor hasn't been set");
		}
		return dataBaseName;
	}

	public boolean dimFieldCheck(ServletRequest request) {
		if (RequiredFieldCheck.checkValue(request.getParameter("length"))
			&& RequiredFieldCheck.checkValue(request.getParameter("width"))
			&& RequiredFieldCheck.checkValue(request.getParameter("height"))) {
			return true;
		}
		// With none of the three dimensions accepted, the result is true unless measure is "U"; a
		// missing measure parameter throws NullPointerException here.
		if (!RequiredFieldCheck.checkValue(request.getParameter("length"))
			&& (!RequiredFieldCheck.checkValue(request.getParameter("width")))
			&& (!RequiredFieldCheck.checkValue(request.getParameter("height")))
			&& !request.getParameter("measure").equals("U") ) {
			return true;
		}
	
		return false;
	}

	public Locale getLocale() {
		// Falls back to Locale.US on first read when no locale was set.
		if (myLocale == null) {
			myLocale = Locale.US;
		}
		return myLocale;
	}
	
	public void setLocale(Locale l)	{
		
		myLocale = l;
	
	}
	
	private boolean skip(char character) {
        if (character==',' || character=='.') {
            return true;
        }
        return false;
    }
    
	public boolean performDecimalLocalizedCheck(String value,Locale l) {
		/*
		 * numbers without separators or decimal values pass.
		 * a single decimal separator after the last grouping separator,
		 * followed by at most two digits, passes.
		 */
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(l);
		char separator = dfs.getDecimalSeparator();
		char groupsep = dfs.getGroupingSeparator();
		
		// A value that is only a decimal separator or only a grouping separator fails.
		if (value.trim().length()==1 && value.indexOf(separator)== 0) {
			return false;
		}
		if (value.trim().length()==1 && value.indexOf(groupsep)== 0 ) {
			return false;
		}
		if (value.indexOf(separator)== -1 && value.indexOf(groupsep)==-1) { // no decimal or separator passes
			return true;
		}
		
		// A grouping separator after the decimal separator fails, as does one with no decimal
		// separator at all. In the US locale "1,234" fails because its decimal index is -1, while
		// "1,234.56" passes.
		if (value.lastIndexOf(groupsep) > value.lastIndexOf(separator) ) {
			return false;
		}
		
		if (value.charAt(value.lastIndexOf(separator))!= separator 
			|| TextUtilities.countOfChar(separator,value)> 1 
			|| (! inDecimalPosition(separator,value)) ) {
			
			return false;
		}	

        return true;
	}

	public boolean inDecimalPosition(char separator, String value) {
		
		int length = value.length();
		int index = value.lastIndexOf(separator);
		// Allows at most two digits after the separator: for "12.34", length 5 minus index 2 gives
		// 3 and passes, while "12.345" gives 4 and fails.
		if (length-index <= 3) {
			return true;
		}
		
		return false;
	
	}

}
