/*
 * Wraps one query row's column map and converts its values on read. Each typed getter goes through
 * getString, so a null column gives null, false or 0 rather than an error.
 */
package kd.bos.government.metadata.db;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import kd.bos.government.metadata.Result;

/**
 * One query row: its columns by lower-case name, each held as the text the database gave.
 */
public class Row implements Result {

    /**
     * Keys must be lower-case, since every lookup lower-cases the name; setMap must be called
     * before any getter.
     */
    private Map<String, Object> map;

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public String getString(String name) {
        // Lower-casing lets callers use either "FID" or "fid", as DBStatementTest does.
        Object value = map.get(name.toLowerCase());
        return value == null ? null : value.toString();
    }

    @Override
    public boolean getBoolean(String name) {
        String value = getString(name);
        // True for "1", "t" or any case of "true"; false for null, since parseBoolean(null) is
        // false.
        return "1".equals(value) || "t".equals(value) || Boolean.parseBoolean(value);
    }

    @Override
    public long getLong(String name) {
        String value = getString(name);
        // Integer text only: a value such as "3.0" throws NumberFormatException.
        return value == null ? 0L : Long.parseLong(value);
    }

    @Override
    public double getDouble(String name) {
        String value = getString(name);
        return value == null ? 0D : Double.parseDouble(value);
    }

    /**
     * A date column ("yyyy-MM-dd") or a timestamp column ("yyyy-MM-dd HH:mm:ss[.f]").
     */
    @Override
    public Date getDate(String name) {
        String value = getString(name);
        if (value == null) {
            return null;
        }
        // "yyyy-MM-dd" has exactly 10 characters and becomes a java.sql.Date. Any longer text,
        // such as "yyyy-MM-dd HH:mm:ss" with 19 characters, goes to Timestamp.valueOf, which
        // throws if the text fits neither form.
        return value.length() == 10 ? java.sql.Date.valueOf(value) : Timestamp.valueOf(value);
    }
}
