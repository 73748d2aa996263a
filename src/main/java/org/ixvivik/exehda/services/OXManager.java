/*
 * Declares the object-handle service and its handle classes. An OXHandle names an object by
 * ObjectId, carries an optional serializable key, and exposes owner and location through
 * attributes that each subclass stores its own way. MasterOXHandle keeps attributes locally and
 * records the local host as owner. ProxyOXHandle caches attributes and reads or writes them
 * through the registered OXManager's updateAttributes. Handles release themselves through that
 * same service when finalized.
 */
package org.ixvivik.exehda.services;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;

public interface OXManager 
{
	static final String SERVICE_NAME = "oxmanager";

	public static interface OXAttributeOps
	{
		public static final byte READ = 0x0;
		public static final byte WRITE = 0x1;
		public static final byte SET_RO = 0x2;
		public static final byte CLR_RO = 0x4;
	}

	public static class IllegalOXHandleException
		extends IllegalArgumentException
	{
		public IllegalOXHandleException(String msg) {
			super(msg);
		}
	}

	OXHandle createHandle(ObjectId ox);
		

	/**
	 * Once the Java reference to the OXHandle goes out of scope, the corresponding
	 * OXHandle is subjected to automatic release.
	 * 
	 */
	public void releaseHandle(OXHandle h) 
		throws IllegalOXHandleException;

	/**
	 * Grant a handle owner ship of the OX
	 */
	public OXHandle grantOwnership(OXHandle h) 
		throws IllegalOXHandleException;

	public OXHandle requestOwnership(OXHandle h)
		throws IllegalOXHandleException;

	public OXHandle updateAttributes(OXHandle h, 
			String[] attrId, byte[] opCode) 
		throws IllegalOXHandleException;

	public static abstract class OXHandle
		implements Serializable
	{
		private ObjectId oid;
		private Object key;

		protected static final String ATT_ID = "ox.id";
		protected static final String ATT_OWNER = "ox.owner";
		protected static final String ATT_LOCATION = "ox.location";

		abstract public Object getAttribute(String attrName);
		abstract public void setAttribute(String attrName, Object attrValue);

		public ObjectId getId() { 
			return oid; 
		}

		public HostId getOwner() {
			return (HostId)getAttribute(ATT_OWNER);
		}

		public HostId getLocation() {
			return (HostId)getAttribute(ATT_LOCATION);
		}

		public void setLocation(HostId loc) {
			setAttribute(ATT_LOCATION, loc);
		}

		public Object getKey() {
			return key;
		}

		public void setKey(Object k) {
			// A null key fails the instanceof test and is rejected like a non-serializable one.
			if (k instanceof Serializable) {
				key = k;
			} else {
				throw new IllegalArgumentException("The provided key must be serializable");
			}
		}

		public void finalize() {
			// The service is looked up by name during finalization, so an OXManager must be
			// registered under SERVICE_NAME at that time.
			OXManager oxm = (OXManager)Exehda.getService(SERVICE_NAME);
			oxm.releaseHandle(this);
			oid = null;
		}

		OXHandle(ObjectId oid) {
			this.oid = oid;
		}
	}

	public final static class MasterOXHandle extends OXHandle 
	{
		private Hashtable attrs = new Hashtable();

		public void updateOwner() {
			setAttribute(ATT_OWNER, HostId.getLocalHost());
		}

		public Object getAttribute(String attrName) {
			return attrs.get(attrName);
		}

		public void setAttribute(String attr, Object val) {
			// A null value deletes the entry, since Hashtable cannot hold null values.
			if (val == null) {
				attrs.remove(attr);
			} else {
				attrs.put(attr, val);
			}
		}

		public void finalize() {
			super.finalize();
		}

		public MasterOXHandle(ObjectId ox) {
			super(ox);
			// Every new master handle starts owned by the local host.
			updateOwner();
		}

		public String toString() {
			return super.toString() + ", ox=" + getId() + 
					", attributes=" + attrs;
		}
	}


	public final static class HomeOXHandle extends OXHandle
	{
		private HostId owner;
	
		public HomeOXHandle(ObjectId ox) {
			super(ox);
			// getOwner is overridden to read this field, so ATT_OWNER is not consulted for home
			// handles.
			owner = (HostId)ox.getParentId();
		}

		
		public HostId getOwner() {
			return owner;
		}

		public void setOwner(HostId owner) {
			this.owner = owner;
		}
		
