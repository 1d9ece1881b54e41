/*
 * Mutable IP-and-port holder that JNIUtils.openMappingSocket hands to native code to be filled on
 * success.
 */
package com.prirodex.hnsdk;

/*
 * 此結構用在取得外網網址
 */
public class NetAddress4 {

	/**
	 * null and 0 until set.
	 */
	private String mapped_ip;
	private int mapped_port;

	public String getMappedIp() {
		return mapped_ip;
	}

	public void setMappedIp(String mapped_ip) {
		this.mapped_ip = mapped_ip;
	}

	public int getMappedPort() {
		return mapped_port;
	}

	public void setMappedPort(int mapped_port) {
		this.mapped_port = mapped_port;
	}

}
