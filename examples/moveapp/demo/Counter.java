package demo;

import java.io.Serializable;

/**
 * The object MoveApp moves: it counts its own activations.
 */
public class Counter implements Serializable {

    /**
     * Incremented by CounterActivator on each activation; starts at zero.
     */
    String name;
    int activations;

    public Counter(String name) {
        this.name = name;
    }
}
