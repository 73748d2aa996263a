/*
 * Builds a Java class file in memory and writes it out in class-file order. A ClassInfo owns one
 * ConstantPool, and every inner element it creates (fields, methods, attributes) registers its
 * names and descriptors in that same pool from its constructor, keeping only the returned entries.
 * writeExternal emits the pool first and everything after it as pool indices, so interfaces,
 * fields and methods must all be added before it is called. genDefaultConstructor shows the
 * intended flow: emit bytecode into a ByteCodeBuffer, wrap it in a CodeAttribute, and add a
 * MethodInfo.
 */
package org.ixvivik.util.codegen;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

public class ClassInfo implements ExternalizableInfo {

    /* interfaces for flags */
    public static interface ClassFlags {
        static public final int PUBLIC     = 0x0001;
        static public final int FINAL      = 0x0010;
        static public final int SUPER      = 0x0020;
        static public final int INTERFACE  = 0x0200;
        static public final int ABSTRACT   = 0x0400;
    }

    public static interface FieldFlags {
        static public final int PUBLIC     = 0x0001;
        static public final int PRIVATE    = 0x0002;
        static public final int PROTECTED  = 0x0004;
        static public final int STATIC     = 0x0008;
        static public final int FINAL      = 0x0010;
        static public final int VOLATILE   = 0x0040;
        static public final int TRANSIENT  = 0x0080;
    }

    public static interface MethodFlags {
        static public final int PUBLIC          = 0x0001;
        static public final int PRIVATE         = 0x0002;
        static public final int PROTECTED       = 0x0004;
        static public final int STATIC          = 0x0008;
        static public final int FINAL           = 0x0010;
        static public final int SYNCHRONIZED    = 0x0020;
        static public final int NATIVE          = 0x0100;
        static public final int ABSTRACT        = 0x0400;
        static public final int STRICT          = 0x0800;
    }

    /**
     * The class name is given in dotted form and stored in the pool with slashes, e.g. "a.b.Gen"
     * becomes the UTF8 entry "a/b/Gen". constantPool is already set here because field
     * initializers run before the constructor body.
     */
    public ClassInfo(String className, Class superClass) {
        thisClassName = className;
        thisClassEntry = constantPool.addClass(className);
        this.superClass = superClass;
        superClassEntry = constantPool.addClass(superClass);
        interfaces = new Vector();
        fields = new Vector();
        methods = new Vector();
        attributes = new Vector();
    }

    public String getName() {
        return thisClassName;
    }

    public Class getSuperClass() {
        return superClass;
    }

    /**
     * Each call appends a pool Class entry. Adding the same interface twice reuses the pool entry
     * but lists it twice in the interfaces table.
     */
    public void addInterface(Class iface) {
        interfaces.add(constantPool.addClass(iface));
    }

    /**
     * Values are stored unchecked and written minor first, then major, matching the class-file
     * header order. The defaults are 45 and 4.
     */
    public void setVersion(int major, int minor) {
        majorVersion = major;
        minorVersion = minor;
    }

    /**
     * Replaces the whole flag word, so callers combine ClassFlags bits with |, e.g.
     * ClassFlags.PUBLIC | ClassFlags.FINAL.
     */
    public void setAccessFlags(int flags) {
        accessFlags = flags;
    }

    /**
     * The field gets its name and its Types-derived descriptor as UTF8 pool entries, and carries
     * no attributes.
     */
    public void addField(int accessFlags, String name, Class type) {
        FieldInfo finfo = new FieldInfo(accessFlags, name, Types.getDescriptor(type));
        fields.add(finfo);
    }

