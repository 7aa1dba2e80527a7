// Stand-in for MjSIP's org.zoolu.net.SocketAddress (no registry serves MjSIP): a host and a port.
package org.zoolu.net;

public class SocketAddress {

	private final String host;
	private final int port;

	public SocketAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
