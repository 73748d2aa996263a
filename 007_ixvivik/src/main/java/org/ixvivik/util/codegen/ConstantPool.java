/*
 * Collects the constant-pool entries of a class file, giving each a 1-based index and reusing an
 * existing entry when one with the same tag and key is added again. Composite entries (Class,
 * NameAndType, Fieldref, Methodref, String) first add the entries they refer to, which therefore
 * get lower indices, and then hold those Entry objects. writeExternal turns each held entry into
 * its 16-bit index. Keys are readable strings such as "java.lang.Object.<init>:()V" and serve only
 * for lookup.
 */
package org.ixvivik.util.codegen;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

public class ConstantPool implements ExternalizableInfo {

    //pools entry tags
    public static final int CONST_Class               = 7;
    public static final int CONST_Fieldref            = 9;
    public static final int CONST_Methodref           = 10;
    public static final int CONST_InterfaceMethodref  = 11;
    public static final int CONST_String              = 8;
    public static final int CONST_Integer             = 3;
    public static final int CONST_Float               = 4;
    public static final int CONST_Long                = 5;
    public static final int CONST_Double              = 6;
    public static final int CONST_NameAndType         = 12;
    public static final int CONST_Utf8                = 1;


     /**
      * tag is the one-byte pool tag, info holds body items in write order, key is the lookup
      * identity, and index stays -1 until addEntry places the entry.
      */
     public class Entry implements ExternalizableInfo {
        public Entry(int tag, int infolen) {
            this.tag = tag;
            info = new Object[infolen];
        }

        /**
         * Writes the tag byte, then each item: a referenced Entry as its 16-bit index, an Integer
         * as 16 bits, and a byte array as-is.
         */
        public void writeExternal(DataOutput out) throws IOException {
            out.writeByte(tag);

            for (int i = 0; i < info.length; i++) {
                Object it = info[i];
                if (it instanceof Entry) {
                    out.writeShort(((Entry)it).index);
                }
                else if (it instanceof Integer) {
                    out.writeShort(((Integer)it).intValue());
                }
                else if (it instanceof Short) {
                    out.writeByte(((Integer)it).intValue());
                }
                else if (it instanceof Long) {
                    out.writeInt(((Integer)it).intValue());
                }
                else if (it instanceof byte[]) {
                    out.write((byte[])it);
                }
            }
        }

        public int index = -1;
        public int tag;
        public Object[] info;
        public Object key;
    }


    public ConstantPool() {
        entries = new Vector();
    }


    // PRE: out is an established stream
    // POST: writes the pools content into out
    public void writeExternal(DataOutput out) throws IOException {
        // The count is one more than the number of entries because indices start at 1, so 6
        // entries give 7.
        out.writeShort(entries.size() + 1);
        for (Enumeration enumeration = entries.elements(); enumeration.hasMoreElements(); ) {
            Entry en = (Entry)enumeration.nextElement();
            en.writeExternal(out);
        }
    }


    /**
     * The key is the dotted name from getName, the same key that addClass(String) uses. Adding a
     * class by Class and by its dotted name therefore yields one entry.
     */
    public Entry addClass(Class cls) {
        Entry name = addUTF8(Types.getSignature(cls));
        return addEntry(CONST_Class, cls.getName(), name);
    }

    public Entry addClass(String clsName) {
        // For example, "java.lang.Object" stores the UTF8 "java/lang/Object" and a Class entry
        // keyed by the dotted name.
        Entry name = addUTF8(clsName.replace('.', '/'));
        return addEntry(CONST_Class, clsName, name);
    }

    /**
     * The body is the 16-bit byte length followed by the encoded bytes. The key is the string
     * itself, so equal strings share one entry.
     */
    public Entry addUTF8(String data) {
        try {
            byte[] bytes = data.getBytes("UTF8");
            Integer length = new Integer(bytes.length);
            return addEntry(CONST_Utf8, data, length, bytes);
        }
        catch (UnsupportedEncodingException uee) {
            throw new NullPointerException("Conversion to UTF8 enconding failed");
        }
    }

