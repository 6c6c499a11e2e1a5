package kd.bos.government.metadata;

/**
 * @Description 平台元数据管理
 */
public interface Request {
}
