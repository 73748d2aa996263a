package org.ixvivik.exehda;

import java.util.StringTokenizer;

/**
 * Satisfied when the attribute equals one of the '|'-separated alternatives of the matching
 * expression, e.g. "host|service". The match is literal.
 */
public class AttributeSimpleMatchConstraint extends AttributeConstraint {

    protected String matchingExp;

    public AttributeSimpleMatchConstraint(String attrName, String matchingExp) {
        super(attrName);
        this.matchingExp = matchingExp;
    }

    public String getMatchingExp() {
        return matchingExp;
    }

    /**
     * A missing attribute gives UNDEFINED, not VIOLATED.
     */
    public int check(ResourceInfo r) {
        String value = r.getAttribute(attrName);
        if (value == null)
            return UNDEFINED;
        // Both sides are trimmed, so "host | service" matches "service". Empty alternatives are
        // skipped, so "a||b" acts as "a|b".
        for (StringTokenizer st = new StringTokenizer(matchingExp, "|"); st.hasMoreTokens(); ) {
            if (st.nextToken().trim().equals(value.trim()))
                return SATISFIED;
        }
        return VIOLATED;
    }
}
