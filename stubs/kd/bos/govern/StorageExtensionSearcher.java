package kd.bos.govern;

/**
 * Stand-in for the platform's searcher interface over stored extension data.
 */
public interface StorageExtensionSearcher {

    void queryByScroll(SearcherCondition condition);
}
