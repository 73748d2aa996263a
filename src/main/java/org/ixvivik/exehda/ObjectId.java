/*
 * Identifies an object by an int under the local HostId. The int comes from a static counter
 * seeded with the current time in milliseconds, truncated to int.
 */
package org.ixvivik.exehda;

public final class ObjectId extends HierarchicalId {

	public ObjectId() {
		super(HostId.getLocalHost());
	}
	public HostId getHost() {
		return (HostId)getParentId();
	}

	public boolean equals(Object o) {
		if(o==null || !(o instanceof ObjectId))
			return false;
		ObjectId oid2 = (ObjectId)o;
		return oid2.instanceId == instanceId
				&& getParentId().equals(oid2.getParentId());
	}

	public int hashCode() {
		return instanceId;
	}

	protected final String getType() {
		return "ox";
	}

	protected final Object getLocalId() {
		return Integer.toHexString(instanceId);
	}
	
	/**
	 * Runs on each construction, so objects created in sequence get consecutive ids. getLocalId
	 * shows the id in hex.
	 */
	private int instanceId = seed++;
	private static int seed = (int)System.currentTimeMillis();

}
