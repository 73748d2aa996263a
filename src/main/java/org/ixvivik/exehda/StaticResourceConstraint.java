package org.ixvivik.exehda;

/**
 * A constraint whose result depends only on the resource's attributes.
 */
public abstract class StaticResourceConstraint extends ResourceConstraint {
}
