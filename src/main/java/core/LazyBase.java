/*
 * Public abstract type that exposes LazyFactory.create through its inheritance chain.
 */
package core;

public abstract class LazyBase extends LazyFactoryBase {
}
