/*
 * Builds a Java class file in memory and serializes it in the layout shown below. A ClassInfo owns
 * one ConstantPool, and the inner classes are non-static so they share it. The class, superclass,
 * interface, field and method records, and their attributes, register their names and descriptors
 * in that pool when they are constructed and keep the returned entries, whose indexes they write
 * later. writeExternal emits the header, then the pool, then the records in class-file order, so
 * every record must be created before it is called.
 */
package org.ixvivik.util.codegen;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

/*
	Class {
		u4      magic;
		u2      minor_version;
		u2      major_version;
		u2      constant_pool_count;
		cp_info constant_pool[constant_pool_count-1];
		u2      access_flags;
		u2      this_class;
		u2      super_class;
		u2      interfaces_count;
		u2      interfaces[interfaces_count];
		u2      fields_count;
		field_info fields[fields_count];
		u2      methods_count;
		method_info methods[methods_count];
		u2      attributes_count;
		attribute_info attributes[attributes_count];
		}
*/
public class ClassInfo implements ExternalizableInfo
{
	public static final int ACC_PUBLIC = 0x0001;
	public static final int ACC_PRIVATE = 0x0002;
	public static final int ACC_STATIC = 0x0008;
	public static final int ACC_FINAL = 0x0010;

	/**
	 * Class-file magic value, written first as a four-byte int.
	 */
	private final int MAGIC_NUMBER = 0xCAFEBABE;
	/**
	 * Written as minor then major version; setVersion replaces both.
	 */
	private int minorVersion = 4;
	private int majorVersion = 45;
	protected ConstantPool constantPool = new ConstantPool();
	/**
	 * 0x0001 | 0x0020 gives 0x0021 unless setAccessFlags replaces it.
	 */
	private int accessFlags = ClassFlags.PUBLIC | ClassFlags.SUPER;
	private String thisClassName;
	private ConstantPool.Entry thisClassEntry;
	private Class superClass;
	private ConstantPool.Entry superClassEntry;
	/**
	 * Holds ConstantPool.Entry class entries, not Class objects; writeExternal writes their pool
	 * indexes.
	 */
	private Vector interfaces;
	private Vector fields;
	/**
	 * Holds MethodInfo records; protected, so subclasses can append generated methods the same way
	 * genDefaultConstructor does.
	 */
	protected Vector methods;
	private Vector attributes;


	public ClassInfo(String className, Class superClass)
	{
		// The pool deduplicates, so a later addClass for either of these names returns the same
		// entries and indexes.
		this.thisClassEntry = constantPool.addClass(this.thisClassName = className);
		this.superClassEntry = constantPool.addClass(this.superClass = superClass);
		this.interfaces = new Vector();
		this.fields = new Vector();
		this.methods = new Vector();
		this.attributes = new Vector();
	}


	public String getName()
	{
		return this.thisClassName;
	}


	public Class getSuperClass()
	{
		return superClass;
	}


	public void addInterface(Class iface)
	{
		// Interfaces are written in the order they are added here.
		interfaces.addElement(constantPool.addClass(iface));
	}


	public void setVersion(int major, int minor)
	{
		this.majorVersion = major;
		this.minorVersion = minor;
	}


	public void setAccessFlags(int flags)
	{
		this.accessFlags = flags;
	}


	public void addField(int accessFlags, String name, Class type)
	{
		// The field's name and descriptor enter the pool now; the field gets no attributes.
		FieldInfo finfo = new FieldInfo(accessFlags, name, Types.getDescriptor(type));
		fields.addElement(finfo);
	}


	public void writeExternal(DataOutput out) throws IOException
	{
		out.writeInt(MAGIC_NUMBER);
		out.writeShort(minorVersion);
		out.writeShort(majorVersion);
		// The pool is written whole here, before every structure that refers to its indexes, so
		// entries added after this call would not appear in the output.
		constantPool.writeExternal(out);
		out.writeShort(accessFlags);
		out.writeShort(thisClassEntry.index);
		out.writeShort(superClassEntry.index);
		// write interfaces
		out.writeShort(interfaces.size());
		for(Enumeration ienum = interfaces.elements(); ienum.hasMoreElements(); )
		{
			ConstantPool.Entry entry = (ConstantPool.Entry)ienum.nextElement();
			out.writeShort(entry.index);
		}
		// write fields
		out.writeShort(fields.size());
		for(Enumeration fenum = fields.elements(); fenum.hasMoreElements(); )
		{
			FieldInfo finfo = ((FieldInfo)fenum.nextElement());
			finfo.writeExternal(out);
		}
		// write methods
		out.writeShort(methods.size());
		for(Enumeration menum = methods.elements(); menum.hasMoreElements(); )
		{
			MethodInfo minfo = (MethodInfo)menum.nextElement();
			minfo.writeExternal(out);
		}
		// write class's attributes (the list is never filled, so only the count is written)
		out.writeShort(attributes.size());
		for(Enumeration aenum = attributes.elements(); aenum.hasMoreElements(); )
		{
		}
	}


