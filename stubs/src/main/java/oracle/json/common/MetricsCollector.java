/*
 * Stand-in for oracle.json.common.MetricsCollector: SODA's per-connection metrics, which the stand-in does not
 * gather.
 */
package oracle.json.common;

public class MetricsCollector {
}
