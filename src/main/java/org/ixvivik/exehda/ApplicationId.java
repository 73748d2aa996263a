/*
 * Identifies an application instance by a long local id under the local host's HostId. The
 * no-argument form uses the current time in milliseconds as that id.
 */
package org.ixvivik.exehda;

public final class ApplicationId extends HierarchicalId
{

	public ApplicationId(long localId) {
		super(HostId.getLocalHost());
		this.localId = localId;
		
	}

	public ApplicationId() {
		this(System.currentTimeMillis());
	}

	public long getInstanceId() {
		return localId;
	}

	public HostId getBaseHost() {
		return (HostId)getParentId();
	}

	public boolean equals(Object o) {
		if(o==null || !(o instanceof ApplicationId))
			return false;
		ApplicationId aid2 = (ApplicationId)o;
		return localId==aid2.localId && getParentId().equals(aid2.getParentId());
	}

	public int hashCode() {
		// The long is truncated to its low 32 bits before being xor-ed with the host hash.
		return (int)(localId) ^ getParentId().hashCode();
	}

	protected final String getType() {
		return "app";
	}

	protected final Object getLocalId() {
		return Long.toHexString(localId);
	}
	
	private long localId;

}
