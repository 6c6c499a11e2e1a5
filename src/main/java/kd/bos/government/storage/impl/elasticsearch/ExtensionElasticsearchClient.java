package kd.bos.government.storage.impl.elasticsearch;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * 定义elasticsearch的数据存储与访问客户端
 *
 */
public interface ExtensionElasticsearchClient extends ElasticsearchClient {

    /**
     * 查询Elasticsearch的索引数据集合，基于 scroll重复查询的策略
     *
     * @param from   开始时间
     * @param to     结束时间
     * @param docType  搜索条件
     * @param indexes  查询目标索引列表
     * @param queryBuilder 查询DSL语句
     * @param time   滚动查询时间设定
     * @param size   数据集合大小
     * @param consumer 数据消费者
     */
    void queryByScroll(Date from, Date to, String docType, String[] indexes, QueryBuilder queryBuilder, String time, int size, Consumer<List<Map<String, String>>> consumer);

}
