/*
 * Serializable holder for the byte array a producer sends.
 */
package dimi.message;

import java.io.Serializable;

/**
 * <code>MessageContent</code> holds the bytes a producer sends.
 */
public class MessageContent implements Serializable {

    private byte[] bytes = null;

    public MessageContent(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String toString() {
        // Decodes the bytes with the platform default charset; null bytes throw
        // NullPointerException.
        return new String(bytes);
    }
}
