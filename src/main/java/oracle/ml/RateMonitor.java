package oracle.ml;

/**
 * Counts the requests of the current second.
 */
public class RateMonitor
{
  private long second;
  private long count;

  /** Records a request; returns the number of requests in this second so far. */
  public synchronized long request()
  {
    // Whole seconds since the epoch. A new second resets the count, so three calls within one
    // second return 1, 2 and 3.
    long now = System.currentTimeMillis() / 1000;
    if (now != second)
    {
      second = now;
      count = 0;
    }
    return ++count;
  }
}
