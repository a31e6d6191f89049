package oracle.ml;

/**
 * Reports the memory state of the JVM: 0 normal, 2 low (less than a tenth free).
 */
public class MongoMemoryMonitor
{
  /**
   * Returns 2 when less than a tenth of the maximum heap is still usable, otherwise 0; no other
   * value is returned.
   */
  public int getMememoryStatus()
  {
    Runtime rt = Runtime.getRuntime();
    // Usable memory is what the heap may still grow by plus what is unused in the current heap.
    // Example: max 1000 MB, total 600, free 50 gives 450.
    long free = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
    // Multiplying by 10 avoids integer division. With 450 of 1000 MB free, 4500 >= 1000 gives 0;
    // with 90 free, 900 < 1000 gives 2.
    return free * 10 < rt.maxMemory() ? 2 : 0;
  }
}
