package cn.ss911.android.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ByteQueueTest {
    private static byte[] bytes(int from, int to) {
        byte[] b = new byte[to - from + 1];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    private static byte[] read(ByteQueue queue, int max) {
        byte[] out = new byte[max];
        // read returns the count it copied; Math.max keeps a negative count from making
        // Arrays.copyOf throw NegativeArraySizeException.
        return Arrays.copyOf(out, Math.max(0, queue.read(out, max)));
    }

    @Test
    public void ringKeepsTheNewestBytesInOrder() {
        ByteQueue queue = new ByteQueue(8);
        queue.add(bytes(1, 6), 6);
        assertArrayEquals(bytes(1, 4), read(queue, 4));
        // wraps round the end, then a full queue drops its oldest bytes
        queue.add(bytes(7, 12), 6);
        queue.add(bytes(13, 14), 2);
        // Bytes 5 and 6 are left from the first chunk. With 7 to 12 they fill all eight places, so
        // adding 13 and 14 drops 5 and 6.
        assertArrayEquals(bytes(7, 14), read(queue, 10));
        assertEquals(0, queue.read(new byte[4], 4));

        // a chunk over the capacity keeps its last bytes; only srclen bytes are taken
        queue.add(bytes(1, 12), 10);
        // Of bytes 1 to 10, a queue of eight keeps 3 to 10.
        assertArrayEquals(bytes(3, 10), read(queue, 8));
        queue.add(bytes(1, 3), 3);
        queue.reset();
        assertEquals(0, queue.read(new byte[4], 4));
    }
}