	public void genDefaultConstructor() throws NoSuchMethodException
	{
		// getConstructor() finds only a public no-argument constructor; without one
		// NoSuchMethodException propagates and no method is added.
		Constructor c = superClass.getConstructor();
		ConstantPool.Entry ce = constantPool.addMethodRef(c);
		ByteCodeBuffer bcb = new ByteCodeBuffer();
		// Body: load this, call the superclass constructor through its Methodref index, return
		// void.
		bcb.aload(0);
		bcb.invokespecial(ce.index);
		bcb.vreturn();
		// maxLocals is 1 for the this slot; a null exception table makes CodeAttribute use an
		// empty one.
		MethodInfo init = new MethodInfo(MethodFlags.PUBLIC, "<init>", "()V", new CodeAttribute(6, 1, bcb.getCode(), null));
		methods.addElement(init);
	}


/*
	field_info {
		u2             access_flags;
		u2             name_index;
		u2             descriptor_index;
		u2             attributes_count;
		attribute_info attributes[attributes_count];
		}
*/
	protected class FieldInfo implements ExternalizableInfo
	{
		private int accessFlags;
		private ConstantPool.Entry name; // just for internal use
		private ConstantPool.Entry descriptor; // just for internal use
		private Attribute[] attributes;


		public FieldInfo(int accessFlags, String name, String descriptor)
		{
			this.accessFlags = accessFlags;
			this.name = constantPool.addUTF8(name);
			this.descriptor = constantPool.addUTF8(descriptor);
			this.attributes = new Attribute[0];
		}


		public void writeExternal(DataOutput out) throws IOException
		{
			out.writeShort(accessFlags);
			out.writeShort(name.index);
			out.writeShort(descriptor.index);
			out.writeShort(attributes.length);
			// The constructor always sets an empty array, so this writes a count of 0 and no
			// attributes.
			for(int i=0; i<attributes.length; i++) attributes[i].writeExternal(out);
		}
	}


/*
	method_info {
		u2             access_flags;
		u2             name_index;
		u2             descriptor_index;
		u2             attributes_count;
		attribute_info attributes[attributes_count];
		}
*/
	protected class MethodInfo implements ExternalizableInfo
	{
		private int accessFlags;
		private ConstantPool.Entry name; // just for internal use
		private ConstantPool.Entry descriptor; // just for internal use
		private Attribute[] attributes;


		/**
		 * Wraps a single attribute into a one-element array.
		 */
		public MethodInfo(int accFlags, String name, String desc, Attribute code)
		{
			this(accFlags, name, desc, new Attribute[] {code});
		}


		/**
		 * The two attributes are written in the order given.
		 */
		public MethodInfo(int accFlags, String name, String desc, Attribute code, Attribute e)
		{
			this(accFlags, name, desc, new Attribute[] {code, e});
		}


		public MethodInfo(int accFlags, String name, String descriptor, Attribute[] attrs)
		{
			this.accessFlags = accFlags;
			this.name = constantPool.addUTF8(name);
			this.descriptor = constantPool.addUTF8(descriptor);
			// The array is stored as given, so later changes to it show up when the method is
			// written.
			this.attributes = attrs;
		}


		public void writeExternal(DataOutput out) throws IOException
		{
			out.writeShort(accessFlags);
			out.writeShort(name.index);
			out.writeShort(descriptor.index);
			out.writeShort(attributes.length);
			for(int i=0; i<attributes.length; i++) attributes[i].writeExternal(out);
		}
	}


/*
	attribute_info {
		u2 attribute_name_index;
		u4 attribute_length;
		u1 info[attribute_length];
		}
*/
	protected abstract class Attribute implements ExternalizableInfo
	{
		protected ConstantPool.Entry name;


		protected Attribute(String name)
		{
			this.name = constantPool.addUTF8(name);
		}


		/**
		 * Writes the six-byte header shared by all attributes; subclasses call this first and then
		 * must write exactly length() more bytes, or every structure after them is misread.
		 */
		public void writeExternal(DataOutput out) throws IOException
		{
			out.writeShort(name.index);
			// attribute_length is a u4, so the long is narrowed to an int.
			out.writeInt((int)length());
		}


