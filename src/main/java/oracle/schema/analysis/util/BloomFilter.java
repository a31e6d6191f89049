package oracle.schema.analysis.util;

/**
 * Bloom filter over the values of many key columns at once: each hash slot holds the
 * set (one bit per key column id) of the columns that hold a value hashing to it.
 * A value matches the columns whose bits are set in both of its slots.
 */
public class BloomFilter {
	private final int maxBits;
	private final int words;
	private final long[][] slots;

	/**
	 * Both sizes are raised to at least 1 so that the word count and the slot modulus are never
	 * zero. For example, 65 key columns need (65 + 63) / 64 = 2 words.
	 */
	public BloomFilter(int maxBits, int length) {
		this.maxBits = Math.max(maxBits, 1);
		this.words = (this.maxBits + Long.SIZE - 1) / Long.SIZE;
		// A slot's bit set is created on the first add that hashes to it, so a null slot means no
		// value ever hashed there.
		this.slots = new long[Math.max(length, 1)][];
	}

	public int bloomWords() {
		return words;
	}

	public int getMaxBits() {
		return maxBits;
	}

	public int bloomLength() {
		return slots.length;
	}

	private int slot1(String member) {
		return Math.floorMod(member.hashCode(), slots.length);
	}

	private int slot2(String member) {
		int h = 0x9747b28c;
		for (int i = 0; i < member.length(); i++)
			h = (h ^ member.charAt(i)) * 0x5bd1e995;
		return Math.floorMod(h ^ (h >>> 15), slots.length);
	}

	/** records that key column {@code bit} holds {@code member} */
	public synchronized void add(String member, int bit) {
		// The column bit goes into both slots and a lookup needs it in both, so a value may match
		// extra columns but never misses the ones that hold it.
		for (int s : new int[] { slot1(member), slot2(member) }) {
			if (slots[s] == null)
				slots[s] = new long[words];
			markBit(slots[s], bit);
		}
	}

	/**
	 * An empty set comes back when either slot was never filled. The slot arrays themselves are
	 * never returned.
	 */
	private long[] memberSet(String member) {
		long[] a = slots[slot1(member)];
		long[] b = slots[slot2(member)];
		long[] res = new long[words];
		if (a != null && b != null)
			for (int i = 0; i < words; i++)
				res[i] = a[i] & b[i];
		return res;
	}

	/** adds cnt to the hit count of every column that may hold the member, and to the total (last entry) */
	public long[] matchMemberHits(String member, long[] hits, int cnt) {
		long[] set = memberSet(member);
		int bit = -1;
		// Bits at or beyond hits.length - 1 are not counted, because the last entry is kept for
		// the total.
		while ((bit = nextBitLocation(set, bit)) != -1 && bit < hits.length - 1)
			hits[bit] += cnt;
		hits[hits.length - 1] += cnt;
		return hits;
	}

	public long[] matchMemberHits(String member, long[] hits) {
		return matchMemberHits(member, hits, 1);
	}

	/** keeps in the mask only the columns that may hold the member */
	public long[] matchMember(String member, long[] mask) {
		long[] set = memberSet(member);
		for (int i = 0; i < mask.length && i < words; i++)
			mask[i] &= set[i];
		return mask;
	}

	/**
	 * bit must be below words * 64. For example, bit 70 sets bit 6 of word 1.
	 */
	public long[] markBit(long[] mask, int bit) {
		mask[bit / Long.SIZE] |= 1L << (bit % Long.SIZE);
		return mask;
	}

	/** the next set bit after the given one, or -1 */
	public static int nextBitLocation(long[] mask, int after) {
		for (int bit = after + 1; bit < mask.length * Long.SIZE; bit++)
			if ((mask[bit / Long.SIZE] & (1L << (bit % Long.SIZE))) != 0L)
				return bit;
		return -1;
	}
}
