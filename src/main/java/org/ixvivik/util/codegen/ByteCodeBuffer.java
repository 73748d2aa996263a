/*
 * Assembles JVM bytecode into a growable byte array, one method per instruction. pc is both the
 * next write offset and the current code length. Each emitter first calls checkBufferSize with its
 * largest byte count, then writes the opcode and its operands, putting the high byte first for
 * 16-bit indices. getCode returns a copy trimmed to pc, which ClassInfo places in a Code
 * attribute.
 */
package org.ixvivik.util.codegen;

public class ByteCodeBuffer {

    public ByteCodeBuffer() {
        this(DFLT_BUFF_SIZE);
    }


    /**
     * pc starts at 0, and the array grows on demand.
     */
    public ByteCodeBuffer(int initialSize) {
        codeBuffer = new byte[initialSize];
        pc = 0;
    }

    public int getPc() {
        return pc;
    }

    /**
     * Copies only the first pc bytes, so later emits do not change an array already returned.
     */
    public byte[] getCode() {
        byte[] bytecodes = new byte[pc];
        System.arraycopy(codeBuffer, 0, bytecodes, 0, pc);
        return bytecodes;
    }

    /**
     * Resets the write position but keeps the array, so later emits overwrite the old bytes.
     */
    public void clear() {
        pc = 0;
    }

    public void athrow() {
        checkBufferSize(1);
        codeBuffer[pc++] = (byte)0xBF;
    }

    public void aastore() {
        checkBufferSize(1);
        codeBuffer[pc++] = (byte)0x53;
    }

    /**
     * Pushes the element count with ipush, then newarray with a one-byte ArrayTypes code. For
     * example, newarray(10, T_INT) emits 0x10 0x0A 0xBC 0x0A.
     */
    public void newarray(int size, int arrayType) {
        ipush(size);
        checkBufferSize(2);
        codeBuffer[pc++] = (byte)0xBC;
        codeBuffer[pc++] = (byte)arrayType;
    }

    /**
     * Like newarray, but the element type is the 16-bit pool index of a Class entry.
     */
    public void anewarray(int size, int cpIndex) {
        ipush(size);
        checkBufferSize(3);
        codeBuffer[pc++] = (byte)0xBD;
        // Shifting by 8 yields the high byte, and the byte cast keeps only the low byte.
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
    }

    /**
     * Reserves 3 bytes for the longest form. -1 to 5 use one-byte iconst opcodes, -128..127 use
     * bipush with one operand byte, and anything else uses sipush with the low 16 bits high byte
     * first; e.g. 300 emits 0x11 0x01 0x2C.
     */
    public void ipush(int i) {
        checkBufferSize(3);
        switch (i) {
            case -1 :
                codeBuffer[pc++] = (byte)0x02;
                break;
            case 0 :
                codeBuffer[pc++] = (byte)0x03;
                break;
            case 1 :
                codeBuffer[pc++] = (byte)0x04;
                break;
            case 2 :
                codeBuffer[pc++] = (byte)0x05;
                break;
            case 3 :
                codeBuffer[pc++] = (byte)0x06;
                break;
            case 4 :
                codeBuffer[pc++] = (byte)0x07;
                break;
            case 5 :
                codeBuffer[pc++] = (byte)0x08;
                break;
            default :
                if (i >= -128 && i <= 127) {
                    codeBuffer[pc++] = (byte)0x10;
                    codeBuffer[pc++] = (byte)i;
                }
                else {
                    codeBuffer[pc++] = (byte)0x11;
                    codeBuffer[pc++] = (byte)(i >> 8);
                    codeBuffer[pc++] = (byte)i;
                }
                break;
        }
    }

    /**
     * Each typed load passes its general opcode and its four slot-specific short opcodes to xload;
     * e.g. aload(0) emits the single byte 0x2A.
     */
    public void aload(int index) {
        xload(index, (byte)0x19, (byte)0x2A, (byte)0x2B, (byte)0x2C, (byte)0x2D);
    }

    public void iload(int index) {
        xload(index, (byte)0x15, (byte)0x1A, (byte)0x1B, (byte)0x1C, (byte)0x1D);
    }

    public void lload(int index) {
        xload(index, (byte)0x16, (byte)0x1E, (byte)0x1F, (byte)0x20, (byte)0x21);
    }

    public void fload(int index) {
        xload(index, (byte)0x17, (byte)0x22, (byte)0x23, (byte)0x24, (byte)0x25);
    }

    public void dload(int index) {
        xload(index, (byte)0x18, (byte)0x26, (byte)0x27, (byte)0x28, (byte)0x29);
    }

    /**
     * After the pool index come the argument-slot count as one byte and a zero byte that the
     * instruction format requires.
     */
    public void invokeinterface(int cpIndex, int count) {
        checkBufferSize(5);
        codeBuffer[pc++] = (byte)0xB9;
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
        codeBuffer[pc++] = (byte)count;
        codeBuffer[pc++] = (byte)0;
    }