    // PRE: none
    // POST: constant pool, entire given class; written into out
    public void writeExternal(DataOutput out) throws IOException {
        // The header is the 4-byte magic value followed by the two 16-bit version numbers.
        out.writeInt(MAGIC_NUMBER);
        out.writeShort(minorVersion);
        out.writeShort(majorVersion);
        // The pool must precede every index that points into it. It is complete here because each
        // element registered its entries when it was constructed.
        constantPool.writeExternal(out);
        out.writeShort(accessFlags);
        // this_class and super_class are the 16-bit indices of the Class entries created in the
        // constructor.
        out.writeShort(thisClassEntry.index);
        out.writeShort(superClassEntry.index);
        // Interfaces, fields, methods and attributes share one layout: a 16-bit count, then the
        // items in insertion order.
        out.writeShort(interfaces.size());
        for (Enumeration ienum = interfaces.elements(); ienum.hasMoreElements(); ) {
            ConstantPool.Entry ie = (ConstantPool.Entry)ienum.nextElement();
            out.writeShort(ie.index);
        }
        out.writeShort(fields.size());
        for (Enumeration fenum = fields.elements(); fenum.hasMoreElements(); ) {
            FieldInfo field = (FieldInfo)fenum.nextElement();
            field.writeExternal(out);
        }
        out.writeShort(methods.size());
        for (Enumeration menum = methods.elements(); menum.hasMoreElements(); ) {
            MethodInfo method = (MethodInfo)menum.nextElement();
            method.writeExternal(out);
        }
        out.writeShort(attributes.size());
        for (Enumeration aenum = attributes.elements(); aenum.hasMoreElements(); ) {
        }

    }

    /**
     * Emits a public no-argument <init> whose body is aload_0, then invokespecial on the
     * superclass's public no-argument constructor, then return. getConstructor throws
     * NoSuchMethodException before anything is added to the pool or to methods.
     */
    public void genDefaultConstructor() throws NoSuchMethodException {
        Constructor c = superClass.getConstructor();
        ConstantPool.Entry ce = constantPool.addMethodRef(c);
        ByteCodeBuffer bcb = new ByteCodeBuffer();
        bcb.aload(0);
        bcb.invokespecial(ce.index);
        bcb.vreturn();
        // The code is the buffer's trimmed bytes with no exception table. maxLocals is 1 because
        // only the receiver in slot 0 is used.
        MethodInfo init = new MethodInfo(MethodFlags.PUBLIC, "<init>", "()V", new CodeAttribute(6, 1, bcb.getCode(), null));
        methods.add(init);
    }


    ///////////////////////////////////////////////////////

    /* Specific attributes */
    protected class CodeAttribute extends Attribute {
        /**
         * A null exception table becomes an empty one, so writeExternal and length need no null
         * checks. Each row holds start_pc, end_pc, handler_pc and catch_type.
         */
        public CodeAttribute(int maxStack, int maxLocals, byte[] code, int[][] exceptTbl) {
            super(NAME);
            this.maxStack = maxStack;
            this.maxLocals = maxLocals;
            this.code = code;
            exceptionTable = exceptTbl == null ? new int[0][] : exceptTbl;
        }

        /**
         * After the 6-byte attribute header come max_stack, max_locals, the 4-byte code length and
         * the code, the exception rows with their count, and a zero nested-attribute count.
         */
        public void writeExternal(DataOutput out) throws IOException {
            super.writeExternal(out);
            out.writeShort(maxStack);
            out.writeShort(maxLocals);
            out.writeInt(code.length);
            out.write(code);
            out.writeShort(exceptionTable.length);
            for (int i = 0; i < exceptionTable.length; i++) {
                int[] e = exceptionTable[i];
                out.writeShort(e[0]); // start_pc
                out.writeShort(e[1]); // end_pc
                out.writeShort(e[2]); // handler_pc
                out.writeShort(e[3]); // catch_type
            }
            out.writeShort(attributesCount);
        }

        /**
         * Counts the body only: 2 each for stack and locals, 4 for code length, 2 for the
         * exception count and 2 for the attribute count make 12, plus 8 per row. For example, 5
         * code bytes and one row give 12+5+8 = 25.
         */
        protected long length() {
            return 12 + code.length + (exceptionTable.length << 3);
        }

        static final String NAME = "Code";
        private int maxStack;
        private int maxLocals;
        private byte[] code;
        private int[][] exceptionTable;
        private final int attributesCount = 0;
        private final Vector attributes = null;
    }

    protected class ExceptionsAttribute extends Attribute {

        /**
         * Each thrown class becomes a pool Class entry at construction, so writeExternal only
         * reads indices.
         */
        public ExceptionsAttribute(Class[] es) {
            super(NAME);
            exceptionTable = new ConstantPool.Entry[es.length];
            for (int i = 0; i < es.length; i++)
                exceptionTable[i] = constantPool.addClass(es[i]);
        }

