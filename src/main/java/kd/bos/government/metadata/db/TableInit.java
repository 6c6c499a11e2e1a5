/*
 * Creates or upgrades the monitoring tables in the database described by a DBConfig, and holds a
 * distributed lock on a fixed path so that only one caller across nodes runs the work at a time.
 * After taking the lock it loads the KSQL JDBC driver, opens one connection and one Statement, and
 * walks a fixed sequence of table sections, each of which queries the KSQL_USERTABLES catalog by
 * table name. A missing table is created with its primary key through P_ALTERPK, with its indexes
 * and, for a few tables, with seed rows. An existing table may get missing columns, a column
 * change or missing seed rows. Each section has its own catch, so a failure is logged and the next
 * section still runs; only driver-loading and connection failures escape, as KDException.
 */
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

/**
 * Holds only static members; initMonitorTable is the single public method, and the private helpers
 * exist to serve it.
 */
public class TableInit {
    /**
     * Shared logger that is written to only through recordLog, so every failure in this class is
     * logged at error level with its throwable attached.
     */
    private static final Log logger = LogFactory.getLog(TableInit.class);

    /**
     * 方法描述  初始化监控服务表
     * @return boolean true-初始化监控服务表完成，false-未获取到分布式锁
     */
    public static boolean initMonitorTable(DBConfig dbConfig) {
        // The lock key comes from getPath and is the same constant for every caller, so callers on
        // different nodes contend for one lock instead of each running the DDL at the same time.
        DLock dLock = DLock.create(getPath());
        // The finally clause below calls unlock on every way out of this try: the early false
        // return, the normal true return, and the KDException thrown from the catch.
        try {
            if (!dLock.tryLock()) {
                // No database work has been done yet when this returns false; the caller gets
                // false and decides whether to try again.
                return false;
            }
            // Loading the driver class by name lets DriverManager.getConnection find a driver for
            // the KSQL URL. If the class is absent, the ClassNotFoundException goes to the outer
            // catch and becomes a KDException.
            Class.forName("kd.bos.ksql.shell.Driver");
            // 排除数据同步上下文
            DtsExcludeSyncContext.create();
            //请求标识
            RequestContext.create(true);
            // 获取连接
            String url = DBHelper.getDbUrl(dbConfig);
            // DBHelper builds the URL from dbConfig, and the same object supplies the user name
            // and password. One connection and one Statement serve every section below, and both
            // are closed when this block exits, including after return true. A SQLException from
            // opening either one skips all sections and goes to the outer catch, unlike SQL errors
            // inside a section, which are caught locally.
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 Statement statement = connection.createStatement();) {

                // Sections run in a fixed order, each in its own try, so a failing section never
                // stops the later ones. They all share the single Statement, and each new query or
                // DDL on it implicitly closes whatever result set the previous call left open.
                try {
                    // 先判断 monitor_metadata_api表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_API_METADATA'";
                    // An existing table yields one row from the catalog, so next() returns true;
                    // an absent table yields no row and leads to creation. The match is on the
                    // exact upper-case name string, so the name written here has to match how the
                    // catalog stores it.
                    if (!statement.executeQuery(sql).next()) {
                        // FDESC is created with a one-space default and without NOT NULL. Every
                        // other text column is NOT NULL with the same one-space default.
                        // FUPDATETIME has no default at all, so every insert has to supply it.
                        String creatTableApiMetadata = "CREATE TABLE T_MONITOR_API_METADATA (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FAPPID       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FAPINAME        VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FTYPE      VARCHAR(10) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL,\n" +
                                "FDESC      VARCHAR(1000) DEFAULT ' '\n" +
                                ");";
                        statement.execute(creatTableApiMetadata);
                        // The primary key on FID is added by the P_ALTERPK procedure after CREATE
                        // TABLE, not inside it. If this call fails, the table already exists, and
                        // a later run finds it in the catalog and skips the key, because only the
                        // table name is checked.
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_API_METADATA', 'T_MONITOR_API_METADATA', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Non-unique composite index with FCLUSTERNAME first and FAPINAME second,
                        // so several rows may share the same cluster and API name.
                        String indexSql = "CREATE INDEX IDX_MONITOR_METADATA_NAME ON T_MONITOR_API_METADATA ( " +
                                "FCLUSTERNAME,FAPINAME )";
                        statement.execute(indexSql);
                    } else {
                        // Upgrade path for a table that lacks FDESC: the KSQL_USERCOLUMNS catalog
                        // is searched for this table and column name, and no row means the column
                        // is added.
                        String addApiMetaDataColumn = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = " +
                                "'T_MONITOR_API_METADATA' AND KSQL_COL_NAME ='FDESC'";
                        try (ResultSet resultSet = statement.executeQuery(addApiMetaDataColumn)) {
                            // next() is read before the ALTER runs on the same Statement. The
                            // ALTER then closes this result set implicitly, and the close done by
                            // try-with-resources afterwards has no effect on an already closed
                            // set.
                            if (!resultSet.next()) {
                                // The added column has no DEFAULT clause, while the CREATE above
                                // gives FDESC a one-space default.
                                statement.execute("ALTER TABLE T_MONITOR_API_METADATA ADD FDESC VARCHAR(1000)");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception from this section, including one thrown by the catalog query,
                    // is logged and swallowed. The method then moves on to the next table and
                    // still returns true at the end.
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_api_metadata init error:", e);
                }


                //先判断 T_MONITOR_RPC_CONFIG表是否存在
                try {
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_RPC_CONFIG'";
                    // Same existence test as the first section, applied to the RPC settings table.
                    // When the table exists nothing more is checked, so this method never adds
                    // columns to it.
                    if (!statement.executeQuery(sql).next()) {
                        // FTIMEOUT is an INT that defaults to 0, and FUPDATETIME is NOT NULL with
                        // no default, so every insert has to give an update time.
                        String creatTableRpcConfig = "CREATE TABLE T_MONITOR_RPC_CONFIG (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FAPPID       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FAPINAME        VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FTIMEOUT      INT NOT NULL DEFAULT 0,\n" +
                                "FUPDATETIME DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(creatTableRpcConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_RPC_CONFIG', 'T_MONITOR_RPC_CONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Indexes only FAPINAME, without the cluster name and without uniqueness,
                        // so the same API name may appear in many rows.
                        String indexSql = "CREATE INDEX IDX_MONITOR_RPC_NAME ON T_MONITOR_RPC_CONFIG ( FAPINAME )";
                        statement.execute(indexSql);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_rpc_config init error:", e);
                }


                //先判断 T_MONITOR_GOVERN_CONFIG表是否存在
                try {
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_GOVERN_CONFIG'";
                    // Rows pair FGOVKEY with FGOVVALUE under a cluster name. The table is created
                    // only when absent and is never altered afterwards by this method.
                    if (!statement.executeQuery(sql).next()) {
                        String creatTableGovConfig = "CREATE TABLE T_MONITOR_GOVERN_CONFIG (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FGOVKEY       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FGOVVALUE        VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(creatTableGovConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_GOVERN_CONFIG', 'T_MONITOR_GOVERN_CONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Non-unique index on FGOVKEY alone; nothing in this DDL stops the same
                        // key from appearing twice, even within one cluster.
                        String indexSql = "CREATE INDEX IDX_MONITOR_GOVERN_CONFIG ON T_MONITOR_GOVERN_CONFIG (" +
                                " FGOVKEY )";
                        statement.execute(indexSql);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_govern_config init error:", e);
                }


                try {
                    //先判断 T_MONITOR_ARMOR_RULE表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ARMOR_RULE'";
                    // The column sizes are fixed by this DDL: FTYPE holds up to 20 characters,
                    // Fkey up to 300 and FVALUE up to 500. Every text column is NOT NULL with a
                    // one-space default.
                    if (!statement.executeQuery(sql).next()) {
                        String creatTableArmorRule = "CREATE TABLE T_MONITOR_ARMOR_RULE (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FTYPE       VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "Fkey       VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FVALUE        VARCHAR(500) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(creatTableArmorRule);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_ARMOR_RULE', 'T_MONITOR_ARMOR_RULE', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Non-unique index on Fkey alone; FTYPE and FCLUSTERNAME are not part of
                        // it.
                        String indexSql = "CREATE INDEX IDX_MONITOR_ARMOR_RULE ON T_MONITOR_ARMOR_RULE ( " +
                                "Fkey )";
                        statement.execute(indexSql);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_armor_rule init error:", e);
                }


                try {
                    //先判断 T_MONITOR_USER表是否存在（登录用户表）
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_USER'";
                    if (!statement.executeQuery(sql).next()) {
                        // Unlike the BIGINT keys in most sections, FID here is a VARCHAR(100), so
                        // callers supply string ids. FUSERDESCRIPTION and FEXPIREDATE are the only
                        // nullable columns, and FEXPIREDATE is stored as text, not as a DATETIME.
                        String createTableUser = "CREATE TABLE T_MONITOR_USER (\n" +
                                "FID              VARCHAR(100) NOT NULL,\n" +
                                "FUSERNAME        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FUSERPASSWORD    VARCHAR(256)  NOT NULL DEFAULT ' ',\n" +
                                "FUSERSOURCE      VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FUSERROLE        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FUSERDESCRIPTION VARCHAR(100) DEFAULT ' ',\n" +
                                "FEXPIREDATE      VARCHAR(100) DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableUser);
                        // The primary key on FID is the only constraint. There is no index on
                        // FUSERNAME and no seed row, so the table starts empty and two rows may
                        // carry the same user name.
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_USER', 'T_MONITOR_USER', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_user init error:", e);
                }


                try {
                    //先判断 T_MONITOR_ROLE表是否存在(角色表)
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ROLE'";
                    if (!statement.executeQuery(sql).next()) {
                        // FROLERESOURCE is an NCLOB declared NOT NULL with a one-space default, so
                        // a role inserted without resources holds a single space rather than null.
                        String createTableRole = "CREATE TABLE T_MONITOR_ROLE (\n" +
                                "FID              VARCHAR(100) NOT NULL,\n" +
                                "FROLENAME        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FROLERESOURCE    NCLOB NOT NULL DEFAULT ' ',\n" +
                                "FROLEDESCRIPTION VARCHAR(100) DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableRole);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_ROLE', 'T_MONITOR_ROLE', 'FID', '1'";
                        // As with the user table, only FID is constrained, so duplicate role names
                        // are not blocked by the schema.
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_role init error:", e);
                }

                // Formatter for the {ts'...'} timestamp literals of the two seed rows below. It is
                // local to this call, so no other thread uses it. It produces text in the shape
                // yyyy-MM-dd HH:mm:ss with a 24-hour clock, in the JVM default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


                try {
                    //先判断 T_MONITOR_CAGE_SWITCH表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_CAGE_SWITCH'";
                    if (!statement.executeQuery(sql).next()) {
                        // FVALUE is an NCLOB and FKEY a VARCHAR(100). FUPDATETIME is NOT NULL with
                        // no default, which is why the seed insert below formats the current time
                        // itself.
                        String createTableCageSwitch = "CREATE TABLE T_MONITOR_CAGE_SWITCH (\n" +
                                "FID              VARCHAR(100) NOT NULL,\n" +
                                "FKEY        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FVALUE    NCLOB NOT NULL DEFAULT ' ',\n" +
                                "FDESCRIPTION VARCHAR(100) DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL \n" +
                                ");";
                        statement.execute(createTableCageSwitch);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_CAGE_SWITCH', 'T_MONITOR_CAGE_SWITCH', " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                        // Unique index on FKEY, so each switch key can appear once; a second
                        // insert of the seed key would fail on this index.
                        String indexSql = "CREATE UNIQUE INDEX IDX_MONITOR_CAGE_SWITCH ON T_MONITOR_CAGE_SWITCH" +
                                " ( FKEY )";
                        statement.execute(indexSql);


                        // The seed row is written only in the branch that has just created the
                        // table, so this method never restores the row to an existing table that
                        // lacks it.
                        String date = sdf.format(new Date());
                        // VALUES has no column list and so follows the CREATE order: FID '1', FKEY
                        // 'cageSwitch', FVALUE 'OFF', FDESCRIPTION as an empty string, then
                        // FUPDATETIME as a JDBC timestamp escape. A column added to the CREATE
                        // also has to be added here.
                        StringBuffer sqlInitData = new StringBuffer("INSERT INTO T_MONITOR_CAGE_SWITCH VALUES(" +
                                "'1','cageSwitch','OFF','',{ts'");
                        // The formatted time is closed with the quote and brace of the {ts'...'}
                        // escape and then with the VALUES parenthesis, so the statement ends in
                        // the shape {ts'yyyy-MM-dd HH:mm:ss'}).
                        sqlInitData.append(date).append("'})");
                        statement.execute(sqlInitData.toString());

                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cage_switch init error:", e);
                }

                try {
                    //先判断 T_MONITOR_CAGE_QUOTA表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_CAGE_QUOTA'";
                    if (!statement.executeQuery(sql).next()) {
                        // FQUOTA is text of at most six characters and defaults to '0'. FTYPE is
                        // nullable text that defaults to 'CPU'. FUPDATETIME must be supplied.
                        String createTableCageQuota = "CREATE TABLE T_MONITOR_CAGE_QUOTA (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FTENANTID        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FQUOTA      VARCHAR(6) NOT NULL DEFAULT '0',\n" +
                                "FUPDATETIME DATETIME  NOT  NULL,\n" +
                                "FTYPE        VARCHAR(6) DEFAULT 'CPU'\n" +
                                ");";
                        statement.execute(createTableCageQuota);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_CAGE_QUOTA', 'T_MONITOR_CAGE_QUOTA', " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                        // Uniqueness is on FTENANTID alone, not combined with FTYPE, so a tenant
                        // id can have at most one quota row whatever its type.
                        String indexSql = "CREATE UNIQUE INDEX IDX_MONITOR_CAGE_QUOTA ON T_MONITOR_CAGE_QUOTA " +
                                "( FTENANTID )";
                        statement.execute(indexSql);

                        // The seed row follows CREATE order: FID -1, FTENANTID 'default', FQUOTA
                        // '80', FUPDATETIME from the formatter, FTYPE 'CPU'. Like the switch seed,
                        // it is written only when the table has just been created.
                        String date = sdf.format(new Date());
                        StringBuffer sqlInitData = new StringBuffer("INSERT INTO T_MONITOR_CAGE_QUOTA  VALUES" +
                                "(-1,'default','80',{ts'");
                        sqlInitData.append(date).append("'},'CPU')");
                        statement.execute(sqlInitData.toString());
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cage_quota init error:", e);
                }


                try {
                    //先判断 T_MONITOR_OPLOG表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_OPLOG'";
                    if (!statement.executeQuery(sql).next()) {
                        // Every column is NOT NULL. The text columns default to a single space,
                        // but FOPTIME has no default, so each insert must supply it. FDESCRIPTION
                        // is created directly at 600 characters.
                        String createTableOpLog = "CREATE TABLE T_MONITOR_OPLOG (\n" +
                                "FID          BIGINT       NOT NULL,\n" +
                                "FUSERNAME    VARCHAR(36)  NOT NULL DEFAULT ' ',\n" +
                                "FOPTIME      DATETIME     NOT NULL,\n" +
                                "FCLIENTIP    VARCHAR(45)  NOT NULL DEFAULT ' ',\n" +
                                "FOPTYPE      VARCHAR(45)  NOT NULL DEFAULT ' ',\n" +
                                "FOPOBJ       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FDESCRIPTION VARCHAR(600) NOT NULL DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableOpLog);
                        // Only the primary key is added; there is no index on the user name or the
                        // operation time.
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_OPLOG', 'T_MONITOR_OPLOG', 'FID', '1'";
                        statement.execute(primaryKey);

                    } else {
                        // 将T_MONITOR_OPLOG表的FDESCRIPTION字段长度改为600
                        String modifyFdescription = "EXEC p_AlterColumn 'T_MONITOR_OPLOG', 'FDESCRIPTION'," +
                                " 'VARCHAR(600)', 'NOT NULL', '0100', ''' ''';";
                        // Runs on every call that finds the table already present, not only while
                        // the column is still shorter, so the procedure call is repeated on each
                        // run. If the procedure raises an error, the catch below logs it and the
                        // remaining sections continue.
                        statement.execute(modifyFdescription);

                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_oplog init error:", e);
                }


                try {
                    //先判断 T_MONITOR_CONFIG表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_CONFIG'";
                    if (!statement.executeQuery(sql).next()) {
                        // Rows hold a FKEY and FVALUE pair scoped by FCLUSTERNAME and FMODULE,
                        // with INT FVERSION and FISSHOW defaulting to 0. FUPDATETIME is the only
                        // nullable column.
                        String createTableConfig = "CREATE TABLE T_MONITOR_CONFIG (\n" +
                                "FID          BIGINT       NOT NULL,\n" +
                                "FCLUSTERNAME         VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FKEY         VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FVALUE       VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FMODULE      VARCHAR(40)  NOT NULL DEFAULT ' ',\n" +
                                "FVERSION     INT          NOT NULL DEFAULT 0,\n" +
                                "FISSHOW     INT           NOT NULL DEFAULT 0,\n" +
                                "FDESCRIPTION VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME \n" +
                                ");";
                        statement.execute(createTableConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_CONFIG', 'T_MONITOR_CONFIG', " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                        // Unique over FCLUSTERNAME, FMODULE and FKEY, so a key may repeat across
                        // clusters or modules but not within one cluster and module.
                        String indexSql = "CREATE UNIQUE INDEX IDX_MONITOR_CONFIG_KEY_NAME ON" +
                                " T_MONITOR_CONFIG ( " +
                                "FCLUSTERNAME,FMODULE,FKEY )";
                        statement.execute(indexSql);

                    } else {
                        // 若T_MONITOR_CONFIG表缺少FCLUSTERNAME  FISSHOW  FUPDATETIME 字段则新增
                        String addFClustername = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = " +
                                "'T_MONITOR_CONFIG' AND KSQL_COL_NAME ='FCLUSTERNAME'";
                        String addFIsShow = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = " +
                                "'T_MONITOR_CONFIG' AND KSQL_COL_NAME ='FISSHOW'";
                        String addFUpdateTime = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = " +
                                "'T_MONITOR_CONFIG' AND KSQL_COL_NAME ='FUPDATETIME'";

                        // Each possibly missing column gets its own catalog query and
                        // try-with-resources, and the three run in order. If the first step
                        // throws, the other two are skipped for this run. They are attempted again
                        // on the next call, because their checks read the catalog afresh.
                        try (ResultSet resultSet = statement.executeQuery(addFClustername)) {
                            if (!resultSet.next()) {
                                // The DEFAULT of one space gives existing rows a value for the new
                                // NOT NULL column.
                                statement.execute("ALTER TABLE T_MONITOR_CONFIG ADD FCLUSTERNAME VARCHAR(50) NOT" +
                                        " NULL DEFAULT ' '");
                                // The unique index is created only here, together with the new
                                // column; a table that already has FCLUSTERNAME gets no index
                                // check at all. Every existing row now holds FCLUSTERNAME as a
                                // single space, so creation succeeds only if the existing FMODULE
                                // and FKEY pairs are already distinct. Otherwise it throws, and
                                // the catch logs the error.
                                String indexSql = "CREATE UNIQUE INDEX IDX_MONITOR_CONFIG_KEY_NAME ON" +
                                        " T_MONITOR_CONFIG ( " +
                                        "FCLUSTERNAME,FMODULE,FKEY )";
                                statement.execute(indexSql);
                            }
                        }


                        try (ResultSet resultSet = statement.executeQuery(addFIsShow)) {
                            if (!resultSet.next()) {
                                // INT NOT NULL DEFAULT 0 matches the definition in the CREATE
                                // branch, so upgraded and newly created tables agree on this
                                // column.
                                statement.execute("ALTER TABLE T_MONITOR_CONFIG ADD FISSHOW INT NOT NULL DEFAULT 0");
                            }
                        }

                        try (ResultSet resultSet = statement.executeQuery(addFUpdateTime)) {
                            if (!resultSet.next()) {
                                // Nullable with no default, the same as in the CREATE branch, so
                                // rows from before the upgrade hold a null update time.
                                statement.execute("ALTER TABLE T_MONITOR_CONFIG ADD FUPDATETIME DATETIME");
                            }
                        }
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_config init error:", e);
                }

                try {
                    //先判断 T_MONITOR_ALARM_CONFIG表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ALARM_CONFIG'";
                    if (!statement.executeQuery(sql).next()) {

                        // FENABLEACTION and FISADDMETRICS are single characters. FMETRICS,
                        // FACTIONS and FEXTJSON are NCLOBs declared NOT NULL with a one-space
                        // default. FUPDATETIME must be given by every insert.
                        String createTableAlarmConfig = "CREATE TABLE T_MONITOR_ALARM_CONFIG (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                "FNAME  VARCHAR(50)  NOT NULL DEFAULT ' ',\n" +
                                "FDES  VARCHAR(50)  DEFAULT ' ',\n" +
                                "FENABLEACTION CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                "FISADDMETRICS CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                "FMETRICS NCLOB NOT NULL DEFAULT ' ',\n" +
                                "FACTIONS NCLOB NOT NULL DEFAULT ' ',\n" +
                                "FUPDATEUSER  VARCHAR(50)  NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL,\n" +
                                "FEXTJSON NCLOB NOT NULL DEFAULT ' '\n" +
                                ");";

                        statement.execute(createTableAlarmConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_ALARM_CONFIG', 'T_MONITOR_ALARM_CONFIG'" +
                                ", " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                        // Unique on FNAME, so two alarm configurations cannot share a name; an
                        // insert with a name already in use fails on this index.
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_ALARM_CONFIG_FNAME ON" +
                                " T_MONITOR_ALARM_CONFIG ( " +
                                "FNAME )";
                        statement.execute(indexSql);
                    }
                } catch (Exception e) {
                    //出现异常，数据库初始化可能已经完成也可能没有
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_alarm_config init error:", e);
                }


                try {
                    //先判断 T_MONITOR_ALARM_RECORD表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ALARM_RECORD'";
                    if (!statement.executeQuery(sql).next()) {

                        // FIP, FALARMID, FALARMNAME, FMETRICNAME, FSTARTTIME and FLASTTIME are NOT
                        // NULL with no defaults, so inserts must supply them. FRESTORETIME is the
                        // only column that may stay null.
                        String createTableAlarmRecord = "CREATE TABLE T_MONITOR_ALARM_RECORD (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                // '告警机器应用'
                                "FAPPNAME VARCHAR(50)  NOT NULL DEFAULT ' ',\n" +
                                // '机器IP'
                                "FIP VARCHAR(50)  NOT NULL,\n" +
                                // '告警策略ID'
                                "FALARMID BIGINT NOT NULL,\n" +
                                // '告警策略名称'
                                "FALARMNAME VARCHAR(50)  NOT NULL,\n" +
                                // '告警类别'
                                "FLEVEL VARCHAR(20)  NOT NULL DEFAULT ' ',\n" +
                                // '命中指标'
                                "FMETRICNAME VARCHAR(50)  NOT NULL,\n" +
                                // '告警状态'
                                "FSTATE VARCHAR(20)  NOT NULL DEFAULT ' ',\n" +
                                // '告警信息'
                                "FALARMMSG VARCHAR(500) NOT NULL DEFAULT ' ',\n" +
                                // '首次告警时间'
                                "FSTARTTIME DATETIME NOT NULL,\n" +
                                // '最后告警时间'
                                "FLASTTIME DATETIME NOT NULL,\n" +
                                // '累计告警次数'
                                "FTOTALNUMBER INT NOT NULL DEFAULT 0,\n" +
                                // '告警持续时间'
                                "FDURATION INT NOT NULL DEFAULT 0,\n" +
                                // '恢复时间'
                                "FRESTORETIME DATETIME,\n" +
                                // '用于存储一些信息'
                                "FEXTJSON NCLOB NOT NULL DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableAlarmRecord);
                        //告警记录表的ID
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_ALARM_RECORD', 'T_MONITOR_ALARM_RECORD'" +
                                ", " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                        //告警IP、告警策略名称、命中指标组合唯一
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_ALARM_RECORD_IAM ON" +
                                " T_MONITOR_ALARM_RECORD ( " +
                                "FIP,FALARMNAME,FMETRICNAME )";
                        // FAPPNAME and FALARMID are outside this index. A repeated alarm with the
                        // same address, alarm name and metric therefore cannot be stored as a new
                        // row, and the existing row has to be updated instead.
                        statement.execute(indexSql);
                    }
                } catch (Exception e) {
                    //出现异常，数据库初始化可能已经完成也可能没有
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_alarm_record init error:", e);
                }

                // 限流场景管理元数据表
                try {
                    //先判断 T_MONITOR_RATELIMITER_SCENE表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_RATELIMITER_SCENE'";
                    if (!statement.executeQuery(sql).next()) {
                        // Sixteen columns. The seed inserts below give their values by position in
                        // exactly this order, so reordering or adding columns here means changing
                        // every VALUES list in both branches.
                        String createTableRateLimitScene = "CREATE TABLE T_MONITOR_RATELIMITER_SCENE (\n" +
                                // '场景Id'
                                "FID BIGINT NOT NULL,\n" +
                                // '场景名称'
                                "FSCENE_NAME VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                // '场景编码'
                                "FSCENE_CODE VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                // '限流类型'
                                "FSCENE_TYPE VARCHAR(10) NOT NULL DEFAULT ' ',\n" +
                                // '限流模式'
                                "FLIMIT_TYPE CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                // '限流范围'
                                "FRANGE CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                // '租户隔离'
                                "FTENANT_ISOLATION CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                // '并发量'
                                "FCONCURRENCY BIGINT,\n" +
                                // '超时释放时间（秒）'
                                "FLOCK_TIMEOUT BIGINT NOT NULL DEFAULT 1800,\n" +
                                // '超时释放SQL'
                                "FTIMEOUT_KILL_SQL CHAR(1) NOT NULL DEFAULT '0',\n" +
                                // '单用户不限流'
                                "FSINGLE_USER_LIMIT_1 CHAR(1) NOT NULL DEFAULT '0',\n" +
                                // '最小执行时间（秒）'
                                "FSLOW_TIME BIGINT,\n" +
                                // '重复申请时间（秒）'
                                "FDUPLICATE_WINDOW_TIME BIGINT,\n" +
                                // '是否启用限流'
                                "FLIMIT_ENABLE CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                // '创建时间'
                                "FCREATED DATETIME NOT NULL,\n" +
                                // '更新时间'
                                "FUPDATED DATETIME \n" +
                                ");";
                        statement.execute(createTableRateLimitScene);
                        //限流场景管理元数据表ID
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_RATELIMITER_SCENE', 'T_MONITOR_RATELIMITER_SCENE'" +
                                ", " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                        //场景编码唯一
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_RATELIMITER ON" +
                                " T_MONITOR_RATELIMITER_SCENE ( " +
                                "FSCENE_CODE )";
                        // The else branch below looks rows up by FSCENE_CODE, and this unique
                        // index guarantees that at most one row matches each code.
                        statement.execute(indexSql);

                        //报表查询限流
                        String InsertSqlName_1 = BosRes.get("bos-mservice-government", "InsertSqlName_1",
                                "报表查询限流");
                        // Values map by position: FID 1234567892, the escaped name, code
                        // REPORT_QUERY_LIMIT, FSCENE_TYPE '0', FLIMIT_TYPE '0', FRANGE '1',
                        // FTENANT_ISOLATION '1', FCONCURRENCY 10, FLOCK_TIMEOUT 172800,
                        // FTIMEOUT_KILL_SQL '1', FSINGLE_USER_LIMIT_1 '0', FSLOW_TIME 1,
                        // FDUPLICATE_WINDOW_TIME 1, FLIMIT_ENABLE '1', and now() for both FCREATED
                        // and FUPDATED. Per the column note, 172800 seconds is 48 hours. The name
                        // comes from BosRes with the Chinese text as fallback and passes through
                        // escapeSql.
                        String insertSql_REPORT_QUERY = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                "(1234567892,'" + escapeSql(InsertSqlName_1) + "'," +
                                "'REPORT_QUERY_LIMIT',"+
                                "'0',"+
                                "'0',"+
                                "'1',"+
                                "'1',"+
                                "10,"+
                                "172800,"+
                                "'1',"+
                                "'0',"+
                                "1,"+
                                "1,"+
                                "'1',"+
                                "now(),now())";
                        // Each seed insert is a separate execute. If one fails, the exception
                        // leaves this branch and the later seeds are not written on this run. The
                        // table now exists, so the next run takes the else branch, which inserts
                        // the missing scenes by code.
                        statement.execute(insertSql_REPORT_QUERY);


                        //报表导出限流
                        String InsertSqlName_2 = BosRes.get("bos-mservice-government", "InsertSqlName_2",
                                "报表导出限流");
                        // Same values as REPORT_QUERY_LIMIT except FID 1234567893 and the code
                        // REPORT_EXPORT_LIMIT.
                        String insertSql_REPORT_EXPORT = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                "(1234567893,'" + escapeSql(InsertSqlName_2) + "'," +
                                "'REPORT_EXPORT_LIMIT',"+
                                "'0',"+
                                "'0',"+
                                "'1',"+
                                "'1',"+
                                "10,"+
                                "172800,"+
                                "'1',"+
                                "'0',"+
                                "1,"+
                                "1,"+
                                "'1',"+
                                "now(),now())";
                        statement.execute(insertSql_REPORT_EXPORT);


                        //消息中心去重
                        String InsertSqlName_3 = BosRes.get("bos-mservice-government", "InsertSqlName_3",
                                "消息中心去重");
                        // Differs from the report scenes in these values: FID 1234567894,
                        // FSCENE_TYPE '3', FLIMIT_TYPE '1', FCONCURRENCY 1, FLOCK_TIMEOUT 120
                        // seconds, FTIMEOUT_KILL_SQL '0', FSINGLE_USER_LIMIT_1 '1' and
                        // FDUPLICATE_WINDOW_TIME 60 seconds. FSLOW_TIME stays at 1.
                        String insertSql_sendMsg_duplicate = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                "(1234567894,'" + escapeSql(InsertSqlName_3) + "'," +
                                "'mcenter_sendMsg_duplicate',"+
                                "'3',"+
                                "'1',"+
                                "'1',"+
                                "'1',"+
                                "1,"+
                                "120,"+
                                "'0',"+
                                "'1',"+
                                "1,"+
                                "60,"+
                                "'1',"+
                                "now(),now())";
                        statement.execute(insertSql_sendMsg_duplicate);


                        //消息中心限流
                        String InsertSqlName_4 = BosRes.get("bos-mservice-government", "InsertSqlName_4",
                                "消息中心限流");
                        // Same as mcenter_sendMsg_duplicate except FID 1234567895, FLIMIT_TYPE '0'
                        // and FCONCURRENCY 100.
                        String insertSql_sendMsg_limiter = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                "(1234567895,'" + escapeSql(InsertSqlName_4) + "'," +
                                "'mcenter_sendMsg_limiter',"+
                                "'3',"+
                                "'0',"+
                                "'1',"+
                                "'1',"+
                                "100,"+
                                "120,"+
                                "'0',"+
                                "'1',"+
                                "1,"+
                                "60,"+
                                "'1',"+
                                "now(),now())";
                        statement.execute(insertSql_sendMsg_limiter);


                        //报表查询并发
                        String InsertSqlName_5 = BosRes.get("bos-mservice-government", "InsertSqlName_5",
                                "报表查询并发");
                        // Close to REPORT_QUERY_LIMIT but with FID 1234567896, FTENANT_ISOLATION
                        // '0', FLOCK_TIMEOUT 69120 seconds (19.2 hours) and FSINGLE_USER_LIMIT_1
                        // '1'.
                        String insertSql_BaoBiaoChaXun = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                "(1234567896,'" + escapeSql(InsertSqlName_5) + "'," +
                                "'BaoBiaoChaXun',"+
                                "'0',"+
                                "'0',"+
                                "'1',"+
                                "'0',"+
                                "10,"+
                                "69120,"+
                                "'1',"+
                                "'1',"+
                                "1,"+
                                "1,"+
                                "'1',"+
                                "now(),now())";
                        statement.execute(insertSql_BaoBiaoChaXun);
                    } else {

                        // 查询场景表中是否存在“报表查询限流、报表导出限流、消息中心去重、消息中心限流、报表查询并发”的场景，没有则插入
                        String querySql = "SELECT FSCENE_CODE FROM T_MONITOR_RATELIMITER_SCENE " +
                                "WHERE FSCENE_CODE = 'REPORT_QUERY_LIMIT'";
                        // Upgrade path: each of the five scene codes is looked up on its own and,
                        // when missing, inserted with the same fixed FID and values as in the
                        // create branch. Rows already present are left as they are, even if their
                        // values differ from the seed. The two copies of each insert have to be
                        // kept identical by hand.
                        try (ResultSet resultSet2 = statement.executeQuery(querySql);) {
                            // If a row with this FID already exists under another code, the insert
                            // fails on the primary key, and the remaining scene checks in this
                            // branch are skipped for this run.
                            if (!resultSet2.next()) {
                                //报表查询限流
                                String InsertSqlName_1 = BosRes.get("bos-mservice-government", "InsertSqlName_1",
                                        "报表查询限流");
                                // Identical to the create-branch insert for REPORT_QUERY_LIMIT,
                                // including FID 1234567892 and the 172800-second timeout.
                                String insertSql_REPORT_QUERY = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                        "(1234567892,'" + escapeSql(InsertSqlName_1) + "'," +
                                        "'REPORT_QUERY_LIMIT'," +
                                        "'0'," +
                                        "'0'," +
                                        "'1'," +
                                        "'1'," +
                                        "10," +
                                        "172800," +
                                        "'1'," +
                                        "'0'," +
                                        "1," +
                                        "1," +
                                        "'1'," +
                                        "now(),now())";
                                statement.execute(insertSql_REPORT_QUERY);
                            }
                        }

                        // Each lookup runs after the previous insert on the same Statement, and
                        // that execution has already closed the earlier result set before this one
                        // opens.
                        String querySql_export = "SELECT FSCENE_CODE FROM T_MONITOR_RATELIMITER_SCENE " +
                                "WHERE FSCENE_CODE = 'REPORT_EXPORT_LIMIT'";
                        try (ResultSet resultSet2 = statement.executeQuery(querySql_export);) {
                            if (!resultSet2.next()) {
                                //报表导出限流
                                String InsertSqlName_2 = BosRes.get("bos-mservice-government", "InsertSqlName_2",
                                        "报表导出限流");
                                // Mirror of the create-branch REPORT_EXPORT_LIMIT insert, FID
                                // 1234567893.
                                String insertSql_REPORT_EXPORT = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                        "(1234567893,'" + escapeSql(InsertSqlName_2) + "'," +
                                        "'REPORT_EXPORT_LIMIT',"+
                                        "'0',"+
                                        "'0',"+
                                        "'1',"+
                                        "'1',"+
                                        "10,"+
                                        "172800,"+
                                        "'1',"+
                                        "'0',"+
                                        "1,"+
                                        "1,"+
                                        "'1',"+
                                        "now(),now())";
                                statement.execute(insertSql_REPORT_EXPORT);
                            }
                        }

                        String querySql_sendMsg_duplicate = "SELECT FSCENE_CODE FROM T_MONITOR_RATELIMITER_SCENE " +
                                "WHERE FSCENE_CODE = 'mcenter_sendMsg_duplicate'";
                        try (ResultSet resultSet2 = statement.executeQuery(querySql_sendMsg_duplicate);) {
                            if (!resultSet2.next()) {
                                //消息中心去重
                                String InsertSqlName_3 = BosRes.get("bos-mservice-government", "InsertSqlName_3",
                                        "消息中心去重");
                                // Mirror of the create-branch mcenter_sendMsg_duplicate insert,
                                // FID 1234567894, with the 60-second duplicate window.
                                String insertSql_sendMsg_duplicate = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                        "(1234567894,'" + escapeSql(InsertSqlName_3) + "'," +
                                        "'mcenter_sendMsg_duplicate'," +
                                        "'3'," +
                                        "'1'," +
                                        "'1'," +
                                        "'1'," +
                                        "1," +
                                        "120," +
                                        "'0'," +
                                        "'1'," +
                                        "1," +
                                        "60," +
                                        "'1'," +
                                        "now(),now())";
                                statement.execute(insertSql_sendMsg_duplicate);
                            }
                        }
                        String querySql_sendMsg_limiter = "SELECT FSCENE_CODE FROM T_MONITOR_RATELIMITER_SCENE " +
                                "WHERE FSCENE_CODE = 'mcenter_sendMsg_limiter'";
                        //消息中心限流
                        try (ResultSet resultSet2 = statement.executeQuery(querySql_sendMsg_limiter);) {
                            if (!resultSet2.next()) {
                                String InsertSqlName_4 = BosRes.get("bos-mservice-government", "InsertSqlName_4",
                                        "消息中心限流");
                                // Mirror of the create-branch mcenter_sendMsg_limiter insert, FID
                                // 1234567895, with FCONCURRENCY 100.
                                String insertSql_sendMsg_limiter = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                        "(1234567895,'" + escapeSql(InsertSqlName_4) + "'," +
                                        "'mcenter_sendMsg_limiter',"+
                                        "'3',"+
                                        "'0',"+
                                        "'1',"+
                                        "'1',"+
                                        "100,"+
                                        "120,"+
                                        "'0',"+
                                        "'1',"+
                                        "1,"+
                                        "60,"+
                                        "'1',"+
                                        "now(),now())";
                                statement.execute(insertSql_sendMsg_limiter);
                            }
                        }
                        String querySql_bbcx = "SELECT FSCENE_CODE FROM T_MONITOR_RATELIMITER_SCENE " +
                                "WHERE FSCENE_CODE = 'BaoBiaoChaXun'";
                        //报表查询并发
                        try (ResultSet resultSet2 = statement.executeQuery(querySql_bbcx);) {
                            if (!resultSet2.next()) {
                                String InsertSqlName_5 = BosRes.get("bos-mservice-government", "InsertSqlName_5",
                                        "报表查询并发");
                                // Mirror of the create-branch BaoBiaoChaXun insert, FID
                                // 1234567896, with FLOCK_TIMEOUT 69120.
                                String insertSql_BaoBiaoChaXun = "INSERT INTO T_MONITOR_RATELIMITER_SCENE VALUES" +
                                        "(1234567896,'" + escapeSql(InsertSqlName_5) + "'," +
                                        "'BaoBiaoChaXun',"+
                                        "'0',"+
                                        "'0',"+
                                        "'1',"+
                                        "'0',"+
                                        "10,"+
                                        "69120,"+
                                        "'1',"+
                                        "'1',"+
                                        "1,"+
                                        "1,"+
                                        "'1',"+
                                        "now(),now())";
                                statement.execute(insertSql_BaoBiaoChaXun);
                            }
                        }
                    }
                } catch (Exception e) {
                    //出现异常，数据库初始化可能已经完成也可能没有
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_ratelimiter_scene error:", e);
                }



                try {
                    //先判断 T_MONITOR_FLAMEGRAPH表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_FLAMEGRAPH'";
                    if (!statement.executeQuery(sql).next()) {
                        // The text columns are NOT NULL with a one-space default. FFILESOURCE is a
                        // nullable NCLOB and FSAMPLETIMESECONDS is an INT defaulting to 0.
                        // FCREATETIME must be supplied, while FUPDATETIME may be null.
                        String createTableFlameGraph = "CREATE TABLE T_MONITOR_FLAMEGRAPH (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FEVENT       VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FAPPNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FINSTANCEID       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FREMARK       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FCREATORUSER       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FTASKSTATUS       VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FERRORMSG       VARCHAR(200) NOT NULL DEFAULT ' ',\n" +
                                "FFLAMEGRAPHID       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FFILESOURCE    NCLOB DEFAULT ' ', \n" +
                                "FSAMPLETIMESECONDS      INT NOT NULL DEFAULT 0,\n" +
                                "FCREATETIME DATETIME NOT NULL,\n" +
                                "FUPDATETIME DATETIME \n" +
                                ");";
                        statement.execute(createTableFlameGraph);
                        // Only the FID primary key is added; there is no secondary index on
                        // application, instance or status.
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_FLAMEGRAPH', 'T_MONITOR_FLAMEGRAPH', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_flamegraph init error:", e);
                }

                try {
                    //先判断 T_MONITOR_FLAMECONFIG表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_FLAMECONFIG'";
                    if (!statement.executeQuery(sql).next()) {
                        // Every column is NOT NULL. The two INT limits default to 0, and both
                        // timestamps have no default and must come with each insert. No seed row
                        // is written, so the table starts empty.
                        String createTableFlameConfig = "CREATE TABLE T_MONITOR_FLAMECONFIG (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FMAXSTOREDAYS      INT NOT NULL DEFAULT 0,\n" +
                                "FMAXSAMPLETIMESECONDS      INT NOT NULL DEFAULT 0,\n" +
                                "FCREATORUSER       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FCREATETIME DATETIME NOT NULL,\n" +
                                "FUPDATEUSER       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL \n" +
                                ");";
                        statement.execute(createTableFlameConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_FLAMECONFIG', 'T_MONITOR_FLAMECONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_flameconfig init error:", e);
                }

                try {
                    //先判断 T_MONITOR_DASHBOARD表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_DASHBOARD'";
                    if (!statement.executeQuery(sql).next()) {
                        // FID is text here, and most columns are nullable. Besides FID, only FHOME
                        // (INT, default 0), FCREATED and FUPDATED are NOT NULL.
                        String createTableDashboard = "CREATE TABLE T_MONITOR_DASHBOARD (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FTITLE         VARCHAR(200) NULL,\n" +
                                "FBGIMG         VARCHAR(100) NULL,\n" +
                                "FHOME          INT NOT NULL DEFAULT 0,\n" +
                                "FLAYOUT        NCLOB NULL,\n" +
                                "FWIDGETS       VARCHAR(500) NULL,\n" +
                                "FREMARK        VARCHAR(500) NULL,\n" +
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL,\n" +
                                "FSTYLE         VARCHAR(200) NULL\n" +
                                ");";
                        statement.execute(createTableDashboard);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_DASHBOARD', 'T_MONITOR_DASHBOARD', " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_dashboard init error:", e);
                }


                try {
                    //先判断 T_MONITOR_COSMICEYE_DASHBOARD表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_COSMICEYE_DASHBOARD'";
                    if (!statement.executeQuery(sql).next()) {
                        // Same shape as T_MONITOR_DASHBOARD except that FLEVEL replaces FBGIMG,
                        // FWIDGETS is absent, FSTYLE is VARCHAR(500) instead of 200, and FSTYLE
                        // comes before the timestamps.
                        String createTableComicDashboard = "CREATE TABLE T_MONITOR_COSMICEYE_DASHBOARD (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FTITLE         VARCHAR(200) NULL,\n" +
                                "FLEVEL         VARCHAR(100) NULL,\n" +
                                "FHOME          INT NOT NULL DEFAULT 0,\n" +
                                "FLAYOUT        NCLOB NULL,\n" +
                                "FREMARK        VARCHAR(500) NULL,\n" +
                                "FSTYLE         VARCHAR(500) NULL,\n" +
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(createTableComicDashboard);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_COSMICEYE_DASHBOARD', 'T_MONITOR_COSMICEYE_DASHBOARD', " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cosmiceye_dashboard init error:", e);
                }


                try {
                    //先判断 T_MONITOR_WIDGETS表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_WIDGETS'";
                    if (!statement.executeQuery(sql).next()) {
                        // FPARAMS is an NCLOB, while FTIPS and FMETRICS are limited to 500
                        // characters. FUSED is an INT defaulting to 0, and both timestamps are
                        // required.
                        String createTableWidgets = "CREATE TABLE T_MONITOR_WIDGETS (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FTITLE         VARCHAR(200) NULL,\n" +
                                "FTIPS          VARCHAR(500) NULL,\n" +
                                "FMETRICS       VARCHAR(500) NULL,\n" +
                                "FPARAMS        NCLOB NULL,\n" +
                                "FUSED          INT NOT NULL DEFAULT 0,\n" +
                                "FCHARTNAME     VARCHAR(100) NULL,\n" +
                                "FCHARTTYPE     VARCHAR(100) NULL,\n" +
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(createTableWidgets);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_WIDGETS', 'T_MONITOR_WIDGETS', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_widgets init error:", e);
                }


                try {
                    //先判断 T_MONITOR_COSMICEYE_WIDGETS表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_COSMICEYE_WIDGETS'";
                    if (!statement.executeQuery(sql).next()) {
                        // Compared with T_MONITOR_WIDGETS, FMETRICS is an NCLOB, FVALUETYPE is
                        // added, and FTIPS and FPARAMS are absent.
                        String createTableCosmicWidgets = "CREATE TABLE T_MONITOR_COSMICEYE_WIDGETS (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FTITLE         VARCHAR(200) NULL,\n" +
                                "FMETRICS       NCLOB NULL,\n" +
                                "FUSED          INT NOT NULL DEFAULT 0,\n" +
                                "FCHARTNAME     VARCHAR(100) NULL,\n" +
                                "FCHARTTYPE     VARCHAR(100) NULL,\n" +
                                "FVALUETYPE     VARCHAR(100) NULL,\n" +
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(createTableCosmicWidgets);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_COSMICEYE_WIDGETS', 'T_MONITOR_COSMICEYE_WIDGETS', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cosmiceye_widgets init error:", e);
                }


                try {
                    //先判断 T_MONITOR_DASHBOARD_RELATION表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_DASHBOARD_RELATION'";
                    if (!statement.executeQuery(sql).next()) {
                        // Pairs an FOWNER with an FDASHBOARD and an INT FSORT. Neither text column
                        // is indexed or constrained, so the same pair may be stored more than once
                        // under different ids.
                        String createDashboardRelation = "CREATE TABLE T_MONITOR_DASHBOARD_RELATION (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FOWNER         VARCHAR(200) NULL,\n" +
                                "FDASHBOARD     VARCHAR(100) NULL,\n" +
                                "FSORT          INT NOT NULL DEFAULT 0\n" +
                                ");";
                        statement.execute(createDashboardRelation);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_DASHBOARD_RELATION', 'T_MONITOR_DASHBOARD_RELATION', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_dashboard_relation init error:", e);
                }


                try {
                    //先判断 T_MONITOR_COSMICEYE_RELATION表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_COSMICEYE_RELATION'";
                    if (!statement.executeQuery(sql).next()) {
                        // Same four columns as T_MONITOR_DASHBOARD_RELATION, in a separate table
                        // with its own key name.
                        String createComicDashboardRelation = "CREATE TABLE T_MONITOR_COSMICEYE_RELATION (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FOWNER         VARCHAR(200) NULL,\n" +
                                "FDASHBOARD     VARCHAR(100) NULL,\n" +
                                "FSORT          INT NOT NULL DEFAULT 0\n" +
                                ");";
                        statement.execute(createComicDashboardRelation);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_COSMICEYE_RELATION', 'T_MONITOR_COSMICEYE_RELATION', " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cosmiceye_relation init error:", e);
                }

                try {
                    //先判断 T_MONITOR_MONITOR_DB表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_MONITOR_DB'";
                    if (!statement.executeQuery(sql).next()) {
                        // FDBTYPE, FDBNAME, FUSER, FPSD, FDBADDRESS and both timestamps are NOT
                        // NULL with no default, so each insert must give them. FDBVERSION and
                        // FEXTFIELD are nullable with a one-space default.
                        String createMonitorDB = "CREATE TABLE T_MONITOR_MONITOR_DB (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FDBTYPE        VARCHAR(100) NOT NULL,\n" +
                                "FDBNAME        VARCHAR(100) NOT NULL,\n" +
                                "FDBVERSION     VARCHAR(2000) DEFAULT ' ',\n" +
                                "FUSER          VARCHAR(100) NOT NULL,\n" +
                                "FPSD           VARCHAR(100) NOT NULL,\n" +
                                "FDBADDRESS     VARCHAR(100) NOT NULL,\n" +
                                "FUPDATEUSER    VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FEXTFIELD      VARCHAR(2000) DEFAULT ' ',\n" +
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(createMonitorDB);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_MONITOR_DB', 'T_MONITOR_MONITOR_DB', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Unique over FDBTYPE and FDBADDRESS, so an address can be registered once
                        // per database type; FDBNAME and FUSER are not part of the index.
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_MONITOR_DB ON" +
                                " T_MONITOR_MONITOR_DB (FDBTYPE,FDBADDRESS )";
                        statement.execute(indexSql);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_monitor_db init error:", e);
                }

                try {
                    //先判断 T_MONITOR_ILLEGALFILEPATH表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ILLEGALFILEPATH'";
                    if (!statement.executeQuery(sql).next()) {

                        // Every column is NOT NULL and only FMSG has a default, so FPATH,
                        // FTENANTID, FACCOUNTID and FLASTACCESSTIME must come with every insert.
                        String createTableIllegalFilePathRecord = "CREATE TABLE T_MONITOR_ILLEGALFILEPATH (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                // '非法文件路径'
                                "FPATH VARCHAR(500)  NOT NULL,\n" +
                                // '租户ID'
                                "FTENANTID VARCHAR(100)  NOT NULL,\n" +
                                // '租户账户'
                                "FACCOUNTID VARCHAR(100)  NOT NULL,\n" +
                                // '最后访问时间'
                                "FLASTACCESSTIME DATETIME NOT NULL,\n" +
                                // '其他信息'
                                "FMSG VARCHAR(500) NOT NULL DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableIllegalFilePathRecord);
                        //非法文件路径表的ID
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_ILLEGALFILEPATH', 'T_MONITOR_ILLEGALFILEPATH'" +
                                ", 'FID', '1'";
                        statement.execute(primaryKey);
                        //文件路径、租户ID、账户组合唯一
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_ILLEGALFILEPATH_PTA ON" +
                                " T_MONITOR_ILLEGALFILEPATH ( " +
                                "FPATH,FTENANTID,FACCOUNTID )";
                        // Because path, tenant and account are unique together, a repeated access
                        // to the same path by the same account cannot add a row; the existing row
                        // has to be updated instead.
                        statement.execute(indexSql);
                    }
                } catch (Exception e) {
                    //出现异常，数据库初始化可能已经完成也可能没有
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_illegalfilepath init error:", e);
                }

                try {
                    // 先判断 T_MONITOR_MULTITENANT_TC表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_MULTITENANT_TC'";
                    if (!statement.executeQuery(sql).next()) {
                        // FRESOURCENAME and FACCOUNTID are nullable with a one-space default,
                        // while the three INT settings are NOT NULL and default to 0. Only FID is
                        // keyed, so nothing stops two rows for the same resource and account.
                        String createTableMultiTenantConfig = "CREATE TABLE T_MONITOR_MULTITENANT_TC (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                // '租户资源名称'
                                "FRESOURCENAME  VARCHAR(50) DEFAULT ' ',\n" +
                                // '租户ID'
                                "FACCOUNTID  VARCHAR(50)  DEFAULT ' ',\n" +
                                // '租户优先级权重'
                                "FWEIGHT INT NOT NULL DEFAULT 0,\n" +
                                // '租户优先级'
                                "FPRIORITY INT NOT NULL DEFAULT 0,\n" +
                                // '最大待执行队列大小'
                                "FMAXQUEUESIZE INT NOT NULL DEFAULT 0\n" +
                                ");";

                        statement.execute(createTableMultiTenantConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_MULTITENANT_TC', 'T_MONITOR_MULTITENANT_TC'" +
                                ", " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    // 出现异常，数据库初始化可能已经完成也可能没有
                    recordLog("MonitorTableInit initMonitorTable error: T_MONITOR_MULTITENANT_TC init error:", e);
                }

                try {
                    // 先判断 T_MONITOR_MULTITENANT_TWP表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_MULTITENANT_TWP'";
                    if (!statement.executeQuery(sql).next()) {
                        // A narrower table without FRESOURCENAME and FMAXQUEUESIZE. Only FID is
                        // keyed, so one account id may have several rows.
                        String createTableDefaultMultiTenantConfig = "CREATE TABLE T_MONITOR_MULTITENANT_TWP (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                // '租户ID'
                                "FACCOUNTID  VARCHAR(50)  DEFAULT ' ',\n" +
                                // '租户优先级权重'
                                "FWEIGHT INT NOT NULL DEFAULT 0,\n" +
                                // '租户优先级'
                                "FPRIORITY INT NOT NULL DEFAULT 0\n" +
                                ");";

                        statement.execute(createTableDefaultMultiTenantConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_MULTITENANT_TWP', 'T_MONITOR_MULTITENANT_TWP'" +
                                ", " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    // 出现异常，数据库初始化可能已经完成也可能没有
                    recordLog("MonitorTableInit initMonitorTable error: T_MONITOR_MULTITENANT_TWP init error:", e);
                }

                try {
                    // 先判断 T_MONITOR_MULTITENANT_RQC表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_MULTITENANT_RQC'";
                    if (!statement.executeQuery(sql).next()) {
                        // Holds one FRESOURCENAME with two INT settings that default to 0.
                        // FRESOURCENAME is neither unique nor indexed, so a resource name may
                        // repeat.
                        String createTableResourceQueue = "CREATE TABLE T_MONITOR_MULTITENANT_RQC (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                // '资源名称'
                                "FRESOURCENAME  VARCHAR(50) DEFAULT ' ',\n" +
                                // '最大待执行队列大小'
                                "FMAXQUEUESIZE INT NOT NULL DEFAULT 0,\n" +
                                // '最小能力比例'
                                "FMINPROPORTION INT NOT NULL DEFAULT 0\n" +
                                ");";

                        statement.execute(createTableResourceQueue);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_MULTITENANT_RQC', 'T_MONITOR_MULTITENANT_RQC'" +
                                ", " +
                                "'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception e) {
                    // 出现异常，数据库初始化可能已经完成也可能没有
                    recordLog("MonitorTableInit initMonitorTable error: PK_T_MONITOR_MULTITENANT_RQC init error:", e);
                }


                try {
                    //先判断 T_MONITOR_LOG_RULE_CONFIG表是否存在
                    String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_LOG_RULE_CONFIG'";
                    if (!statement.executeQuery(sql).next()) {
                        // Every column is NOT NULL. The six text columns default to a single
                        // space, and both timestamps need values from the insert.
                        String creatTableLogConfig = "CREATE TABLE T_MONITOR_LOG_RULE_CONFIG (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FRULENAME          VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FRULEVALUE         VARCHAR(1000) NOT NULL DEFAULT ' ',\n" +
                                "FENABLESTATUS      VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FEXECUTESTATUS     VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATEUSER        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FCREATETIME DATETIME NOT NULL,\n" +
                                "FUPDATETIME DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(creatTableLogConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_LOG_RULE_CONFIG', 'T_MONITOR_LOG_RULE_CONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Non-unique composite index with FRULENAME first and FEXECUTESTATUS
                        // second. FCLUSTERNAME is not included, and nothing here stops a rule name
                        // from repeating.
                        String indexSql = "CREATE INDEX IDX_MONITOR_LOG_RULE_CONFIG ON " +
                                "T_MONITOR_LOG_RULE_CONFIG (FRULENAME, FEXECUTESTATUS )";
                        statement.execute(indexSql);
                    }
                } catch (Exception e) {
                    recordLog("MonitorTableInit initMonitorTable error: T_MONITOR_LOG_RULE_CONFIG init error:", e);
                }

                // Reached whenever the connection opened, even if every section above logged an
                // error. True therefore means the pass ran under the lock, not that each table now
                // exists.
                return true;
            }
        } catch (ClassNotFoundException | SQLException e) {
            // Only a missing driver class, or a SQLException from opening or closing the
            // connection or statement, arrives here. Either is logged and rethrown as KDException
            // with the sQL code, and the finally clause still runs.
            recordLog("MonitorTableInit initMonitorTable error:", e);
            throw new KDException(BosErrorCode.sQL, e);
        } finally {
            // Releases the distributed lock after the normal return and after the KDException is
            // thrown, so a failed run does not leave the path locked for other nodes.
            dLock.unlock();
        }
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a '...' SQL literal; for example,
        // the text it's becomes it''s. A null input returns null, and string concatenation then
        // writes it as the four letters null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Central error logging for every section. It logs and returns, so the caller decides whether
     * to continue with the next table or to rethrow.
     */
    private static void recordLog(String msg, Throwable e) {
        logger.error(msg, e);
    }

    private static String getPath() {
        // Fixed lock path with no per-database or per-cluster part, so every call to
        // initMonitorTable, whatever its DBConfig, uses this one DLock.
        return "/dlock/monitor/tableInit/initMonitorTable";
    }

}
