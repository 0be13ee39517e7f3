/*
 * Implemented by objects that can write themselves out as a DataFormat of a chosen kind (JSON for
 * stores and server calls, XML for the API catalog, MAP in memory).
 */
package com.zoho.security.util.format;

public interface DataFormattable {

	/**
	 * Returns this object's content as a new format created by the given factory.
	 */
	DataFormat<?> getData(FormatFactory formatFactory);
}
