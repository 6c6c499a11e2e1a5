/*
 * Wraps an Elasticsearch index request so it can travel as a StorageRequest, and its source
 * setters return its own type so chained calls keep it. Its validate() applies the usual index
 * checks, except that a type is demanded only when the configured cluster version is 6 or lower.
 */
package kd.bos.government.storage.impl.elasticsearch;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;

import org.elasticsearch.ElasticsearchGenerationException;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.lucene.uid.Versions;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.seqno.SequenceNumbers;

/**
 * 基于elasticsearch的插入方式索引并存储数据的请求类
 */
public class ElasticsearchInsertStorageRequest extends IndexRequest implements StorageRequest {

    /**
     * elasticsearch的客户端配置
     */
    private static final ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();

    /**
     * 基于索引名和类型名的构造器
     *
     * @param index  索引名称
     * @param docType 索引类型（6.0前使用）
     */
    public ElasticsearchInsertStorageRequest(String index, String docType) {
        // Passes the index and type through unchanged; the document body and id are not set here.
        super(index, docType);
    }

    @Override
    public ElasticsearchInsertStorageRequest source(Map source) throws ElasticsearchGenerationException {
        // The parent fills in the body; returning this lets callers chain without casting back
        // from IndexRequest.
        super.source(source);
        return this;
    }

    @Override
    public ElasticsearchInsertStorageRequest source(XContentBuilder sourceBuilder) {
        super.source(sourceBuilder);
        return this;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (this.index == null) {
            validationException = ValidateActions.addValidationError("index is missing", validationException);
        }
        // The type check depends on the version ElasticSearchUtil reports for the shared config,
        // which is looked up on every validate() call; at version 7 or above a missing type
        // passes.
        if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6 && this.type() == null) {
            validationException = ValidateActions.addValidationError("type is missing", validationException);
        }
        if (this.source() == null) {
            validationException = ValidateActions.addValidationError("source is missing", validationException);
        }
        if (this.getContentType() == null) {
            validationException = ValidateActions.addValidationError("content type is missing", validationException);
        }
        final long resolvedVersion = this.version();
        // A create must use internal versioning with no explicit version and no sequence-number
        // condition, and each failure returns at once, so at most one of these errors is added to
        // those found above.
        if (this.opType() == OpType.CREATE) {
            if (this.versionType() != VersionType.INTERNAL) {
                validationException = ValidateActions.addValidationError("create operations only support internal versioning. use index instead",
                        validationException);
                return validationException;
            }
            // MATCH_DELETED is the only version value accepted for a create, and the unassigned
            // sequence number and primary term below are the only ones accepted.
            if (resolvedVersion != Versions.MATCH_DELETED) {
                validationException = ValidateActions.addValidationError("create operations do not support explicit versions. use index instead",
                        validationException);
                return validationException;
            }
            if (this.ifSeqNo() != SequenceNumbers.UNASSIGNED_SEQ_NO || this.ifPrimaryTerm() != SequenceNumbers.UNASSIGNED_PRIMARY_TERM) {
                validationException = ValidateActions.addValidationError("create operations do not support compare and set. use index instead", validationException);
                return validationException;
            }
        }

        if (this.opType() != OpType.INDEX && this.id() == null) {
            ValidateActions.addValidationError("an id is required for a " + this.opType() + " operation",
                    validationException);
        }
        // Hands the sequence-number compare-and-set rules to the library's shared helper.
        validationException = DocWriteRequest.validateSeqNoBasedCASParams(this, validationException);
        // The limit counts UTF-8 bytes, not characters, so a 200-character id made of three-byte
        // characters (600 bytes) fails.
        if (this.id() != null && this.id().getBytes(StandardCharsets.UTF_8).length > 512) {
            validationException = ValidateActions.addValidationError("id is too long, must be no longer than 512 bytes but was: " + this.id().getBytes(StandardCharsets.UTF_8).length, validationException);
        }

        // Without an id, only internal versioning with version MATCH_ANY passes this check.
        if (this.id() == null && (this.versionType() != VersionType.INTERNAL || resolvedVersion != Versions.MATCH_ANY)) {
            validationException = ValidateActions.addValidationError("an id must be provided if version type or value are set", validationException);
        }

        // A null pipeline passes; only an empty string is rejected.
        if (getPipeline() != null && getPipeline().isEmpty()) {
            validationException = ValidateActions.addValidationError("pipeline cannot be an empty string", validationException);
        }
        // Null means the request is valid; otherwise all collected errors are returned together.
        return validationException;
    }

}
