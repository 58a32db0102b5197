/*
 * Fixed-size ring of bytes. Writes append at tail and wrap to the start, overwriting the oldest
 * bytes once the ring is full. head marks logical index 0, and translateIndex maps logical indexes
 * to physical positions for get and getShort. count grows with each write and stops at capacity;
 * from then on head follows tail, so reads start at the oldest byte.
 */
package com.ls.iris.common.util;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CircularByteBuffer implements Serializable {

  private static final long serialVersionUID = 7535470655818149486L;
  private static final String TAG = LogUtils.getTag(CircularByteBuffer.class);

  private ByteBuffer buffer;

  private int capacity;
  private int count;
  private int head = 0, tail = 0;

  public CircularByteBuffer(int capacity) {
    super();
    if (capacity == 0) {
      LogUtils.logWarning(TAG, "Creating circular buffer with 0 capacity");
    }

    this.capacity = capacity;
    this.buffer = ByteBuffer.allocate(this.capacity);
    // Native order decides how getShort combines two adjacent bytes.
    buffer.order(ByteOrder.nativeOrder());
  }

  public byte get(int index) {
    checkIndex(index);
    return buffer.get(translateIndex(index));
  }

  public int getCapacity() {
    return this.capacity;
  }

  public void write(byte[] data) {
    // Without this early return, advanceTail would take a modulo by zero.
    if (capacity == 0)
      return;

    ((Buffer) buffer).position(tail);
    int bufferLeft = capacity - (tail);
    if (bufferLeft > buffer.remaining())
      LogUtils.logWarning(TAG, "Buffer left is greater than remaining");

    int part1 = data.length;
    // Example: with capacity 8 and tail 6, writing 4 bytes puts 2 bytes at positions 6 and 7 and
    // tail wraps to 0. part2 then writes 2 bytes at 0 and 1, and tail ends at 2.
    if (bufferLeft < part1) {
      part1 = bufferLeft;
    }

    buffer.put(data, 0, part1);
    count += part1;
    advanceTail(part1);

    // the remainder wraps around to the start of the buffer
    int part2 = data.length - part1;
    if (part2 > 0) {
      ((Buffer) buffer).position(tail);
      buffer.put(data, part1, part2);
      count += part2;
      advanceTail(part2);
    }

    // Once the ring is full, the next write position holds the oldest byte, so head moves there.
    if (count >= capacity) {
      count = capacity;
      head = tail;
    }
  }

  public int getCount() {
    return count;
  }

  public short getShort(int index) {
    int idx = -1;
    try {
      idx = translateIndex(index);
      return buffer.getShort(idx);
    } catch (IndexOutOfBoundsException e) {
      LogUtils.error(TAG, "Faulty idx: " + index + " translated as " + idx + " Count: " + count + " Head: " + head + " Tail:  " + tail);
      throw e;
    }
  }

  protected void checkIndex(int index) {
    if (index < 0
        || index >= capacity)
      throw new ArrayIndexOutOfBoundsException("Index: " + index + " Count: " + count);
  }

  public boolean isEmpty() {
    return (count == 0);
  }

  protected int translateIndex(int index) {
    // Example: with head 5 and capacity 8, index 4 gives 9 % 8 = 1.
    int idx = head + index;
    if (idx >= capacity)
      idx = idx % capacity;
    return idx;
  }

  protected void advanceTail(int amount) {
    tail = (tail + amount) % capacity;
  }
}
