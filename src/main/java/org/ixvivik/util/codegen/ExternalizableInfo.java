package org.ixvivik.util.codegen;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Interface for all class components which can be written to a DataOutput.
 */
public interface ExternalizableInfo {

    /**
     * Writes this part in its class file byte form; callers set the order in which parts appear.
     */
    public void writeExternal(DataOutput out) throws IOException;

}
