package org.ixvivik.util.codegen;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Names of types as the class file format writes them.
 */
public final class Types {

    private Types() {
    }

    /**
     * The name of a class in internal form ("java/lang/String"), or the descriptor of an array
     * class ("[I").
     */
    public static String getSignature(Class cls) {
        if (cls.isArray())
            return getDescriptor(cls);
        return cls.getName().replace('.', '/');
    }

    /**
     * The field descriptor of a type: "I", "[J", "Ljava/lang/String;", ...
     */
    public static String getDescriptor(Class cls) {
        // Recurses once per dimension, so int[][] gives "[[I".
        if (cls.isArray())
            return "[" + getDescriptor(cls.getComponentType());
        if (!cls.isPrimitive())
            return "L" + cls.getName().replace('.', '/') + ";";
        if (cls == int.class) return "I";
        if (cls == long.class) return "J";
        if (cls == boolean.class) return "Z";
        if (cls == byte.class) return "B";
        if (cls == char.class) return "C";
        if (cls == short.class) return "S";
        if (cls == float.class) return "F";
        if (cls == double.class) return "D";
        // Only void.class reaches this point.
        return "V";
    }

    public static String getDescriptor(Method m) {
        // int f(String, long) gives "(Ljava/lang/String;J)I".
        return getDescriptor(m.getParameterTypes()) + getDescriptor(m.getReturnType());
    }

    public static String getDescriptor(Constructor c) {
        // Constructors always have a void return type.
        return getDescriptor(c.getParameterTypes()) + "V";
    }

    private static String getDescriptor(Class[] params) {
        StringBuffer sb = new StringBuffer("(");
        for (int i = 0; i < params.length; i++)
            sb.append(getDescriptor(params[i]));
        return sb.append(')').toString();
    }
}
