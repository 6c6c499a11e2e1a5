package host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.framework.lifecycle.Service;
import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.SearcherCondition;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.Constant;
import kd.bos.government.StorageReporterService;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.apicall.APIMetaData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;

/**
 * Plays the platform for one run: starts the local servers, starts the module's service, hands the
 * governance objects of a JSON file to the registered reporters, and prints what the registered
 * searcher and the monitor database give back. Each object in the file has a type, its fields and,
 * for an extension, its index prefix; the host stamps each with the current time.
 */
public class StorageExample {

    public static void main(String[] args) {
        int status = 0;
        try {
            run(args);
        } catch (Throwable e) {
            e.printStackTrace();
            status = 1;
        }
        // the in-process servers keep threads of their own
        System.exit(status);
    }

    private static void run(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn"));
        LocalServers.start("gov_monitor_example");
        System.setProperty("apm.gov.invoke.report.storage.type", "ELASTICSEARCH");
        TableInit.initMonitorTable(DBHelper.getDbConfig());
        Service service = new StorageReporterService();
        service.start();

        long start = System.currentTimeMillis();
        List<GovernPoJo> objects = new ArrayList<>();
        Map<String, Integer> perPrefix = new LinkedHashMap<>();
        int apiMetadata = 0;
        for (Object item : JSON.parseArray(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"))) {
            JSONObject entry = (JSONObject) item;
            JSONObject fields = entry.getJSONObject("fields");
            fields.put("timestamp", start);
            String type = entry.getString("type");
            String prefix;
            switch (type) {
                case "serviceTopology":
                    objects.add(new TopologyServiceData(fields));
                    prefix = Constant.TOPOLOGY_SERVICE_PRE;
                    break;
                case "topology":
                    objects.add(new TopologyData(fields));
                    prefix = Constant.TOPOLOGY_PRE;
                    break;
                case "apiCall":
                    objects.add(new APICallData(fields));
                    prefix = Constant.API_CALL_DATA;
                    break;
                case "apiMetadata":
                    objects.add(new APIMetaData(fields));
                    apiMetadata++;
                    continue;
                case "swordSpan":
                    objects.add(new SwordSpan(fields));
                    prefix = System.getProperty(Constant.SWORD_INDEX_PRE, Constant.SWORD_SPAN_DATA);
                    break;
                case "metrics":
                    objects.add(new MetricsPoJo(fields));
                    prefix = Constant.METRIC_INDEX_PRE;
                    break;
                case "armorLink":
                    objects.add(new NodeVo(fields));
                    prefix = Constant.ARMOR_LINK_DATA;
                    break;
                case "event":
                    objects.add(new EventData(fields));
                    prefix = Constant.EVENT_DATA_INDEX_PRE;
                    break;
                case "extension":
                    prefix = entry.getString("prefix");
                    objects.add(new ExtensionGovernPoJo(prefix, fields));
                    break;
                default:
                    throw new IllegalArgumentException("unknown type " + type);
            }
            perPrefix.merge(prefix, 1, Integer::sum);
        }
        for (StorageReporter reporter : new StorageReporter[]{StorageReporterRegister.getEsImpl(), StorageReporterRegister.getDbImpl(),
                StorageReporterRegister.getMcImpl(), StorageReporterRegister.getKafkaImpl()}) {
            reporter.reporter(objects);
        }

        for (Map.Entry<String, Integer> prefix : perPrefix.entrySet()) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (int i = 0; i < 100 && rows.size() < prefix.getValue(); i++) {
                Thread.sleep(200);
                rows.clear();
                try {
                    StorageSearcherRegister.getEsImpl().queryByScroll(new SearcherCondition(prefix.getKey(), new Date(start),
                            new Date(start + 60_000), rows::addAll));
                } catch (RuntimeException e) {
                    // the index is still being made
                }
            }
            System.out.println("Elasticsearch " + prefix.getKey() + "*: " + rows);
        }

        System.out.println("Waiting for the API metadata flush (the module writes its buffer every 120 s) ...");
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("select fappid, fapiname, ftype, fupdatetime from t_monitor_api_metadata"
                + " where fclustername = ? order by fapiname", List.of(LocalServers.CLUSTER)));
        List<Result> rows = new ArrayList<>();
        for (int i = 0; i < 160 && rows.size() < apiMetadata; i++) {
            Thread.sleep(1000);
            rows = MetadataFactory.getStatement().executeQuery(request);
        }
        for (Result row : rows) {
            System.out.println("PostgreSQL t_monitor_api_metadata: appId='" + row.getString("fappid") + "' api=" + row.getString("fapiname")
                    + " type=" + row.getString("ftype") + " updated=" + row.getDate("fupdatetime"));
        }
        service.stop();
    }
}