        public void writeExternal(DataOutput out) throws IOException {
            super.writeExternal(out);
            out.writeShort(exceptionTable.length);
            for (int i = 0; i < exceptionTable.length; i++) {
                out.writeShort(exceptionTable[i].index);
            }
        }

        /**
         * 2 bytes for the count plus 2 per class index; three exceptions give 2+6 = 8.
         */
        protected long length() {
            return 2 + (exceptionTable.length << 1);
        }

        static final String NAME = "Exceptions";
        private final ConstantPool.Entry[] exceptionTable;
    }

    //////////////////////////////////////////////////////////////

    protected class FieldInfo implements ExternalizableInfo {
        public FieldInfo(int accessFlags, String name, String descriptor) {
            this.accessFlags = accessFlags;
            this.name = constantPool.addUTF8(name);
            this.descriptor = constantPool.addUTF8(descriptor);
            attributes = new Attribute[0];
        }

        /**
         * Each field is written as access flags, name index, descriptor index, attribute count,
         * then the attributes.
         */
        public void writeExternal(DataOutput out) throws IOException {
            out.writeShort(accessFlags);
            out.writeShort(name.index);
            out.writeShort(descriptor.index);
            out.writeShort(attributes.length);
            for (int i = 0; i < attributes.length; i++) {
                attributes[i].writeExternal(out);
            }
        }

        private int accessFlags;
        private ConstantPool.Entry name;
        private ConstantPool.Entry descriptor;
        private Attribute[] attributes;
    }

    protected class MethodInfo implements ExternalizableInfo {
        /**
         * Wraps a single attribute, normally the CodeAttribute, in an array.
         */
        public MethodInfo(int accFlags, String name, String desc, Attribute code) {
           this(accFlags, name, desc, new Attribute[] {code} );
        }

        public MethodInfo(int accFlags, String name, String desc, Attribute code, Attribute e) {
           this(accFlags, name, desc, new Attribute[] {code, e} );
        }

        /**
         * The array is kept as given, and its length is the attribute count written out, so attrs
         * must not be null.
         */
        public MethodInfo(int accFlags, String name, String descriptor, Attribute[] attrs) {
            this.accessFlags = accFlags;
            this.name = constantPool.addUTF8(name);
            this.descriptor = constantPool.addUTF8(descriptor);
            this.attributes = attrs;
        }

        public void writeExternal(DataOutput out) throws IOException {
            out.writeShort(accessFlags);
            out.writeShort(name.index);
            out.writeShort(descriptor.index);
            out.writeShort(attributes.length);
            for (int i = 0; i < attributes.length; i++) {
                attributes[i].writeExternal(out);
            }
        }

        private int accessFlags;
        private ConstantPool.Entry name;
        private ConstantPool.Entry descriptor;
        private Attribute[] attributes;
    }


    /**
     * Base for method attributes. The constructor interns the attribute name as a UTF8 entry, and
     * writeExternal emits the shared header (name index, 4-byte length) before each subclass
     * writes its body.
     */
    protected abstract class Attribute implements ExternalizableInfo {
        protected Attribute(String name) {
            this.name = constantPool.addUTF8(name);
        }

        public void writeExternal(DataOutput out) throws IOException {
            out.writeShort(name.index);
            out.writeInt((int)length());
        }

        /**
         * Must return the body size only, excluding the 6-byte header, because the length field
         * counts just what follows it.
         */
        protected abstract long length();

        protected ConstantPool.Entry name;
    }

    protected ConstantPool constantPool = new ConstantPool();
    /**
     * Protected so subclasses can add MethodInfo objects directly; they are written in list order.
     */
    protected Vector methods;

    private final int MAGIC_NUMBER = 0xcafebabe;
    private int minorVersion = 4;
    private int majorVersion = 45;
    /**
     * The default class flags are public with SUPER set.
     */
    private int accessFlags = ClassFlags.PUBLIC | ClassFlags.SUPER;

    private String thisClassName;
    private ConstantPool.Entry thisClassEntry;
    private Class superClass;
    private ConstantPool.Entry superClassEntry;

    private Vector interfaces;
    private Vector fields;
    private Vector attributes;
}
