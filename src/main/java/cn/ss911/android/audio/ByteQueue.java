/*
 * Fixed-size ring buffer of bytes shared by the audio producers and the engine's reader. add
 * overwrites the oldest bytes when full. read copies out as many bytes as are asked for or
 * available. Every method is synchronized.
 */
package cn.ss911.android.audio;

public class ByteQueue {
	private byte[] buffer;
	/**
	 * start is the oldest byte, end is the next write slot, and len stays between 0 and capacity.
	 */
	private int capacity, start=0, end=0,len=0;
	private String TAG = "HYREC";

	ByteQueue(int cap) {
		this.capacity = cap;
		this.buffer = new byte[cap];
	}

	synchronized void reset() {
		this.len = 0;
		this.end = 0;
		this.start = this.end;
	}
	synchronized void add(byte[] src, int srclen) {
		if (src == null || srclen <= 0) {
			return ;
		}
		// Only the last capacity bytes of a larger write are kept: writing 70000 into 64000 skips
		// the first 6000.
		int alen = Math.min(Math.min(srclen, src.length), this.capacity);
		int srchead = Math.min(srclen, src.length) - alen; //跳过头的长度
		// With len 63000 and alen 2000, drop is 1000, so start moves forward past the 1000 oldest
		// bytes.
		int drop = Math.max(0, this.len + alen - this.capacity);

		// 队列满，丢弃头部数据
		if (drop > 0) {
			this.start = (this.start + drop) % this.capacity;
			this.len -= drop;
		}

		// 此数表示写入队列尾部的长度
		int first = Math.min(alen, this.capacity - this.end);
		System.arraycopy(src, srchead, this.buffer, this.end, first);
		// The part that does not fit before the array's end wraps to index 0.
		if (first < alen) {
			System.arraycopy(src, srchead + first, this.buffer, 0, alen - first);
		}
		this.end = (this.end + alen) % this.capacity;
		this.len += alen;
	}

	synchronized int read(byte[] dst, int dstlen) {
		int alen = Math.min(dstlen, this.len);
		if (alen <= 0) {
			return alen;
		}
		// Copies in two pieces when the data wraps past the array's end.
		int first = Math.min(alen, this.capacity - this.start);
		System.arraycopy(this.buffer, this.start, dst, 0, first);
		if (first < alen) {
			System.arraycopy(this.buffer, 0, dst, first, alen - first);
		}
		this.start = (this.start + alen) % this.capacity;
		this.len -= alen;
		return alen;
	}
}
