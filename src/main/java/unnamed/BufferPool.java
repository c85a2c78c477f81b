/*
 * Lazily creates a single pool in slot 1 of a static array; its acquireBuffer hands out one shared
 * short array and sets the acquired flag that releaseBuffer clears.
 */
package unnamed;

import java.util.Vector;

/**	
 *	Buffer pool.
 *	Hands out a single shared short buffer.
 */
public final class BufferPool {

	private static BufferPool[] instances = new BufferPool[4];
	private  short[]            buffer    = new short[10];
	private  int                flags;
	private static final int    ACQUIRED  = 0x01;
	
	public final short[] acquireBuffer() {
		// Replaces the initial 10-entry array once; later calls return the same array.
		if (buffer.length < 600)
			buffer = new short[600];
		
		flags |= ACQUIRED;
		return buffer;
	}
	
	public final void releaseBuffer() {
		flags &= ~ACQUIRED;
	}
	
	public static BufferPool getInstance(int unused) {
		BufferPool pool = instances[1];
		
		if (pool == null)
			instances[1] = pool = new BufferPool();
		
		return pool;
	}
	
	private BufferPool() {
		new Vector(10);
		flags = 0;
	}
}
