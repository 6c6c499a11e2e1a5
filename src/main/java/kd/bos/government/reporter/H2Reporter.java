/*
 * Deprecated no-op reporter: both methods accept records and discard them without doing anything.
 */
package kd.bos.government.reporter;

import java.util.List;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;

@Deprecated
public class H2Reporter implements StorageReporter {

	@Override
	public void reporter(GovernPoJo object) {

	}

	@Override
	public void reporter(List<GovernPoJo> objects) {

	}
}