		protected abstract long length();
	}


/*
	Code_attribute {
		u2 attribute_name_index;
		u4 attribute_length;
		u2 max_stack;
		u2 max_locals;
		u4 code_length;
		u1 code[code_length];
		u2 exception_table_length;
		{   u2 start_pc;
		    u2 end_pc;
		    u2 handler_pc;
		    u2 catch_type;
		} exception_table[exception_table_length];
		u2 attributes_count;
		attribute_info attributes[attributes_count];
		}
*/
	protected class CodeAttribute extends Attribute
	{
		static final String NAME = "Code";
		private int maxStack;
		private int maxLocals;
		private int[][] exceptionTable;
		private byte[] code;
		private final int attributesCount = 0;
		private final Vector attributes = null;


		public CodeAttribute(int maxStack, int maxLocals, byte[] code, int[][] exceptTbl)
		{
			super(CodeAttribute.NAME);
			this.maxStack = maxStack;
			this.maxLocals = maxLocals;
			this.code = code;
			// A null table becomes an empty one so writeExternal and length need no null checks.
			this.exceptionTable = (exceptTbl == null ? new int[0][] : exceptTbl);
		}


		public void writeExternal(DataOutput out) throws IOException
		{
			super.writeExternal(out);
			out.writeShort(maxStack);
			out.writeShort(maxLocals);
			out.writeInt(code.length);
			out.write(code);
			out.writeShort(exceptionTable.length);
			for(int i=0; i<exceptionTable.length; i++)
			{
				// Each row holds start_pc, end_pc, handler_pc and catch_type in that order, as in
				// the layout above.
				int[] e = exceptionTable[i];
				out.writeShort(e[0]);
				out.writeShort(e[1]);
				out.writeShort(e[2]);
				out.writeShort(e[3]);
			}
			// Always zero, matching the zero nested-attribute term in length().
			out.writeShort(0); // attributes count
		}


		protected long length()
		{
			// 12 counts max_stack 2, max_locals 2, code_length 4, exception_table_length 2 and
			// attributes_count 2; each handler row is four u2, 8 bytes, e.g. 5 code bytes and no
			// handlers give 17.
			return 12 + code.length + (exceptionTable.length << 3) + 0; // no nested attributes
		}
	}


/*
	Exceptions_attribute {
		u2 attribute_name_index;
		u4 attribute_length;
		u2 number_of_exceptions;
		u2 exception_index_table[number_of_exceptions];
		}
*/
	protected class ExceptionsAttribute extends Attribute
	{
		static final String NAME = "Exceptions";
		private final ConstantPool.Entry[] exceptionTable;


		public ExceptionsAttribute(Class[] es)
		{
			super(ExceptionsAttribute.NAME);
			exceptionTable = new ConstantPool.Entry[es.length];
			// Each thrown class becomes a pool Class entry now, so its index is known at write
			// time.
			for(int i=0; i<es.length; i++) exceptionTable[i] = constantPool.addClass(es[i]);
		}


		public void writeExternal(DataOutput out) throws IOException
		{
			super.writeExternal(out);
			out.writeShort(exceptionTable.length);
			for(int i=0; i<exceptionTable.length; i++) out.writeShort(exceptionTable[i].index);
		}


		protected long length()
		{
			// number_of_exceptions (u2) plus one u2 per class: three exceptions give 2 + 6 = 8.
			return 2 + (exceptionTable.length << 1);
		}
	}


	/**
	 * Class access flags; PUBLIC and SUPER form the default accessFlags.
	 */
	public interface ClassFlags
	{
		final int PUBLIC = 0x0001;
		final int FINAL = 0x0010;
		final int SUPER = 0x0020;
		/* applys to interfaces */
		final int INTERFACE = 0x0200;
		final int ABSTRACT = 0x0400;
	}


	public interface FieldFlags
	{
		final int PUBLIC = 0x0001;
		final int PRIVATE = 0x0002;
		final int PROTECTED = 0x0004;
		final int STATIC = 0x0008;
		final int FINAL = 0x0010;
		final int VOLATILE = 0x0040;
		final int TRANSIENT = 0x0080;
	}


	public interface MethodFlags
	{
		final int PUBLIC = 0x0001;
		final int PRIVATE = 0x0002;
		final int PROTECTED = 0x0004;
		final int STATIC = 0x0008;
		final int FINAL = 0x0010;
		final int SYNCHRONIZED = 0x0020;
		final int NATIVE = 0x0100;
		/* applys to interfaces */
		final int ABSTRACT = 0x0400;
		final int STRICT = 0x0800;
	}
}