    public Entry addNameAndType(String name, String desc) {
        // The key is name and descriptor joined by ':', e.g. "<init>:()V".
        return addEntry(CONST_NameAndType, name + ':' + desc, addUTF8(name), addUTF8(desc));
    }

    public Entry addFieldRef(Field f) {
        return addFieldRef(f.getDeclaringClass().getName(), f.getName(), Types.getDescriptor(f.getType()));
    }

    /**
     * The key joins the class key and the name-and-type key with '.', e.g. "a.B.count:I".
     */
    public Entry addFieldRef(String clsName, String fldName, String fldDesc) {
        Entry clazz = addClass(clsName);
        Entry nt = addNameAndType(fldName, fldDesc);
        return addEntry(CONST_Fieldref, ((String)clazz.key)+"."+(String)nt.key, clazz, nt);
    }

    public Entry addMethodRef(Method m) {
        return addMethodRef(m.getDeclaringClass().getName(), m.getName(), Types.getDescriptor(m));
    }

    public Entry addMethodRef(Constructor c) {
        return addMethodRef(c.getDeclaringClass().getName(), "<init>", Types.getDescriptor(c));
    }

    /**
     * From an empty pool, ("java.lang.Object", "<init>", "()V") adds UTF8 #1 and Class #2, then
     * UTF8 #3 and #4 and NameAndType #5, and finally Methodref #6; the written count is 7.
     */
    public Entry addMethodRef(String cls, String mName, String mDescriptor) {
        Entry clazz = addClass(cls);
        Entry name_and_type = addNameAndType(mName, mDescriptor);
        return addEntry(CONST_Methodref, ((String)clazz.key)+"."+(String)name_and_type.key, clazz, name_and_type);
    }

    /**
     * Same as a method ref, but tagged InterfaceMethodref and resolving the class through
     * addClass(Class).
     */
    public Entry addInterfaceMethodRef(Method im) {
        Entry clazz = addClass(im.getDeclaringClass());
        Entry name_and_type = addNameAndType(im.getName(), Types.getDescriptor(im));
        return addEntry(CONST_InterfaceMethodref, ((String)clazz.key)+"."+(String)name_and_type.key, clazz, name_and_type);
    }

    /**
     * The body is the index of a UTF8 entry holding the same text.
     */
    public Entry addString(String s) {
        return addEntry(CONST_String, s, addUTF8(s));
    }


    ///////////////         INTERNAL STUFF           /////////////////


    // POST: if that key is already in the constant pool, then the proper Entry is returned
    //       else returned null
    private final Entry findEntry(int tag, Object key) {
        for (Enumeration enumeration = entries.elements(); enumeration.hasMoreElements(); ) {
            Entry e = (Entry)enumeration.nextElement();
            if (e.tag == tag && e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    // PRE: e is created
    // POST: add an entry into the constantPool
    private final Entry addEntry(Entry e) {
        Entry e2;
        if ( (e2 = findEntry(e.tag, e.key)) != null) {
            return e2;
        }
        e.index = entries.size()+1;
        entries.add(e);
        return e;
    }

    // POST: add a record in the constant pool, with a tag specified by tag and a key value
    //       specified by key
    private final Entry addEntry(int tag, Object key, Object info0) {
        Entry e = new Entry(tag, 1);
        e.key = key;
        e.info[0] = info0;
        return addEntry(e);
    }

    private final Entry addEntry(int tag, Object key, Object info0, Object info1) {
        Entry e = new Entry(tag, 2);
        e.key = key;
        e.info[0] = info0;
        e.info[1] = info1;
        return addEntry(e);
    }

    private final Entry addEntry(int tag, Object key, Object info0, Object info1, Object info2) {
        Entry e = new Entry(tag, 3);
        e.key = key;
        e.info[0] = info0;
        e.info[1] = info1;
        e.info[2] = info2;
        return addEntry(e);
    }

    private Vector entries;

}
