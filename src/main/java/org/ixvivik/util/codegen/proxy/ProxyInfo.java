/*
 * Builds, as a ClassInfo, the class file of a proxy that extends Proxy and implements one
 * interface. The constructor runs genConstructor, addInterface and genProxyMethods in that order.
 * genProxyMethods emits one method per interface method, then a static initializer that fills a
 * private static Method field for each of them. Each generated method boxes its arguments into an
 * Object array, calls the handler's invoke with this, the cached Method and that array, and
 * unboxes the result. Reflection handles for wrapper constructors, unboxing accessors and Class
 * lookups are resolved once in the static block and added to the constant pool where they are
 * used.
 */
package org.ixvivik.util.codegen.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.ixvivik.util.codegen.ByteCodeBuffer;
import org.ixvivik.util.codegen.ClassInfo;
import org.ixvivik.util.codegen.ConstantPool;
import org.ixvivik.util.codegen.Types;

public class ProxyInfo extends ClassInfo {

	/**
	 * Fixed operand stack size used for every generated proxy method and for the static
	 * initializer, instead of being computed per method.
	 */
	static final int DFLT_MAX_STACK = 15;

	/**
	 * Used only for the static initializer; proxy methods take their local count from
	 * genPushMethodParameters.
	 */
	static final int DFLT_MAX_LOCALS = 10;

	/**
	 * Reflected Proxy.handler, which each generated method reads with getfield on this.
	 */
	static Field ihandlerField;

	static final Class proxyClass = Proxy.class;
	static final Class invocationHandlerClass = InvocationHandler.class;
	static final Class intClass = Integer.class;
	static final Class byteClass = Byte.class;
	static final Class charClass = Character.class;
	static final Class shortClass = Short.class;
	static final Class longClass = Long.class;
	static final Class floatClass = Float.class;
	static final Class doubleClass = Double.class;
	static final Class booleanClass = Boolean.class;

	/**
	 * Wrapper constructors taking the matching primitive; genPushMethodParameters invokes them to
	 * box primitive arguments.
	 */
	static final Constructor intConstructor;

	static final Constructor byteConstructor;

	static final Constructor charConstructor;

	static final Constructor shortConstructor;

	static final Constructor longConstructor;

	static final Constructor floatConstructor;

	static final Constructor doubleConstructor;

	static final Constructor booleanConstructor;

	/**
	 * No-argument accessors that genUnwrapMethodResult invokes to turn the handler's boxed result
	 * back into a primitive.
	 */
	static final Method intValue;

	static final Method byteValue;

	static final Method shortValue;

	static final Method charValue;

	static final Method longValue;

	static final Method floatValue;

	static final Method doubleValue;

	static final Method booleanValue;

	/**
	 * Class.forName(String) and Class.getDeclaredMethod(String, Class[]), called by the generated
	 * static initializer to look up each interface Method when the proxy class loads.
	 */
	static final Method forName;

	static final Method getDeclaredMethod;

	/**
	 * Taken as element 0 of InvocationHandler's declared methods; the generated call passes it the
	 * handler plus three arguments, hence the count 4 given to invokeinterface.
	 */
	static Method invokeMethod;

