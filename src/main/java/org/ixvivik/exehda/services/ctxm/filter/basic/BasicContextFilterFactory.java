package org.ixvivik.exehda.services.ctxm.filter.basic;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.ixvivik.exehda.services.ctxm.ContextFilter;
import org.ixvivik.exehda.services.ctxm.ContextFilterFactory;
import org.ixvivik.exehda.services.ctxm.Environment;
import org.ixvivik.util.xml.XmlElement;

/** The default context filter factory. A filter reads one environment
  * variable and maps its value to a context state:
  * <pre>
  * &lt;FILTER var="sensor:runtime.freeMemory" default="low"&gt;
  *   &lt;CASE min="1000000" max="2000000" state="mid"/&gt;
  *   &lt;CASE min="2000000" state="high"/&gt;
  *   &lt;CASE eq="Linux" state="linux"/&gt;
  * &lt;/FILTER&gt;
  * </pre>
  * The first CASE that matches gives the state: <code>min</code> (inclusive)
  * and <code>max</code> (exclusive) compare the value as a number,
  * <code>eq</code> compares it as a string. When no CASE matches, or the
  * variable has no value yet, the state is <code>default</code>. */
public class BasicContextFilterFactory implements ContextFilterFactory {

    public BasicContextFilterFactory() {}

    /** {@inheritDoc} */
    public ContextFilter createFilter(String filterDef) {
        try {
            XmlElement docroot = XmlElement.parse(new StringReader(filterDef));
            // Only the first matching element is used.
            Vector tmp = XmlElement.selectByPath(docroot, "/FILTER", null);
            if (tmp.size() == 0) {
                throw new IllegalArgumentException("Missing <FILTER> element in filter definition");
            }
            XmlElement f = (XmlElement) tmp.elementAt(0);
            String var = f.getAttribute("var", null);
            String dflt = f.getAttribute("default", null);
            if (var == null || dflt == null) {
                throw new IllegalArgumentException("Missing mandatory attribute 'var' or 'default' in <FILTER> element");
            }
            // The CASE elements are kept as they are, and their attributes are read again on every
            // filter call.
            Vector cases = XmlElement.selectByPath(f, "/CASE", null);
            for (int i = 0; i < cases.size(); i++) {
                // Checking state here means a matching CASE never yields a null state.
                if (((XmlElement) cases.elementAt(i)).getAttribute("state", null) == null) {
                    throw new IllegalArgumentException("Missing mandatory attribute 'state' in <CASE> element");
                }
            }
            return new BasicContextFilter(filterDef, var, dflt, cases);
        } catch (IOException ioe) {
            // A parse failure is reported with the same exception type as the other definition
            // errors.
            throw new IllegalArgumentException("Malformed filter definition:" + ioe);
        }
    }

    // a filter over one environment variable.
    static class BasicContextFilter extends ContextFilter {

        BasicContextFilter(String def, String var, String dflt, Vector cases) {
            super(def);
            this.var = var; this.dflt = dflt; this.cases = cases;
        }

        /** {@inheritDoc} */
        public String filter(Environment env) {
            for (int i = 0; i < cases.size(); i++) {
                XmlElement c = (XmlElement) cases.elementAt(i);
                String eq = c.getAttribute("eq", null);
                String min = c.getAttribute("min", null);
                String max = c.getAttribute("max", null);
                boolean match = true;
                // With eq and bounds both set, the value must equal eq and lie in the range. A
                // CASE with neither always matches.
                if (eq != null) {
                    // With conversion, a double 2.0 reads as "2.0", so eq="2.0" matches it but
                    // eq="2" does not.
                    match = eq.equals(env.getString(var, null, true));
                }
                if (match && (min != null || max != null)) {
                    // an undefined value is NaN, and a bound or value that is not
                    // a number fails to parse: neither matches a bound.
                    try {
                        // With min="1000000" and max="2000000", a value of exactly 2000000 fails
                        // this CASE and falls through to the next one.
                        double v = env.getDouble(var, Double.NaN, true);
                        match = !Double.isNaN(v)
                                && (min == null || v >= Double.parseDouble(min))
                                && (max == null || v < Double.parseDouble(max));
                    } catch (NumberFormatException nfe) {
                        match = false;
                    }
                }
                // The first matching CASE wins, so the order of CASE elements matters.
                if (match) { return c.getAttribute("state", null); }
            }
            return dflt;
        }

        // the name of the environment variable.
        private String var;
        // the state when no case matches.
        private String dflt;
        // the CASE elements, in document order.
        private Vector cases;
    }

}