		public Object getAttribute(String attr) {
			throw new NullPointerException("Not yet implemented");
		}

		public void setAttribute(String attr, Object val) {
			throw new NullPointerException("Not yet implemented");
		}
		
		public void finalize() {
			super.finalize();
		}
	}

	public final static class ProxyOXHandle extends OXHandle 
	{
		private static final long DFLT_UPDATE_THREASHOLD = 1000L;
		/**
		 * Marks an attribute known to be absent, since Hashtable cannot store null. getAttribute
		 * turns it back into null.
		 */
		private static final Object ATT_DELETED = "!@#$%****deleted!@#$%****";

		private Hashtable attrCache = new Hashtable();
		/**
		 * Milliseconds a cached entry is served before a refetch. With cacheLastUpdate at 0, the
		 * first lookup always fetches.
		 */
		private long cacheUpdateThreashold = DFLT_UPDATE_THREASHOLD;
		private long cacheLastUpdate = 0L;
		/**
		 * Set while a call to the manager is in progress. Attribute reads and writes made during
		 * that call stay in the cache instead of starting another update.
		 */
		private boolean cacheOnlyMode = false;

		private final void copyAttributes(OXHandle h) {
			// A proxy result replaces the whole cache. Any other handle is read only for keys
			// already cached, with absent values becoming ATT_DELETED. Passing this handle itself
			// changes nothing, not even the timestamp.
			if (h != this) {
				if (h instanceof ProxyOXHandle) {
					attrCache = (Hashtable)((ProxyOXHandle)h).attrCache.clone();
				} else {
					Enumeration ea = attrCache.keys();
					String k;
					Object v;
					while (ea.hasMoreElements()) {
						k = (String)ea.nextElement();
						v = h.getAttribute(k);
						attrCache.put(k, v == null ? ATT_DELETED : v);
					}
				}
				cacheLastUpdate = System.currentTimeMillis();
			} 
		}

		private final synchronized void lockToCache() {
			cacheOnlyMode = true;
		}

		private final synchronized boolean isLockedToCache() {
			return cacheOnlyMode;
		}

		private final synchronized void unlockToCache() {
			cacheOnlyMode = false;
		}

		private final void oxmUpdateAttributes(String[] atts, byte[] ops) {
			OXManager oxm = (OXManager)Exehda.getService(SERVICE_NAME);
			// unlockToCache sits in finally so that a failing update does not leave the handle
			// answering from the cache.
			lockToCache();
			try {
				copyAttributes(oxm.updateAttributes(this, atts, ops));
			} finally {
				unlockToCache();
			}
		}

		public Object getAttribute(String attrName) {
			long now = System.currentTimeMillis();
			if (isLockedToCache()) {
				// cache-only mode: answer from the cache
			} else if (now - cacheLastUpdate > cacheUpdateThreashold ||
					!attrCache.containsKey(attrName)) {
				// The placeholder puts the key into the cache so that fetchAttributes asks for it.
				// For example, after a fetch at time t, a cached key is answered locally until
				// t+1000 ms.
				attrCache.put(attrName, "");
				fetchAttributes();
			}

			Object r = attrCache.get(attrName);
			return (ATT_DELETED.equals(r) ? null : r);
		}

		public void setAttribute(String attr, Object val) {
			if (val == null)
				val = ATT_DELETED;
			attrCache.put(attr, val);
			// The write counts as fresh data and resets the staleness clock. Outside cache-only
			// mode it is also sent to the manager as one WRITE.
			cacheLastUpdate = System.currentTimeMillis();
			if (!isLockedToCache()) {
				oxmUpdateAttributes(new String[] { attr }, 
						new byte[] { OXAttributeOps.WRITE });
			}
		}

		public void finalize() {
			super.finalize();
		}

		public ProxyOXHandle(ObjectId oid) {
			super(oid);
		}

		public String toString() {
			return super.toString() + ", ox=" + getId() + 
				", cache=" + attrCache;
		}

		private final void fetchAttributes() {
			// Every cached key is requested with READ, not only the one that triggered the fetch,
			// so one round trip refreshes the whole cache.
			String[] attrs = new String[attrCache.size()];
			byte[] ops = new byte[attrCache.size()];
			Enumeration ea = attrCache.keys();
			int i = 0;
			while (ea.hasMoreElements()) {
				attrs[i] = (String)ea.nextElement();
				ops[i] = OXAttributeOps.READ;
				i += 1;
			}
			oxmUpdateAttributes(attrs, ops);
		}
	}
}
