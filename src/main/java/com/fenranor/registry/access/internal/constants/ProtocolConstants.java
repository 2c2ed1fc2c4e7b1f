/*
 * Names the two supported protocols and checks a protocol against them, ignoring letter case.
 */
package com.fenranor.registry.access.internal.constants;

public interface ProtocolConstants {

	String HTTP = "http";

	String HTTPS = "https";

	static boolean isSupported(String protocol) {
		if(protocol.equalsIgnoreCase(HTTP) ||
				protocol.equalsIgnoreCase(HTTPS)) {
			return true;
		}
		return false;
	}
}
