package kd.bos.db;

/**
 * Stand-in for the platform's database types.
 */
public enum DBType {
    Oracle, DM, OceanBase_Oracle, MySQL, TDSQL, TiDB, PostgreSQL, GaussDB, KingBase, Vastbase, Gbase, Gauss200,
    SQLServer, YasDB
}
