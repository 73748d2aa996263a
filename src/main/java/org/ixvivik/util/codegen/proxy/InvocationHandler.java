package org.ixvivik.util.codegen.proxy;

import java.lang.reflect.Method;

/**
 * Receives every call made on a generated proxy. Generated code relies on this interface
 * declaring this one method only.
 */
public interface InvocationHandler {
    /**
     * For a primitive return type, the result is unwrapped in the proxy, so it must be the
     * matching wrapper.
     */
    Object invoke(Object proxy, Method method, Object[] args) throws Throwable;
}
