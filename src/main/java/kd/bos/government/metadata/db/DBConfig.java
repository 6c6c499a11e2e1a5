/*
 * A plain mutable bean of the monitor database's connection settings, with no checks in any
 * setter, so fastjson can read and write it through its getters and setters. DBHelper builds the
 * connection from it, and TestHost writes it to ZooKeeper as JSON.
 */
package kd.bos.government.metadata.db;

import kd.bos.db.DBType;
import kd.bos.govern.GovernPoJo;

/**
 * The monitor database settings, kept as JSON in ZooKeeper and in the MC data service; the
 * password is stored encoded.
 */
public class DBConfig implements GovernPoJo {

    private DBType enumDbType;
    private String ip;
    /**
     * A primitive int, so a config whose JSON has no port reads as 0.
     */
    private int port;
    private String dbName;
    private String userName;
    /**
     * The stored form is encoded, but the tests show DBHelper.getDbConfig returning it decoded,
     * and DBHelper.getDBConnection is given decoded configs.
     */
    private String password;
    /**
     * In the tests, a config stored with this set and the MC switch on is written back to
     * ZooKeeper with it cleared.
     */
    private boolean isModify;

    public DBType getEnumDbType() {
        return enumDbType;
    }

    public void setEnumDbType(DBType enumDbType) {
        this.enumDbType = enumDbType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getIsModify() {
        return isModify;
    }

    public void setIsModify(boolean isModify) {
        this.isModify = isModify;
    }
}
