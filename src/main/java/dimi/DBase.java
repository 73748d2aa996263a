package dimi;

/**
 * <code>DBase</code> is the interface of a dissemination base.
 * 
 */
public interface DBase extends DisseminationUnit {
}