	static {
		try {
			ihandlerField = proxyClass.getDeclaredField("handler");
			invokeMethod = invocationHandlerClass.getDeclaredMethods()[0];
			intConstructor = intClass.getDeclaredConstructor(new Class[] { int.class });
			byteConstructor = byteClass.getDeclaredConstructor(new Class[] { byte.class });
			shortConstructor = shortClass.getDeclaredConstructor(new Class[] { short.class });
			charConstructor = charClass.getDeclaredConstructor(new Class[] { char.class });
			longConstructor = longClass.getDeclaredConstructor(new Class[] { long.class });
			floatConstructor = floatClass.getDeclaredConstructor(new Class[] { float.class });
			doubleConstructor = doubleClass.getDeclaredConstructor(new Class[] { double.class });
			booleanConstructor = booleanClass.getDeclaredConstructor(new Class[] { boolean.class });
			intValue = intClass.getDeclaredMethod("intValue", new Class[0]);
			byteValue = byteClass.getDeclaredMethod("byteValue", new Class[0]);
			shortValue = shortClass.getDeclaredMethod("shortValue", new Class[0]);
			charValue = charClass.getDeclaredMethod("charValue", new Class[0]);
			longValue = longClass.getDeclaredMethod("longValue", new Class[0]);
			floatValue = floatClass.getDeclaredMethod("floatValue", new Class[0]);
			doubleValue = doubleClass.getDeclaredMethod("doubleValue", new Class[0]);
			booleanValue = booleanClass.getDeclaredMethod("booleanValue", new Class[0]);

			forName = Class.class.getDeclaredMethod("forName", new Class[] { String.class });
			getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", new Class[] {String.class,
					                                                                 Class[].class});

		} catch (Exception e) {
			// Every generated method depends on these handles, so any lookup failure aborts
			// initialization of this class.
			throw new ExceptionInInitializerError(e.toString());
		}
	}

	public ProxyInfo(Class iface) {
		// The class name is $DynamicProxy$ followed by the interface's signature from
		// Types.getSignature with each '/' turned into '_', so the name is fixed per interface.
		super("$DynamicProxy$" + (Types.getSignature(iface)).replace('/', '_'), Proxy.class);
		genConstructor();
		addInterface(iface);
		genProxyMethods(iface);
	}

	public void genConstructor() {
		try {
			ByteCodeBuffer bcb = new ByteCodeBuffer();

			// The body only forwards: it loads this and the handler argument, then calls
			// Proxy(InvocationHandler).
			bcb.aload(0);
			bcb.aload(1);
			 bcb.invokespecial(constantPool.addMethodRef(proxyClass
			 .getDeclaredConstructor(new Class[] {invocationHandlerClass})).index);

			bcb.vreturn();

			// Max stack and max locals are both 2: this plus the one handler argument.
			MethodInfo init = new MethodInfo(ACC_PUBLIC, "<init>", "("
					+ Types.getDescriptor(invocationHandlerClass) + ")V",
					new CodeAttribute(2, 2, bcb.getCode(), null));

			methods.addElement(init);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void genProxyMethods(Class iface) {
		try {
			// For an interface, getMethods also returns the public methods inherited from
			// superinterfaces, so each of them gets a proxy method and a Method field.
			Method[] mtds = iface.getMethods();
			for (int i = 0; i < mtds.length; i++) {
				genProxyMethod(mtds[i]);
			}
			// Built from the same array as the methods, so every field that genPushMethodReference
			// reads gets a declaration and an assignment in <clinit>.
			genStaticInitializer(mtds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void genProxyMethod(Method m) {
		ByteCodeBuffer bcb = new ByteCodeBuffer();

		/*
		 * Get invocationHandler field
		 */
		bcb.aload(0);
		// Stack now holds the handler; this, the Method and the Object[] follow as invoke's three
		// arguments.
		bcb.getfield(constantPool.addFieldRef(ihandlerField).index);

		/*
		 * Invoke the invoke method on invocationHandler
		 */
		bcb.aload(0);
		genPushMethodReference(m, bcb);
		// The return value is the next free slot after all parameters and becomes max_locals; e.g.
		// (int, long, String) fills slots 1, 2-3 and 4 and returns 5.
		int maxLocals = genPushMethodParameters(m.getParameterTypes(), bcb);
		bcb.invokeinterface(constantPool.addInterfaceMethodRef(invokeMethod).index, 4);

		/*
		 * Unwrap wrapper classes into primitive java values
		 */
		genUnwrapMethodResult(m.getReturnType(), bcb);

		/*
		 * Generate exception handler that rethrows the declared exceptions
		 */
		int[][] etbl = genExceptionHandler(m.getExceptionTypes(), bcb);

		// The deepest point is boxing a long or double: handler, this, Method, array, array copy,
		// index, new wrapper, its copy and a two-word value come to ten words, below the fixed 15.
		MethodInfo mInfo = new MethodInfo(ACC_PUBLIC, m.getName(), Types
				.getDescriptor(m), new CodeAttribute(DFLT_MAX_STACK,
				maxLocals, bcb.getCode(), etbl));

		methods.addElement(mInfo);
	}

	/*
	 * Adds a static Method field per interface method and a <clinit> that
	 * resolves each one through Class.forName and getDeclaredMethod.
	 */
	private final void genStaticInitializer(Method[] mtds)
			throws NoSuchFieldException {
		ConstantPool.Entry getDeclaredMethodEntry = constantPool
				.addMethodRef(getDeclaredMethod);
		ConstantPool.Entry forNameEntry = constantPool.addMethodRef(forName);

		ByteCodeBuffer bcb = new ByteCodeBuffer();

		Class fieldType = Method.class;

		int accFlags = ACC_PRIVATE + ACC_STATIC + ACC_FINAL;

		for (int i = 0; i < mtds.length; i++) {
			Method m = mtds[i];

			// Joins the method name with the descriptor's hashCode as unsigned hex (a hash of -1
			// gives "ffffffff"), so overloads with different descriptors usually get different
			// names; genPushMethodReference must build the same string.
			String fieldName = "mtd$"
					+ m.getName()
					+ Long.toHexString(Types.getDescriptor(m).hashCode() & 0xFFFFFFFFL);
			addField(accFlags, fieldName, fieldType);

			// For each method the stack gets the declaring Class from forName, the method name and
			// a Class[] of parameter types; getDeclaredMethod consumes them and the result is
			// stored in the field.
			bcb.ldc(constantPool.addString(m.getDeclaringClass().getName()).index);
			bcb.invokestatic(forNameEntry.index);

			bcb.ldc(constantPool.addString(m.getName()).index);

			Class[] params = m.getParameterTypes();
			bcb.anewarray(params.length,
					constantPool.addClass("java.lang.Class").index);

			for (int j = 0; j < params.length; j++) {
				Class pType = params[j];

				// The array and index are duplicated for aastore, leaving the array on the stack
				// for the next element.
				bcb.dup();
				bcb.ipush(j);

				// forName does not accept primitive type names, so the wrapper's static TYPE field
				// (e.g. Integer.TYPE for int) is read instead.
				if (pType.isPrimitive()) {
					Class wrapperClass = null;
					if (int.class == pType)
						wrapperClass = intClass;
					else if (byte.class == pType)
						wrapperClass = byteClass;
					else if (short.class == pType)
						wrapperClass = shortClass;
					else if (char.class == pType)
						wrapperClass = charClass;
					else if (long.class == pType)
						wrapperClass = longClass;
					else if (float.class == pType)
						wrapperClass = floatClass;
					else if (double.class == pType)
						wrapperClass = doubleClass;
					else if (boolean.class == pType)
						wrapperClass = booleanClass;

					bcb.getstatic(constantPool.addFieldRef(
							wrapperClass.getField("TYPE")).index);
				} else {
					bcb.ldc(constantPool.addString(pType.getName()).index);
					bcb.invokestatic(forNameEntry.index);
				}

				bcb.aastore();
			}

			bcb.invokevirtual(getDeclaredMethodEntry.index);

			bcb.putstatic(constantPool.addFieldRef(getName(), fieldName, "Ljava/lang/reflect/Method;").index);

		}
		// A single <clinit> covers all methods, so every Method field is set before any proxy
		// method can run.
		bcb.vreturn();

		MethodInfo mInfo = new MethodInfo(ACC_STATIC, "<clinit>", "()V",
				new CodeAttribute(DFLT_MAX_STACK, DFLT_MAX_LOCALS, bcb
						.getCode(), null));

		methods.addElement(mInfo);
	}

	private final void genPushMethodReference(Method m, ByteCodeBuffer bcb)
			{
		// Must produce exactly the name used in genStaticInitializer, or the getstatic refers to a
		// field that does not exist.
		String fieldName = "mtd$"
				+ m.getName()
				+ Long.toHexString(Types.getDescriptor(m).hashCode() & 0xFFFFFFFFL);
		bcb.getstatic(constantPool.addFieldRef(getName(), fieldName, "Ljava/lang/reflect/Method;").index);
	}

	private final void genUnwrapMethodResult(Class retType, ByteCodeBuffer bcb) {
		// byte, short, char and boolean all return with ireturn because the JVM carries them as
		// int values.
		if (retType.isPrimitive()) {
			if (int.class == retType) {
				bcb.checkcast(constantPool.addClass("java.lang.Integer").index);
				bcb.invokevirtual(constantPool.addMethodRef(intValue).index);
				bcb.ireturn();
			} else if (byte.class == retType) {
				bcb.checkcast(constantPool.addClass("java.lang.Byte").index);
				bcb.invokevirtual(constantPool.addMethodRef(byteValue).index);
				bcb.ireturn();
			} else if (short.class == retType) {
				bcb.checkcast(constantPool.addClass("java.lang.Short").index);
				bcb.invokevirtual(constantPool.addMethodRef(shortValue).index);
				bcb.ireturn();
			} else if (char.class == retType) {
				bcb.checkcast(constantPool.addClass("java.lang.Character")
						.index);
				bcb.invokevirtual(constantPool.addMethodRef(charValue).index);
				bcb.ireturn();
			} else if (boolean.class == retType) {
				bcb.checkcast(constantPool.addClass("java.lang.Boolean").index);
				bcb.invokevirtual(constantPool.addMethodRef(booleanValue).index);
				bcb.ireturn();
			} else if (long.class == retType) {
				bcb.checkcast(constantPool.addClass("java.lang.Long").index);
				bcb.invokevirtual(constantPool.addMethodRef(longValue).index);
				bcb.lreturn();
			} else if (float.class == retType) {
				bcb.checkcast(constantPool.addClass("java.lang.Float").index);
				bcb.invokevirtual(constantPool.addMethodRef(floatValue).index);
				bcb.freturn();
			} else if (double.class == retType) {
				bcb.checkcast(constantPool.addClass("java.lang.Double").index);
				bcb.invokevirtual(constantPool.addMethodRef(doubleValue).index);
				bcb.dreturn();
			} else {
				// void.class also reports isPrimitive, so it lands here; return ignores the
				// handler's result left on the stack.
				bcb.vreturn();
			}
		} else {
			// Casting to the declared return type makes a wrongly typed handler result fail with
			// ClassCastException inside the proxy method.
			bcb.checkcast(constantPool.addClass(retType).index);
			bcb.areturn();
		}
	}

	private final int genPushMethodParameters(Class[] params,
			ByteCodeBuffer bcb) {
		// Slot 0 holds this, so parameters start at slot 1.
		int local = 1;
		bcb.anewarray(params.length,
				constantPool.addClass("java.lang.Object").index);

		for (int i = 0; i < params.length; i++, local++) {
			Class pType = params[i];

			bcb.dup();
			bcb.ipush(i);

			if (pType.isPrimitive()) {
				// Each primitive is boxed with new, dup, load and the wrapper constructor, leaving
				// one reference for aastore.
				if (int.class == pType) {
					bcb.newobject(constantPool.addClass("java.lang.Integer")
							.index);
					bcb.dup();
					bcb.iload(local);
					bcb.invokespecial(constantPool.addMethodRef(intConstructor).index);
				} else if (byte.class == pType) {
					bcb.newobject(constantPool.addClass("java.lang.Byte").index);
					bcb.dup();
					bcb.iload(local);
					bcb.invokespecial(constantPool.addMethodRef(byteConstructor).index);
				} else if (short.class == pType) {
					bcb.newobject(constantPool.addClass("java.lang.Short").index);
					bcb.dup();
					bcb.iload(local);
					bcb.invokespecial(constantPool.addMethodRef(shortConstructor).index);
				} else if (char.class == pType) {
					bcb.newobject(constantPool.addClass("java.lang.Character")
							.index);
					bcb.dup();
					bcb.iload(local);
					bcb.invokespecial(constantPool.addMethodRef(charConstructor).index);
				} else if (boolean.class == pType) {
					bcb.newobject(constantPool.addClass("java.lang.Boolean")
							.index);
					bcb.dup();
					bcb.iload(local);
					bcb.invokespecial(constantPool.addMethodRef(booleanConstructor).index);
				} else if (float.class == pType) {
					bcb.newobject(constantPool.addClass("java.lang.Float")
							.index);
					bcb.dup();
					bcb.fload(local);
					bcb.invokespecial(constantPool.addMethodRef(floatConstructor).index);
				} else if (long.class == pType) {
					// long and double take two local variable slots
					bcb.newobject(constantPool.addClass("java.lang.Long")
							.index);
					bcb.dup();
					bcb.lload(local++);
					bcb.invokespecial(constantPool.addMethodRef(longConstructor).index);
				} else if (double.class == pType) {
					bcb.newobject(constantPool.addClass("java.lang.Double")
							.index);
					bcb.dup();
					bcb.dload(local++);
					bcb.invokespecial(constantPool.addMethodRef(doubleConstructor).index);
				}
			} else {
				// Reference arguments are stored as they are, with no copy or cast.
				bcb.aload(local);
			}

			bcb.aastore();
		}
		return local;
	}

	private final int[][] genExceptionHandler(Class[] etypes, ByteCodeBuffer bcb) {
		// Every declared exception type gets a row {0, endPc, handlerPc, catch class}, and all
		// rows point to the same athrow, which rethrows the caught exception unchanged.
		int endPc = bcb.getPc() - 1;
		int handlerPc = bcb.getPc();

		bcb.athrow();

		// With no declared exceptions the table is empty and the athrow is never reached.
		int[][] et = new int[etypes.length][4];

		for (int i = 0; i < etypes.length; i++) {
			et[i][0] = 0;
			et[i][1] = endPc;
			et[i][2] = handlerPc;
			et[i][3] = constantPool.addClass(etypes[i]).index;
		}

		return et;
	}
}
