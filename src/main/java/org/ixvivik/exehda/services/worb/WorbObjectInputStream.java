package org.ixvivik.exehda.services.worb;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.ixvivik.perv.IsamClassLoader;

/**
 *  Reads call arguments and results, resolving classes through the
 *  class loader of the current application.
 */
class WorbObjectInputStream extends ObjectInputStream {

    WorbObjectInputStream(InputStream in) throws IOException
    {
	super(in);
    }


    protected Class
    resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
	try {
	    // The current application's loader is tried first, and classes are not initialized.
	    return Class.forName(desc.getName(), false, IsamClassLoader.getInstance());
	} catch(ClassNotFoundException e) {
	    // The fallback covers what that loader cannot find, including primitive names such as
	    // "int", which Class.forName rejects.
	    return super.resolveClass(desc);
	}
    }

}
