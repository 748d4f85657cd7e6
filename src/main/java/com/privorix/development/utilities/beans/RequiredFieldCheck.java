package com.privorix.development.utilities.beans;

import java.util.Vector;

import javax.servlet.ServletRequest;

/**
 * Base form bean: the request's own "required" parameter (a hidden field of the form) names the
 * required fields, separated by commas.
 */
public class RequiredFieldCheck {

	/**
	 * True when the value is there and not blank.
	 */
	public static boolean checkValue(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * Returns a new vector of the required fields whose values fail checkValue.
	 */
	public Vector<String> check(ServletRequest request) {
		Vector<String> missing = new Vector<String>();
		String required = request.getParameter("required");
		if (required == null) {
			return missing;
		}
		for (String field : required.split(",")) {
			field = field.trim();
			if (!field.isEmpty() && !checkValue(request.getParameter(field))) {
				missing.addElement(field);
			}
		}
		return missing;
	}
}
