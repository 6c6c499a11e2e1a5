package kd.bos.government.featureopration;

import kd.sdk.annotation.SdkInternal;

/**
 * 特性上报
 */
public interface FeatureOperationDataCollector {

    /**
     * 记录数据
     *
     * @param data 数据
     */
    void record(FeatureOperationData data);

    /**
     * 上报脚本数据
     */
    @SdkInternal
    void _reportScriptData(String jsonData);
}
