package kd.bos.db.datasource;

import kd.bos.db.DBType;

/**
 * Stand-in for the platform's data source URLs: the KSQL URL that the KSQL driver
 * (kd.bos.ksql.shell.Driver) takes, "jdbc:ksql:" followed by the database type and its address.
 */
public class DataSourceURLs {

    public static boolean sqlServerUnusedTLS = Boolean.getBoolean("sqlserver.unused.tls");

    public static String dmClusterServerName = System.getProperty("dm.cluster.servername", "dmcluster");

    public static String genURL(DBType dbType, String ip, int port, String database) {
        return genClusterUrl(dbType, ip + ":" + port, database);
    }

    public static String genClusterUrl(DBType dbType, String hosts, String database) {
        return "jdbc:ksql:" + dbType.name() + "://" + hosts + "/" + database;
    }
}
