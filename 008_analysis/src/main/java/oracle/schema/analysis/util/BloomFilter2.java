package oracle.schema.analysis.util;

public class BloomFilter2 {
	/** the next set bit after the given one, or -1 */
	public static int nextBitLocation(long[] mask, int after) {
		for (int bit = after + 1; bit < mask.length * Long.SIZE; bit++)
			if ((mask[bit / Long.SIZE] & (1L << (bit % Long.SIZE))) != 0L)
				return bit;
		return -1;
	}
}
