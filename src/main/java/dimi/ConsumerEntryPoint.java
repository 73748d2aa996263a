/*
 * Declares no members of its own and only extends UserEntryPoint.
 */
package dimi;

public interface ConsumerEntryPoint extends UserEntryPoint {
}
