/*
 * Sends a batch to the cached Storage for the given type via execute, not asyncExecute.
 */
package kd.bos.government.storage;

import java.util.List;

import kd.bos.govern.StorageType;

public class StorageService {

	public static void addRequest(StorageType storageType, List<StorageRequest> storageRequestList) {
		StorageFactory.getStorage(storageType).execute(storageRequestList);
	}

}
