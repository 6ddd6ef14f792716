package com.zoho.ear.agent.kmsagent.util;

/**
 * Stand-in for the host's encryption-at-rest key provider interface (not the real host); the
 * implementation is named by the configuration key ear.kms.master.interface.
 */
public interface KMSAgentMasterInterface {

    KMSAgentMaster getMasterKey();
}
