package com.privorix.development.utilities.text;

/**
 * Small text helpers for the form beans.
 */
public class TextUtilities {

	/**
	 * Each word with its first letter in upper case and the rest in lower case: "NEW YORK" gives
	 * "New York".
	 */
	public static String showProper(String text) {
		StringBuilder b = new StringBuilder(text.toLowerCase());
		for (int i = 0; i < b.length(); i++) {
			if (i == 0 || b.charAt(i - 1) == ' ') {
				b.setCharAt(i, Character.toUpperCase(b.charAt(i)));
			}
		}
		return b.toString();
	}

	public static int countOfChar(char c, String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}
}
