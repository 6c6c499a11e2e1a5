package kd.bos.govern;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * Stand-in for the platform's search condition: what a caller asks the registered searcher for.
 */
public class SearcherCondition {

    private Date from;
    private Date to;
    private String indexPre;
    private String[] fields;
    private QueryBuilder where;
    private String orderby;
    private int batch;
    private int maxSize = Integer.MAX_VALUE;
    private Consumer<List<Map<String, String>>> consumer;

    public SearcherCondition(String indexPre, Date from, Date to, Consumer<List<Map<String, String>>> consumer) {
        this.indexPre = indexPre;
        this.from = from;
        this.to = to;
        this.consumer = consumer;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public String getIndexPre() {
        return indexPre;
    }

    public String[] getFields() {
        return fields;
    }

    public SearcherCondition fields(String... fields) {
        this.fields = fields;
        return this;
    }

    public QueryBuilder getWhere() {
        return where;
    }

    public SearcherCondition where(QueryBuilder where) {
        this.where = where;
        return this;
    }

    public String getOrderby() {
        return orderby;
    }

    public SearcherCondition orderby(String orderby) {
        this.orderby = orderby;
        return this;
    }

    public int getBatch() {
        return batch;
    }

    public SearcherCondition batch(int batch) {
        this.batch = batch;
        return this;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public SearcherCondition maxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public Consumer<List<Map<String, String>>> getConsumer() {
        return consumer;
    }
}
