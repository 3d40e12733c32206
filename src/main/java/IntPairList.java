/**
 * Growable pair of parallel int arrays, keys and values, that accepts inserts at any index. The
 * arrays are public, so callers read entries directly up to size(), and capacity grows to the
 * needed size plus 250.
 */
public class IntPairList
{
	private int capacity;
	private int size;
	private final int defaultCapacity = 750;
	private final int growStep = 250;

	public IntPairList(int initialCapacity)
	{
		allocate( initialCapacity);
	}

	public IntPairList()
	{
		allocate( defaultCapacity);
	}
	
	private void allocate(int capacity)
	{
		this.capacity = capacity;
		this.keys = new int[capacity];
		this.values = new int[capacity];
		this.size = 0;
	}

	private void ensureCapacity(int minCapacity)
	{
		if ( minCapacity > capacity)
		{
			int oldCapacity = capacity;
			capacity = minCapacity + growStep;
			int[] newKeys = new int[capacity];
			System.arraycopy( keys, 0, newKeys, 0, oldCapacity);
			keys = null;
			keys = newKeys;
			int[] newValues = new int[capacity];
			System.arraycopy( values, 0, newValues, 0, oldCapacity);
			values = null;
			values = newValues;
		}
	}

	public int size()
	{
		return size;
	}
	
	public void add(int key, int value, int index)
	{
		// An index past size is allowed: with size 3, index 5 grows capacity if needed and sets
		// size to 6, leaving slots 3 and 4 with whatever they held.
		ensureCapacity(Math.max(index, size) + 1);
		if ( index < size)
		{
			// Shifts the entries from index onward up by one to open the slot.
			System.arraycopy( keys, index, keys, index + 1, size - index);
			System.arraycopy( values, index, values, index + 1, size - index);
		}
		keys[index] = key;
		values[index] = value;
		size = Math.max(index + 1, size + 1);
	}
	
	public void add(int key, int value)
	{
		add( key, value, size);
	}
	
	public void trimToSize()
	{
		// Shrinks both arrays to exactly size; the next add then grows them to size + 1 + 250.
		if ( size < capacity)
		{
			capacity = size;
			int[] newKeys = new int[capacity];
			System.arraycopy( keys, 0, newKeys, 0, size);
			keys = null;
			keys = newKeys;
			int[] newValues = new int[capacity];
			System.arraycopy( values, 0, newValues, 0, size);
			values = null;
			values = newValues;
		}
	}

	/** The keys in the list. */
	public int[] keys;

	/** Indexed values accompanying the keys. */
	public int[] values;
}
