/*
 * Tests IBCFieldCheck, a form bean whose check returns the names of the failing fields of a
 * shipping form in a fixed order, with "dimensions" standing for length, width and height
 * together. Requests are Mockito mocks that answer getParameter from a map. checking() turns on
 * the state, zip and value checks and names the database to read states from. The tests expect the
 * built-in StateValidation list to be used when no database is named.
 */
package com.privorix.development.utilities.beans;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.privorix.database.DataStoreManager;
import com.privorix.database.UserAuthenticatorTest;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.junit.Test;

public class IBCFieldCheckTest {

	IBCFieldCheck bean = new IBCFieldCheck();

	/** A request that answers from a map, as the container's request does from the form. */
	static ServletRequest request(Map<String, String> form) {
		ServletRequest r = mock(ServletRequest.class);
		// A name absent from the map answers null, as a missing form parameter would.
		when(r.getParameter(anyString())).thenAnswer(i -> form.get(i.getArgument(0)));
		return r;
	}

	static Map<String, String> goodForm() {
		Map<String, String> f = new HashMap<String, String>();
		// "required" lists two names with a space after the comma, which works because
		// RequiredFieldCheck trims each name.
		String[] pairs = {"required", "rec_name, rec_address", "rec_name", "Ann", "rec_address", "12 Main St",
			"shipp_acc_number", "12345", "rec_state", "new york", "rec_zip", "10001-1234", "declared_weight", "12.5",
			"pieces", "2", "value", "1,000.50", "length", "10", "width", "4", "height", "3", "measure", "I"};
		for (int i = 0; i < pairs.length; i += 2) {
			f.put(pairs[i], pairs[i + 1]);
		}
		return f;
	}

	IBCFieldCheck checking(String dbName) {
		bean.setValidateState(true);
		bean.setValidateZip(true);
		bean.setCheckValueField(true);
		bean.setDatabaseName(dbName);
		return bean;
	}

	@Test
	public void goodFormPasses() {
		assertTrue(checking("backend").check(request(goodForm())).isEmpty());
	}

	@Test
	public void everyFaultIsFlagged() {
		Map<String, String> f = goodForm();
		f.put("rec_name", " ");
		f.put("rec_address", "P.O. Box 12");
		f.put("shipp_acc_number", "123");
		f.put("rec_state", "Atlantis");
		f.put("rec_zip", "1234");
		f.put("declared_weight", "12.345");
		f.put("value", "1,000");
		f.put("width", "");
		// One fault per field, in order: a blank name, a P.O. box address, a short account number,
		// an unknown state, a four-digit zip, a weight with three decimals and a value without
		// cents. A single blank width flags dimensions.
		assertEquals(Arrays.asList("rec_name", "rec_address", "shipp_acc_number", "rec_state", "rec_zip",
			"declared_weight", "value", "dimensions"), checking("backend").check(request(f)));
		// Blank dimensions pass unless the measure is "U".
		f.put("length", "");
		f.put("height", "");
		assertFalse(bean.check(request(f)).contains("dimensions"));
		f.put("measure", "U");
		assertTrue(bean.check(request(f)).contains("dimensions"));
	}

	@Test
	public void stateFromTableOrBuiltInList() {
		checking("backend");
		// Names and codes match in any case, from the table or the built-in list, while Guam fails
		// both ways.
		assertTrue(bean.validateState("new YORK"));
		assertTrue(bean.validateState("ak"));
		assertTrue(bean.validateState("Puerto Rico"));
		assertFalse(bean.validateState("Guam"));
		bean.setDatabaseName(null);
		assertTrue(bean.validateState("district of columbia"));
		assertTrue(bean.validateState("pr"));
		assertFalse(bean.validateState("Guam"));
	}

	@Test
	public void failedStateQueryReturnsConnection() throws Exception {
		// The clerk login may read the users table only, so the state query fails.
		DataStoreManager.setPasswordAuthenticator(UserAuthenticatorTest.login("clerk", "clerk-pass"));
		Connection c = DataStoreManager.getDataBaseConnectionFor("USERSDB", true);
		DataStoreManager.returnDataBaseConnectionTo(c, "USERSDB");
		try {
			// The state query fails for this login, yet "ny" is still accepted. Getting the same
			// connection object back proves that the failed query returned it to the pool.
			assertTrue(checking("USERSDB").validateState("ny"));
			assertSame(c, DataStoreManager.getDataBaseConnectionFor("USERSDB", false));
		} finally {
			DataStoreManager.removeDataBase("USERSDB");
		}
	}

	@Test
	public void decimalSeparatorFollowsLocale() {
		// With the default locale "12." and "7" pass, but a thousands group with no decimal part,
		// three decimals, a lone point or a letter fail. Germany swaps the two separators.
		String[] us = {"1,234.50", "7", "12."};
		String[] usBad = {"1,234", "12.345", ".", "1.2.3", "12a"};
		for (String v : us) assertTrue(v, bean.validateInputValue(v));
		for (String v : usBad) assertFalse(v, bean.validateInputValue(v));
		bean.setLocale(Locale.GERMANY);
		assertTrue(bean.validateInputValue("1.234,50"));
		assertFalse(bean.validateInputValue("12.5"));
	}

	@Test
	public void stateCodeForName() {
		assertEquals("NY", bean.getStateCode("NEW YORK"));
		assertEquals("PR", bean.getStateCode("PUERTO RICO"));
		// findIndexOf matches case-sensitively, so "New York" gives -1 although "NEW YORK" maps to
		// NY.
		assertEquals(-1, bean.findIndexOf("New York"));
	}
}
