package org.ixvivik.exehda.services.worb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 *  The server side of an exported service: dispatches an opnum to the
 *  method of the exported object.
 */
class WSServerRef extends WorbServiceRef {

    /**
     * The exported object that every call through this reference runs on.
     */
    private Object target;

    /**
     *  Maps opnums (Long) to methods of the interface.
     */

    private Hashtable methodsByOpnum = new Hashtable();


    WSServerRef(Object target, Class iface)
    {
	super(iface);
	this.target = target;
	// getMethods includes inherited public methods. When two entries have the same opnum, only the
	// last one put stays in the map.
	Method[] mtds = iface.getMethods();
	for(int i = 0; i < mtds.length; i++) {
	    methodsByOpnum.put(Long.valueOf(getOpnum(mtds[i])), mtds[i]);
	}
    }


    /**
     *  Calls the method numbered opnum on the exported object. An
     *  exception thrown by the method is rethrown as is; an Error is
     *  wrapped in a RuntimeException so that it also goes back to the
     *  caller.
     */

    public Object
    invoke(Object opnum, Method m, Object[] params) throws Exception
    {
	// The Method argument is not used here. Dispatch goes only by the opnum, which must be the
	// Long computed by getOpnum.
	Method mtd = (Method) methodsByOpnum.get(opnum);
	if(mtd == null)
	    throw new NoSuchMethodException("No method with opnum " + opnum + " in " + iface.getName());
	try {
	    return mtd.invoke(target, params);
	} catch(InvocationTargetException e) {
	    Throwable t = e.getTargetException();
	    if(t instanceof Exception)
		throw (Exception) t;
	    throw new RuntimeException(t.toString(), t);
	}
    }

}
