/*
 * Package-private link between LazyFactory and the public LazyBase.
 */
package core;

abstract class LazyFactoryBase extends LazyFactory {
}
