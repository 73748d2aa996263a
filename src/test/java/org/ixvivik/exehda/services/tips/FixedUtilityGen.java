package org.ixvivik.exehda.services.tips;

/** Stand-in utility function of the second node: its utility is always 1000, above any real one. */
public class FixedUtilityGen implements UtilityGen {
    /**
     * Every evaluation reports this same value, whatever data is passed in.
     */
    static final double UTILITY = 1000;

    private DataManager dataM;

    public FixedUtilityGen(DataManager dataM) {
        this.dataM = dataM;
    }

    public void eval(Object data) {
        dataM.setUtility(new Double(UTILITY));
    }
}
