/*
 * Root identifier for a cell. It has no parent, and its equality, hash and local id all come from
 * the name alone.
 */
package org.ixvivik.exehda;

public final class CellId extends HierarchicalId {

	public boolean equals(Object o) {
        if ((o == null )|| !(o instanceof CellId))
            return false;

		return cellName.equals(((CellId)o).cellName);
    }

    public int hashCode() {
		return cellName.hashCode();
    }
    
    public String getName() {
    	return cellName;
    }
    
    protected final String getType() {
        return "cell";
    }

    protected final Object getLocalId() {
        return cellName;
    }

	CellId(String cellName) {
		super(null);
		this.cellName = cellName;
	}

	private String cellName;
	

}
