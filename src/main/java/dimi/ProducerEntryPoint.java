/*
 * Remote interface of a producer's entry point, adding nothing to UserEntryPoint.
 */
package dimi;

public interface ProducerEntryPoint extends UserEntryPoint {
}
