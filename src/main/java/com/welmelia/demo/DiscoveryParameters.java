package com.welmelia.demo;

/**
 * Stun Discovery parameters
 *
 */
public class DiscoveryParameters {
    // Stun Server address
    public final String stunserver;
    // Stun Server port
    public final int stunport;
    // Local binding port
    public final int port; // local listening port

    /**
     * Passes 0 as the local binding port when the caller gives none.
     */
    public DiscoveryParameters(String stunserver, int stunport) {
        this(stunserver, stunport, 0);
    }

    public DiscoveryParameters(String stunserver, int stunport, int localport) {
        this.stunserver = stunserver;
        this.stunport = stunport;
        this.port = localport;
    }
}
