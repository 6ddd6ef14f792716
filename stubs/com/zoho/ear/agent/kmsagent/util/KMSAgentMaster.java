package com.zoho.ear.agent.kmsagent.util;

/**
 * Stand-in for the host's encryption-at-rest master key holder (not the real host): the current key
 * and IV; the previous pair the constructor also takes is not used by this stand-in.
 */
public class KMSAgentMaster {

    private final byte[] key;
    private final byte[] iv;

    public KMSAgentMaster(byte[] key, byte[] iv, byte[] previousKey, byte[] previousIV) {
        this.key = key;
        this.iv = iv;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIV() {
        return iv;
    }
}
