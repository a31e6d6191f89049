/*
 * Collects one access-log record per command: startRequest opens a RequestLog with the client,
 * command and input size, callers add fields with write, and endRequest adds the output size, the
 * elapsed microseconds and the context's own attributes, then logs the whole map as one FINE line.
 */
package oracle.ml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The access log: one line per command, written to the logger
 * "oracle.ml.access" at level FINE.
 */
public class MongoAccessLog
{
  static final Logger LOG = Logger.getLogger("oracle.ml.access");

  public RequestLog startRequest(MongoContext ctx, String command, int size)
  {
    return new RequestLog(ctx, command, size);
  }

  public static class RequestLog
  {
    /**
     * Insertion order keeps the printed line in the order the fields were added; a later write
     * under the same key replaces the earlier value.
     */
    private final Map<String, Object> attrs = new LinkedHashMap<>();
    private final long start = System.nanoTime();

    RequestLog(MongoContext ctx, String command, int size)
    {
      attrs.put("client", ctx.getClientAddress());
      attrs.put("cmd", command);
      attrs.put("in", size);
    }

    public void write(String key, String value)
    {
      attrs.put(key, value);
    }

    public void write(String key, boolean value)
    {
      attrs.put(key, value);
    }

    public void write(String key, long value)
    {
      attrs.put(key, value);
    }

    public void endRequest(MongoContext ctx, MongoOp result)
    {
      // When FINE is off nothing is added or computed and the record is dropped.
      if (!LOG.isLoggable(Level.FINE))
        return;
      attrs.put("out", result.size());
      // Nanoseconds since construction, divided down to microseconds: 2,500,000 ns gives 2500.
      attrs.put("us", (System.nanoTime() - start) / 1000);
      Map<String, Object> more = ctx.logAttrs();
      if (more != null)
        attrs.putAll(more);
      LOG.fine(attrs.toString());
    }
  }
}
