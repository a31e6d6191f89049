/*
 * Holds size figures for a collection or index, set one at a time through setters and read back
 * through getters.
 */
package oracle.ml;

/**
 * Size statistics of a collection or index.
 */
public class StatisticsCarrier
{
  private long numRows;
  private boolean allRows;
  private long dataSize;
  private long storageSize;
  private long numExtents;
  private int blockSize;

  /**
   * Sets the row count together with its allRows flag and returns this, so another setter can be
   * chained onto the call.
   */
  public StatisticsCarrier setRows(long numRows, boolean allRows)
  {
    this.numRows = numRows;
    this.allRows = allRows;
    return this;
  }

  public void setDataSize(long dataSize)
  {
    this.dataSize = dataSize;
  }

  public void setStorageSize(long storageSize)
  {
    this.storageSize = storageSize;
  }

  public void setNumExtents(long numExtents)
  {
    this.numExtents = numExtents;
  }

  public void setBlockSize(int blockSize)
  {
    this.blockSize = blockSize;
  }

  public long getNumRows()
  {
    return numRows;
  }

  public long getDataSize()
  {
    return dataSize;
  }

  public long getStorageSize()
  {
    return storageSize;
  }

  public long getNumExtents()
  {
    return numExtents;
  }

  public boolean isAllRows()
  {
    return allRows;
  }
}
