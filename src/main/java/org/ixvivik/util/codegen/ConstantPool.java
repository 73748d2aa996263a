/*
 * Collects constant-pool entries for a generated class file, deduplicates them and hands out their
 * one-based indexes. Each add method first adds the UTF8 and other entries its record refers to,
 * then the record itself, through addEntry. addEntry returns an existing entry when one has the
 * same tag and key. Keys are readable strings built from the referenced entries' keys, so equal
 * references compare equal. writeExternal writes the count, then each entry in insertion order,
 * which matches their indexes.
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

/*
 7, class, 				2, 1
 4, float, 				4, 1
 3, integer, 			4, 1
12, name_and_type, 	2, 2
 5, long, 				8
 6, double, 			8
 8, string, 			2, 1
 1, utf8, 				2, 1
 2, longutf8, 			4, 1
 9, fieldref, 			2, 2
10, methodref, 			2, 2
11, interfacemethodref, 2, 2

cp_info {
	u1   tag;
	u[1] create_parameters;
	u[2] access_parameters;
}
*/
public class ConstantPool implements ExternalizableInfo
{
	public static final int CONST_Class = 7;
	public static final int CONST_Fieldref = 9;
	public static final int CONST_Methodref = 10;
	public static final int CONST_InterfaceMethodref = 11;
	public static final int CONST_String = 8;
	public static final int CONST_Integer = 3;
	public static final int CONST_Float = 4;
	public static final int CONST_Long = 5;
	public static final int CONST_Double = 6;
	public static final int CONST_NameAndType = 12;
	public static final int CONST_Utf8 = 1;

	/**
	 * Entries in insertion order; an entry's index is its position plus one.
	 */
	private Vector entries;


	public ConstantPool()
	{
		entries = new Vector();
	}


	public class Entry implements ExternalizableInfo
	{
		/**
		 * Assigned by addEntry; -1 means the entry is not yet in the pool.
		 */
		public int index;
		public int tag;
		/**
		 * Operands written after the tag: an Entry as its u2 index, an Integer as u2, a byte array
		 * as raw bytes.
		 */
		public Object[] info;
		/**
		 * Used only for deduplication lookups; never written.
		 */
		public Object key;


		public Entry(int tag, int infolen)
		{
			this.index = -1;
			this.tag = tag;
			this.info = new Object[infolen];
		}


		public void writeExternal(DataOutput out) throws IOException
		{
			out.writeByte(this.tag);
			for(int i=0; i<info.length; i++)
			{
				Object item = info[i];
				if (item instanceof Entry) out.writeShort(((Entry)item).index);
				else if (item instanceof Integer) out.writeShort(((Integer)item).intValue());
				else if (item instanceof Short) out.writeByte(((Integer)item).intValue());
				else if (item instanceof Long) out.writeInt(((Integer)item).intValue());
				else if (item instanceof byte[]) out.write(((byte[])item));
			}
		}
	}


	public void writeExternal(DataOutput out) throws IOException
	{
		// The class-file count is one more than the number of entries because index 0 is unused:
		// three entries write 4.
		out.writeShort(entries.size() + 1);
		Enumeration enumeration = entries.elements();
		while (enumeration.hasMoreElements()) ((Entry)enumeration.nextElement()).writeExternal(out);
	}


	public Entry addClass(Class cls)
	{
		Entry name = addUTF8(Types.getSignature(cls));
		// Keyed by cls.getName(), the same key addClass(String) uses for a dotted name, so both
		// overloads share one entry for the same name.
		return addEntry(CONST_Class, cls.getName(), name);
	}


	public Entry addClass(String clsName)
	{
		// The stored name uses slashes, e.g. java.lang.Object becomes java/lang/Object, while the
		// key keeps the dotted form.
		Entry name = addUTF8(clsName.replace('.', '/'));
		return addEntry(CONST_Class, clsName, name);
	}


