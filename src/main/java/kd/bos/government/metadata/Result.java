/*
 * Read-only view of one result row, returning typed column values by name.
 */
package kd.bos.government.metadata;

import java.util.Date;

public interface Result {

    String getString(String name);

    boolean getBoolean(String name);

    long getLong(String name);

    double getDouble(String name);

    Date getDate(String name);
}
