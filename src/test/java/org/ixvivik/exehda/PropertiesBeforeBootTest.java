/*
 * Before any profile is active, a system property prefixed with "exehda." is read as a global
 * property under its name without the prefix, and a service property with no profile falls back to
 * its default. The test needs a JVM in which no bootstrap has run yet, which the null active
 * profile confirms.
 */
package org.ixvivik.exehda;

import static org.junit.Assert.*;

import org.junit.Test;

public class PropertiesBeforeBootTest {

    @Test
    public void exehdaSystemPropertiesAreGlobalBeforeAnyProfile() {
        System.setProperty("exehda.localhost.cell", "othercell");
        assertNull(Exehda.getActiveProfile());
        assertEquals("othercell", Exehda.getProperty("localhost.cell", "x"));
        assertEquals("d", Exehda.getServiceProperty("logger", "impl", "d"));
    }
}
