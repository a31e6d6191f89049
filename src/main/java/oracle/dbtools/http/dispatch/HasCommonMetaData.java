package oracle.dbtools.http.dispatch;

/**
 * A dispatch score that knows what its set of path templates share (e.g. the privilege they require).
 */
public interface HasCommonMetaData {
    CommonMetaData common();
}