	public Entry addUTF8(String data)
	{
		byte[] bytes;
		Integer length;

		try
		{
			bytes = data.getBytes("UTF8");
			length = new Integer(bytes.length);
			// Operands are the byte length, written as u2, followed by the bytes.
			return addEntry(CONST_Utf8, data, length, bytes);
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new NullPointerException("Conversion to UTF8 enconding failed");
		}
	}


	public Entry addNameAndType(String name, String desc)
	{
		// The key is name:desc, e.g. <init>:()V.
		return addEntry(CONST_NameAndType, new StringBuffer().append(name).append(':').append(desc).toString(), addUTF8(name), addUTF8(desc));
	}


	public Entry addFieldRef(Field f)
	{
		return addFieldRef(f.getDeclaringClass().getName(), f.getName(), Types.getDescriptor(f.getType()));
	}


	public Entry addFieldRef(String clsName, String fldName, String fldDesc)
	{
		Entry clazz = addClass(clsName);
		Entry nt = addNameAndType(fldName, fldDesc);
		return addEntry(CONST_Fieldref, new StringBuffer().append(clazz.key).append(".").append(nt.key).toString(), clazz, nt);
	}


	public Entry addMethodRef(Method m)
	{
		return addMethodRef(m.getDeclaringClass().getName(), m.getName(), Types.getDescriptor(m));
	}


	public Entry addMethodRef(Constructor c)
	{
		return addMethodRef(c.getDeclaringClass().getName(), "<init>", Types.getDescriptor(c));
	}


	public Entry addMethodRef(String cls, String mName, String mDescriptor)
	{
		Entry clazz = addClass(cls);
		Entry name_and_type = addNameAndType(mName, mDescriptor);
		// The key joins the class key and the name-and-type key, e.g. java.lang.Object.<init>:()V.
		return addEntry(CONST_Methodref, new StringBuffer().append(clazz.key).append(".").append(name_and_type.key).toString(), clazz, name_and_type);
	}


	public Entry addInterfaceMethodRef(Method im)
	{
		Entry clazz = addClass(im.getDeclaringClass());
		Entry name_and_type = addNameAndType(im.getName(), Types.getDescriptor(im));
		return addEntry(CONST_InterfaceMethodref, new StringBuffer().append(clazz.key).append(".").append(name_and_type.key).toString(), clazz, name_and_type);
	}


	public Entry addString(String s)
	{
		return addEntry(CONST_String, s, addUTF8(s));
	}


	private final Entry findEntry(int tag, Object key)
	{
		Entry e;

		for(Enumeration enumeration = entries.elements(); enumeration.hasMoreElements(); )
		{
			// Linear scan; matching the tag first keeps entries of different kinds with the same
			// key text apart, such as a String and a UTF8 for the same text.
			if ((e = (Entry)enumeration.nextElement()).tag == tag)
				if (e.key.equals(key)) return e;
		}
		return null;
	}


	private final Entry addEntry(Entry e)
	{
		Entry e2;
		if ((e2 = findEntry(e.tag, e.key)) != null) return e2;
		// An index is assigned only to a new entry; for a duplicate the existing entry is returned
		// and the new object is dropped.
		e.index = entries.size() + 1;
		entries.addElement(e);
		return e;
	}


	private final Entry addEntry(int tag, Object key, Object info0)
	{
		Entry e = new Entry(tag, 1);
		e.key = key;
		e.info[0] = info0;
		return addEntry(e);
	}


	private final Entry addEntry(int tag, Object key, Object info0, Object info1)
	{
		Entry e = new Entry(tag, 2);
		e.key = key;
		e.info[0] = info0;
		e.info[1] = info1;
		return addEntry(e);
	}


	private final Entry addEntry(int tag, Object key, Object info0, Object info1, Object info2)
	{
		Entry e = new Entry(tag, 3);
		e.key = key;
		e.info[0] = info0;
		e.info[1] = info1;
		e.info[2] = info2;
		return addEntry(e);
	}
}
