/*
 * Turns governance records into Elasticsearch insert requests and hands the batch to
 * StorageService for the Elasticsearch storage. Each record goes to a daily index, named by a
 * prefix chosen from its runtime type plus today's date. The cluster version decides whether a
 * mapping type is set. Records of unlisted types are dropped. Prefixes from extension records are
 * kept in a shared static set that other code can read.
 */
package kd.bos.government.reporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageType;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.Constant;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.StorageService;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchInsertStorageRequest;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;

public class ESReporter implements StorageReporter {

	private static final String TYPE = "doc";
	private static final ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
	/**
	 * Only grows: each new extension prefix is added and never removed, and repeats collapse.
	 */
	private static final Set<String> extendIndexPreSet = new HashSet<>(2);

	/**
	 * Returns a read-only view backed by the live set, so later additions show through it.
	 */
	public static Set<String> getExtendIndexPreSet() {
		return Collections.unmodifiableSet(extendIndexPreSet);
	}

	@Override
	public void reporter(GovernPoJo object) {
		this.reporter(new ArrayList<GovernPoJo>(Collections.singletonList(object)));
	}

	@Override
	public void reporter(List<GovernPoJo> objects) {
		List<StorageRequest> storageRequestList = new ArrayList<>(objects.size());
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. The date
		// is taken once, so a whole batch lands in one day's indices.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String format = dateFormat.format(new Date());
		// Looked up once per batch. Versions 6 and lower get the "doc" mapping type and newer ones
		// get null, since Elasticsearch 7 dropped mapping types.
		int version = ElasticSearchUtil.getVersion(elasticsearchConfig);
		for (GovernPoJo obj : objects) {
			ElasticsearchInsertStorageRequest request;
			// The first matching branch wins, so if one listed type extends another, its place in
			// this chain picks the index.
			if (obj instanceof TopologyServiceData) {
				request = new ElasticsearchInsertStorageRequest(Constant.TOPOLOGY_SERVICE_PRE + format, version <= 6 ? TYPE : null).source(obj.data2map());
			} else if (obj instanceof TopologyData) {
				request = new ElasticsearchInsertStorageRequest(Constant.TOPOLOGY_PRE + format, version <= 6 ? TYPE : null).source(obj.data2map());
			} else if (obj instanceof APICallData) {
				request = new ElasticsearchInsertStorageRequest(Constant.API_CALL_DATA + format, version <= 6 ? TYPE : null).source(obj.data2map());
			} else if (obj instanceof NodeVo) {
				request = new ElasticsearchInsertStorageRequest(Constant.ARMOR_LINK_DATA + format, version <= 6 ? TYPE : null).source(obj.data2map());
			} else if (obj instanceof SwordSpan) {
				// A system property can override the sword span prefix, and it is read for each
				// record.
				String indexPre = System.getProperty(Constant.SWORD_INDEX_PRE, Constant.SWORD_SPAN_DATA);
				request = new ElasticsearchInsertStorageRequest(indexPre + format, version <= 6 ? TYPE : null).source(obj.data2map());
			} else if (obj instanceof MetricsPoJo) {
				request = new ElasticsearchInsertStorageRequest(Constant.METRIC_INDEX_PRE + format, version <= 6 ? TYPE : null).source(obj.data2map());
			} else if (obj instanceof ExtensionGovernPoJo) {
				String indexPre = ((ExtensionGovernPoJo) obj).getIndexPrefix();
				extendIndexPreSet.add(indexPre);
				request = new ElasticsearchInsertStorageRequest(indexPre + format, version <= 6 ? TYPE : null).source(obj.data2map());
			} else if (obj instanceof EventData) {
				request = new ElasticsearchInsertStorageRequest(Constant.EVENT_DATA_INDEX_PRE + format, version <= 6 ? TYPE : null).source(obj.data2map());
			} else {
				continue;
			}
			storageRequestList.add(request);
		}

		StorageService.addRequest(StorageType.ELASTICSEARCH, storageRequestList);
	}

}
