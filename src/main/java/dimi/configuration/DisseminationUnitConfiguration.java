package dimi.configuration;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * <code>DisseminationUnitConfiguration</code> holds the properties of a
 * dissemination unit.
 * 
 */
public class DisseminationUnitConfiguration implements Serializable {
    /**
     * <code>filterList</code>.
     */
    private List filterList = new Vector();

    /**
     * Returns the stored list, so a caller adding filters changes this configuration.
     */
    public List getFilterList() {
        return filterList;
    }
}
