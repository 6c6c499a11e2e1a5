/*
 * Holds one process-wide DBStatement and hands that same instance to every caller.
 */
package kd.bos.government.metadata;

import kd.bos.government.metadata.db.DBStatement;

public class MetadataFactory {

    private static final Statement statement = new DBStatement();

    public static Statement getStatement() {
        return statement;
    }

}
