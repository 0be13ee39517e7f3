/*
 * Prepares text for a CSV cell so that a spreadsheet will not read it as a formula. A value whose
 * first character is a formula or control trigger gets a leading single quote. The two-argument
 * form can also wrap the result in double quotes, with any inner double quotes doubled.
 */
package com.zoho.security.cdr;

/**
 * Utility methods to sanitize values.
 *
 */
public class CDRUtil {
	
	private static final String DOUBLE_QUOTE = "\"";
	private static final String SINGLE_QUOTE = "'";
	
	/**
	 * Ensures that the given data is a valid CSV cell.<br>
	 * It adds single quote at the beginning if the data starts with any of <code>=,+,-,@,tab,carriage return,line feed</code> or their full-width Unicode variants
	 * 
	 * @param data Data to sanitize
	 * 
	 * @return Sanitized data
	 * 
	 */
	public static String sanitizeCSVCell( String data ) {
		return sanitizeCSVCell(data, false);
	}
	
	/**
	 * Ensures that the given data is a valid CSV cell.<br>
	 * It adds single quote at the beginning if the data starts with any of <code>=,+,-,@,tab,carriage return,line feed</code> or their full-width Unicode variants
	 * 
	 * @param data Data to sanitize
	 * @param quoteAll if the data must be quoted in all cases
	 * 
	 * @return Sanitized data. Double quotes are escaped if quoteAll is true
	 * 
	 */
	public static String sanitizeCSVCell( String data, boolean quoteAll ) {
		// A null value counts as empty, so the result is an empty string, or a pair of double
		// quotes when quoteAll is set.
		if(data == null) {
			data = "";
		}
		// Only the first character decides. Example: "=1+2" becomes "'=1+2", while "a=b" is
		// returned unchanged.
		String sanitizedData = startsWithCSVFormulaChar(data) ? SINGLE_QUOTE + data : data;
		if(quoteAll) {
			// Escape if all values must be explicitly quoted
			sanitizedData = sanitizedData.replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE);
			// Example: with quoteAll, the input a"b becomes "a""b", with the outer quotes added
			// here.
			return DOUBLE_QUOTE + sanitizedData + DOUBLE_QUOTE;
		}
		return sanitizedData;
	}
	
	private static boolean startsWithCSVFormulaChar( String data ) {
		
		// An empty string has no first character, so it never gets the quote prefix and charAt(0)
		// is never reached.
		if( data.isEmpty() ) {
			return false;
		}
		
		char firstChar = data.charAt(0);
		return firstChar == '=' || 
				firstChar == '+' || 
				firstChar == '-' || 
				firstChar == '@' || 
				firstChar == '\t' || 
				firstChar == '\r' || 
				firstChar == '\n' ||
				firstChar == '\uFF1D' || // '=' Full-width Equal Sign
				firstChar == '\uFF0B' || // '+' Full-width Plus Sign
				firstChar == '\uFF0D' || // '-' Full-width Hyphen Minus
				firstChar == '\uFF20';   // '@' Full-width Commercial At Sign 
	}

}
