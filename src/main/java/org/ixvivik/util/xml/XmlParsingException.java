package org.ixvivik.util.xml;

import java.io.IOException;

/**
 * Thrown when a document does not follow the syntax XmlElement reads.
 */
public class XmlParsingException extends IOException {
    /**
     * Extends IOException, so a handler for read failures also catches syntax errors.
     */
    public XmlParsingException(String msg) {
        super(msg);
    }
}
