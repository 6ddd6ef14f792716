package zml.lib.causalai.discovery.pcmci;

/**
 * Stand-in for zml.lib's PCMCI link (own replacement code): a significant lagged link parent → child, where
 * parent is the bare variable name (no lag suffix) and value the MCI partial correlation.
 */
public class SignificantLink {

    final int parentIndex, childIndex;
    final String parent;
    final double value;

    SignificantLink(int parentIndex, int childIndex, String parent, double value) {
        this.parentIndex = parentIndex;
        this.childIndex = childIndex;
        this.parent = parent;
        this.value = value;
    }

    public String getParent() {
        return parent;
    }

    public double getValue() {
        return value;
    }
}
