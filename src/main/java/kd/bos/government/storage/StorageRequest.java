/*
 * Empty marker type shared by requests of every storage backend.
 */
package kd.bos.government.storage;

public interface StorageRequest {

}
