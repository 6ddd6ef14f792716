package zml.lib.causalai.discovery.pcmci;

/**
 * Stand-in for zml.lib's PCMCI link assumptions (own replacement code): background knowledge that rules lagged
 * links in or out before testing. PCMCI tests only the links allowed here; null allows every link.
 */
public interface LinkAssumptions {

    boolean allows(String parent, int lag, String child);
}
