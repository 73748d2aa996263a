/*
 * Serializable base for identifiers that form a chain from child to parent, ending at a root whose
 * parent is null. Subclasses supply a type and a local id. toString nests the parents, so a CellId
 * named "c" prints as "ID:{cell:c,null}" and a host inside it wraps that text.
 */
package org.ixvivik.exehda;

import java.io.Serializable;

public abstract class HierarchicalId implements Serializable {

	protected HierarchicalId(HierarchicalId parentId) {
		this.parentId = parentId;
	}
	public HierarchicalId getParentId() {
		return parentId;
	}

	public boolean isRoot() {
		return parentId == null;
	}

	public String toString() {
		return new StringBuffer().append("ID:{").append(getType()).append(":").append(getLocalId()).append(",").append(
			getParentId()).append("}").toString();
	}
	
	public boolean equals(Object o) {
        if ((o == null) || !(o instanceof HierarchicalId))
            return false;
		
		HierarchicalId hid = (HierarchicalId)o;
		
		// For a root, the parents are not compared, because its parentId is null.
		return getType().equals(hid.getType())
				&& getLocalId().equals(hid.getLocalId())
				&& (isRoot() || parentId.equals(hid.parentId));
		
	}

	public int hashCode() {
		return getLocalId().hashCode() ^
				(isRoot()? 0 : parentId.hashCode());
	}

	/**
	 * The name space of this id: its type and local id, inside the name space of its parent.
	 */
	public ResourceName.NameSpace toNameSpace() {
		// Recurses up the chain. The root's namespace gets a null parent.
		return new ResourceName.NameSpace(getType(), getLocalId().toString(),
				isRoot() ? null : parentId.toNameSpace());
	}

	public ResourceName toResourceName() {
		return new ResourceName(getType(), getLocalId().toString(),
				isRoot() ? null : parentId.toNameSpace());
	}

	protected abstract String getType();
	protected abstract Object getLocalId();

	private HierarchicalId parentId;

}
