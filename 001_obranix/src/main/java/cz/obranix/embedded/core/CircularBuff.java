/*
 * Fixed-size ring of Object slots whose capacity is a power of two, so indexes wrap with a bit
 * mask instead of a modulo. head is the next write slot and tail the oldest element. The full flag
 * tells a full ring from an empty one when head == tail. push overwrites the oldest element once
 * the ring is full. pop, getAt, copy and move read from tail toward head. unroll walks the raw
 * slots from head. None of the methods synchronize, so callers that share an instance must
 * coordinate access.
 */
package cz.obranix.embedded.core;

import java.security.InvalidParameterException;

public class CircularBuff {

    /**
     * Each constant is one less than a power of two; capacity is mask + 1, so SIZE_8 = 0x07 gives
     * 8 slots, and (i + 1) & 0x07 wraps 7 back to 0.
     */
    public static final int SIZE_8    = 0x07;
    public static final int SIZE_16   = 0x0F;
    public static final int SIZE_32   = 0x1F;
    public static final int SIZE_64   = 0x3F;
    public static final int SIZE_128  = 0x7F;
    public static final int SIZE_256  = 0xFF;
    public static final int SIZE_512  = 0x1FF;
    // Takze skutocna max kapacita bude 512 objektov


    private final int sizeMask;
    
    public final int capacity;
	private int head;
	private int tail;
	/**
	 * Needed because head == tail occurs both when empty and when full; isEmpty, size and free all
	 * consult it.
	 */
	private boolean full;
	private Object[] buff;

	public CircularBuff(int szMask) {
        switch (szMask) {
            case SIZE_8:
            case SIZE_16:
            case SIZE_32:
            case SIZE_64:
            case SIZE_128:
            case SIZE_256:
            case SIZE_512:
                break;
            default:
                // Only the seven all-ones masks are accepted; a value such as 10 would break the &
                // wrap, so it is rejected.
                throw new InvalidParameterException();                
        }       
        sizeMask = szMask;
        capacity = sizeMask + 1;
		buff = new Object[capacity];
	}
    
    public int getRawHead() {
        return head;
    }
    
    public int getRawTail() {
        return tail;
    }
    
    public Object[] getRawBuff() {
        return buff;
    }
    
    public Object peekRawHead() {
        return buff[head];
    }

	public void clear() {
	    tail = 0;
	    head = 0;
	    full = false;
        for (int i = 0; i < capacity; i++) {
            buff[i] = null;
        }   
	}

	public void push(Object val) {
	    // When full, tail moves first, dropping the oldest element, and then its slot is
	    // overwritten. Example with capacity 8, head = tail = 3: tail becomes 4, buff[3] = val,
	    // head becomes 4, and full stays true.
	    if (full) {
	        tail = (tail+1) & sizeMask;
	    }
	    buff[head] = val;
	    head = (head+1) & sizeMask;
	    full = (head == tail);
	}

	public Object pop() {
	    if (isEmpty()) return null;
	    Object result = buff[tail];
	    buff[tail] = null;
	    tail = (tail+1) & sizeMask;
	    full = false;
		return result;
	}
    
    // Pozor pri tejto metode je index ralizovany ako turajsi index + offset. Cize index 0 = tail,
    //index 1 = tail + 1 ... index capacity-1 = head -1. Hodnota index == capacity nema vyznam.
    public Object getAt(int index) {
        // Valid indexes are 0 to size() - 1, counted from tail, so an empty ring rejects every
        // index.
        if (index < 0 || size() <= index) {
            throw new IndexOutOfBoundsException("Size: "+size()+", index: "+index+".");        
        } 
        return buff[(tail + index) & sizeMask];	    
    }

    // Pozor pri tejto metode je index ralizovany ako turajsi index + offset. Cize index 0 = tail,
    //index 1 = tail + 1 ... index capacity-1 = head -1. Hodnota index == capacity nema vyznam.
    public void putAt(int index, Object obj) {
        // index == size() is allowed and appends through push, which can also evict the oldest
        // element if the ring is already full.
        if (index < 0 || size() < index) {
            throw new IndexOutOfBoundsException("Size: "+size()+", index: "+index+".");        
        } 
        if (size() == index) {
            push(obj);
        } else {
            buff[(tail + index) & sizeMask] = obj;
        }
    }

    public boolean isFull() {
	    return full;
	}
    
    /**
     * True when the ring is full or the stored run wraps past the array end (head < tail); unroll
     * uses this to decide whether to start from head.
     */
    public boolean isFilled() {
        return full || head < tail;
    }

	public boolean isEmpty() {
	    return head == tail && !full;
	}
	
	// vrati pocet aktualne vyplnenych prvkov; max. capacity
	public int size() {
	    if (full) return capacity;
		// Wrapped case example: capacity 8, tail = 6, head = 2 gives 8 - 6 + 2 = 4 elements (slots
		// 6, 7, 0, 1).
		if (tail <= head) return head - tail;
		return capacity - tail + head;
	}
	
	// vrati pocet volnych prvkov v bufferi; max. capacity
	public int free() {
    	if (full) return 0;
	    // Example: head = 2, tail = 6 leaves slots 2 to 5 free, which is 4.
	    if (head < tail) return tail - head;
	    return capacity - head + tail;
	}
	
    // Vrati pocet prekopirovanych prvkov
	public int copy(Object[] dst) {
        int dstPos = 0;        
		if (isEmpty()) return dstPos;
		if (tail < head) {
		    for (int i = tail; i < head; i++) {
                dst[dstPos] = buff[i];
                dstPos++;		        
		    }
		} else {
		    for (int i = tail; i < capacity; i++) {
                dst[dstPos] = buff[i];
                dstPos++;               
            }		
            for (int i = 0; i < head; i++) {
                dst[dstPos] = buff[i];
                dstPos++;               
            }
		}
		return dstPos;
	}

    // Vrati pocet prekopirovanych prvkov
	public int move(Object[] dst) {
	    // Unlike clear, this resets the indexes without nulling the slots, so old references stay
	    // in buff until overwritten.
	    final int result = copy(dst);
        tail = 0;
        head = 0;
        full = false;
		return result;
	}
    
    // Vrati pocet prekopirovany prvkov
    public int unroll(Object[] dst) {
        // Ignores tail: when filled, it copies every slot from head to the array end and then 0 to
        // head - 1; otherwise it copies only slots 0 to head - 1.
        int dstPos = 0;    
        if (isFilled()) {
            for (int i = head; i < capacity; i++) {
                dst[dstPos] = buff[i];
                dstPos++;
            }
        }
        for (int i = 0; i < head; i++) {
            dst[dstPos] = buff[i];
            dstPos++;
        }
        return dstPos;
    }
	
}
