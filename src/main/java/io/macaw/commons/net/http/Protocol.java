/*
 * Lists HTTP and HTTPS, each carrying its lowercase scheme name, which getProtocolString returns.
 */
package io.macaw.commons.net.http;

public enum Protocol {

	HTTP("http"), HTTPS("https");

	private final String protocolString;
	
	private Protocol(String protocolString) {
		this.protocolString = protocolString;
	}
	
	public String getProtocolString() {
		return this.protocolString;
	}
}
