/*
 * Turns a time range into the names of day-based indices, one name per calendar day, for queries
 * over that range.
 */
package kd.bos.government.storage.impl.elasticsearch;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.government.Constant;
import kd.bos.government.storage.Storage;

/**
 * 定义elasticsearch的数据存储与访问客户端
 *
 */
public interface ElasticsearchClient extends Storage {

    static String[] getIndices(Date sdate, Date edate, String indexPre) {
        Set<String> indexSet = new TreeSet<>();

        try {
            SimpleDateFormat outformat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTime(sdate);
            int year = sCalendar.get(Calendar.YEAR);
            int month = sCalendar.get(Calendar.MONTH);
            int day = sCalendar.get(Calendar.DATE);
            // Both ends are reset to the start of their day so the loop steps in whole days; 10:00
            // on one day to 08:00 two days later gives three names.
            sCalendar.set(year, month, day, 0, 0, 0);
            Calendar eCalendar = Calendar.getInstance();
            eCalendar.setTime(edate);
            year = eCalendar.get(Calendar.YEAR);
            month = eCalendar.get(Calendar.MONTH);
            day = eCalendar.get(Calendar.DATE);
            eCalendar.set(year, month, day, 0, 0, 0);
            while (sCalendar.before(eCalendar)) {
                indexSet.add(indexPre + outformat.format(sCalendar.getTime()));
                sCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            // The end day is added after the loop because before() stops short of it; a start
            // after the end yields only this name.
            indexSet.add(indexPre + outformat.format(eCalendar.getTime()));
            // The yyyy-MM-dd names sort in date order, so the limit keeps the earliest days.
            if (indexSet.size() > Constant.SEARCH_RANGE_MAX) {
                indexSet = ImmutableSet.copyOf(Iterables.limit(indexSet, Constant.SEARCH_RANGE_MAX));
            }
        } catch (Exception e) {
            // Any failure returns the names gathered so far.
            return indexSet.toArray(new String[0]);
        }
        return indexSet.toArray(new String[0]);
    }
}