    public void invokespecial(int cpIndex) {
        checkBufferSize(3);
        codeBuffer[pc++] = (byte)0xB7;
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
    }

    public void invokestatic(int cpIndex) {
        checkBufferSize(3);
        codeBuffer[pc++] = (byte)0xB8;
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
    }

    public void invokevirtual(int cpIndex) {
        checkBufferSize(3);
        codeBuffer[pc++] = (byte)0xB6;
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
    }

    public void dup() {
        checkBufferSize(1);
        codeBuffer[pc++] = (byte)0x59;
    }

    public void getfield(int cpIndex) {
        checkBufferSize(3);
        codeBuffer[pc++] = (byte)0xB4;
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
    }

    public void getstatic(int cpIndex) {
        checkBufferSize(3);
        codeBuffer[pc++] = (byte)0xB2;
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
    }

    public void putstatic(int cpIndex) {
        checkBufferSize(3);
        codeBuffer[pc++] = (byte)0xB3;
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
    }


    public void ireturn() {
        checkBufferSize(1);
        codeBuffer[pc++] = (byte)0xAC;
    }

    public void lreturn() {
        checkBufferSize(1);
        codeBuffer[pc++] = (byte)0xAD;
    }

    public void freturn() {
        checkBufferSize(1);
        codeBuffer[pc++] = (byte)0xAE;
    }

    public void dreturn() {
        checkBufferSize(1);
        codeBuffer[pc++] = (byte)0xAF;
    }

    public void areturn() {
        checkBufferSize(1);
        codeBuffer[pc++] = (byte)0xB0;
    }

    public void vreturn() {
        checkBufferSize(1);
        codeBuffer[pc++] = (byte)0xB1;
    }

    public void checkcast(int cpIndex) {
        checkBufferSize(3);
        codeBuffer[pc++] = (byte)0xC0;
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
    }

    // ldc for small indices, ldc_w otherwise
    public void ldc(int cpIndex) {
        checkBufferSize(3);
        if (cpIndex < 128) {
            codeBuffer[pc++] = 0x12;
            codeBuffer[pc++] = (byte)cpIndex;
        }
        else {
            codeBuffer[pc++] = 0x13;
            codeBuffer[pc++] = (byte)(cpIndex >> 8);
            codeBuffer[pc++] = (byte)cpIndex;
        }
    }

    public void newobject(int cpIndex) {
        checkBufferSize(3);
        codeBuffer[pc++] = (byte)0xBB;
        codeBuffer[pc++] = (byte)(cpIndex >> 8);
        codeBuffer[pc++] = (byte)cpIndex;
    }

    /**
     * Slots 0-3 get a one-byte opcode, 4-255 get the general opcode plus one byte, and above 255
     * get the wide prefix 0xC4, the opcode and a 16-bit index. For example, aload(7) emits 0x19
     * 0x07 and aload(300) emits 0xC4 0x19 0x01 0x2C.
     */
    private final void xload(int index, byte opLoad, byte opLoad0, byte opLoad1, byte opLoad2, byte opLoad3) {
        // the wide form needs 4 bytes
        checkBufferSize(4);
        switch (index) {
            case 0 :
                codeBuffer[pc++] = opLoad0;
                break;
            case 1 :
                codeBuffer[pc++] = opLoad1;
                break;
            case 2 :
                codeBuffer[pc++] = opLoad2;
                break;
            case 3 :
                codeBuffer[pc++] = opLoad3;
                break;

            default:
                if (index > 255) {
                    codeBuffer[pc++] = (byte)0xC4;
                    codeBuffer[pc++] = opLoad;
                    codeBuffer[pc++] = (byte)(index >> 8);
                    codeBuffer[pc++] = (byte)index;
                }
                else {
                    codeBuffer[pc++] = opLoad;
                    codeBuffer[pc++] = (byte)index;
                }
        }
    }

    /**
     * Grows by a fixed 128 bytes, which is more than any single instruction here needs, and copies
     * only the bytes written so far; a full 128-byte buffer becomes 256.
     */
    private final void checkBufferSize(int nbytes) {
        if (codeBuffer.length < pc + nbytes) {
            byte[] tmp = new byte[codeBuffer.length + BUFF_INC_STEP];
            System.arraycopy(codeBuffer, 0, tmp, 0, pc);
            codeBuffer = tmp;
        }
    }

    /**
     * Element type codes for the newarray operand.
     */
    public interface ArrayTypes {

        static public final int T_BOOLEAN = 4;
        static public final int T_CHAR    = 5;
        static public final int T_FLOAT   = 6;
        static public final int T_DOUBLE  = 7;
        static public final int T_BYTE    = 8;
        static public final int T_SHORT   = 9;
        static public final int T_INT     = 10;
        static public final int T_LONG    = 11;
    }


    private static final int DFLT_BUFF_SIZE = 128;
    private static final int BUFF_INC_STEP = 128;

    private byte[] codeBuffer;
    /**
     * The next write offset, which is also the number of valid bytes in codeBuffer.
     */
    private int pc;
}
