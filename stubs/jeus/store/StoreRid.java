// Stand-in for outside code that is not to be had here (see README.md).
package jeus.store;

/**
 * The id of one record in a store.
 */
public interface StoreRid {
}
