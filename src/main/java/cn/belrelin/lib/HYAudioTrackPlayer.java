/*
 * Plays several decoded audio files at once through ItemPlayer objects, each owning a streaming
 * AudioTrack and its own write thread. addItem asks the item for its rate, then picks a player and
 * starts it. The player's thread loops, taking one frame from each item under the list's lock,
 * averaging the frames into one buffer and writing it to the track. Items change state through the
 * volatile status field from any thread, and the write loop destroys and drops those marked
 * stopped. Pausing stops the players but leaves each item's stream position, so a later play
 * continues from the next frame.
 */
package cn.belrelin.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import io.kvh.media.amr.AmrDecoder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Mixes several AMR or MP3 files into mono 16-bit PCM; items at 16000 Hz or less go to one track,
 * higher rates to a 44100 Hz track created on first use. Each item's frames are mixed down to mono
 * and resampled to its track's rate.
 */
public class HYAudioTrackPlayer {
    private static String TAG = "HYAudioTrackPlayer";

    public HYAudioTrackPlayer() {
        player16000 = new ItemPlayer(16000, AudioFormat.CHANNEL_OUT_MONO);
    }

    /**
     * Called from readFramePcmBuf when an item's file has no more frames, just before the item
     * stops itself, on whichever thread is reading.
     */
    public interface ItemOnFinish {
        public void onFinish();
    }

    /**
     * One file being played: its open stream, its decoder state and rate, and the player it
     * belongs to once added.
     */
    public class TrackItem {
        public volatile int status = 1; //  1:播放 2:暂停 3:停止
        private InputStream ins = null;
        /**
         * Native AMR decoder handle from init; it is passed to every decode and released through
         * exit in destroy.
         */
        private long mDecoderState = 0;
        public String subfix = "amr";
        private Bitstream bitstream = null;
        private Decoder mDecoder = null;
        public ItemPlayer parent = null;
        /**
         * 0 until known: set to 8000 for AMR in the constructor, and for MP3 from the first
         * decoded frame.
         */
        private int sampleRate = 0;
        private String filePath = "";
        private ItemOnFinish itemOnFinish = null;

        public TrackItem(String filePath, ItemOnFinish onFinish) {
            this.filePath = filePath;
            itemOnFinish = onFinish;
            // Takes the text after the last '.', lower-cased; a path without a dot yields the
            // whole path, which matches neither type, so readFramePcmBuf returns no data for it.
            subfix = filePath.substring(filePath.lastIndexOf(".") + 1);
            subfix = subfix.toLowerCase();
            Log.d(TAG, "item subfix:" + subfix);
            if ("amr".equals(subfix)) {
                mDecoderState = io.kvh.media.amr.AmrDecoder.init();
                // Narrowband AMR, as read below: 8000 Hz mono, 160 samples per frame.
                sampleRate = 8000;
            } else if ("mp3".equals(subfix)) {
                mDecoder = new Decoder();
            }
        }

        public int getSampleRate() {
            // An MP3 rate is known only after a frame is decoded, so one frame is read here and
            // its samples are discarded; a paused or stopped item reads nothing and reports 0.
            if (sampleRate == 0) {
                readFramePcmBuf();
                if (bitstream != null) {
                    bitstream.header_pos();
                }
            }
            return sampleRate;
        }

        /**
         * Called once the item leaves its player's list, by removeItem or by the write loop;
         * errors while closing are printed and ignored.
         */
        public void destroy() {
            try {
                Log.d(TAG, "TrackItem destroy ~");
                if ("amr".equals(subfix)) {
                    io.kvh.media.amr.AmrDecoder.exit(mDecoderState);
                }
                if (bitstream != null) {
                    bitstream.close();
                    bitstream = null;
                }
                if (ins != null) {
                    ins.close();
                    ins = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void stop() {
            // A second stop returns here, so removal is requested once.
            if (status == 3) {
                Log.d(TAG, "TrackItem already stoped ~");
                return;
            }
            Log.d(TAG, "TrackItem stop ~");
            status = 3;
            // While the parent is playing, removeItem leaves the item listed and the write loop
            // destroys it on its next pass.
            if (parent != null) {
                parent.removeItem(this);
            }
        }

        public void pause() {
            // Takes effect at the next read: readFramePcmBuf returns null while status is not 1,
            // and the item stays in its player's list.
            status = 2;
        }

        public void resume() {
            // Only a paused item goes back to playing; a stopped one stays stopped.
            if (status == 2) {
                status = 1;
            }
        }

        /**
         * Decodes the next frame into mono PCM at the parent track's rate, opening the file on the
         * first call. Returns null when paused or stopped, at the end of the file, or on a
         * rejected frame. The item stops itself at the end of the file and on any exception.
         */
        public short[] readFramePcmBuf() {
            short[] pcmBuf = null;
            try {
                if (status != 1) {
                    return null;
                }
                if ("amr".equals(subfix)) {
                    if (ins == null) {
                        ins = new FileInputStream(filePath);
                        // Skips the 6-byte file header that precedes the first frame.
                        ins.skip(6);
                    }
                    byte[] header = new byte[1];
                    if (ins.read(header, 0, 1) != -1) {
                        // The frame type sits in bits 3 to 6 of the frame's first byte: for 0x3C,
                        // 0x3C >> 3 is 7, and BLOCK_SIZE[7] gives 31 bytes to read after it; the
                        // mask also clears the sign bits that >> copies from a negative byte.
                        int blockIndex = (header[0] >> 3) & 0x0f;
                        if (blockIndex < 0 || blockIndex > 0x0F) {
                            Log.d(TAG, "TrackItem invalid blockIndex:" + blockIndex);
                            return null;
                        }
                        int blockSize = BLOCK_SIZE[blockIndex];
                        // A 0 entry rejects that type: the call returns null without stopping, and
                        // the next call reads the following byte as a header.
                        if (blockSize == 0) {
                            Log.d(TAG, "TrackItem blockSize is 0");
                            return null;
                        }
                        Log.d(TAG, "TrackItem blockSize:" + blockSize);
                        // The decoder takes the header byte followed by the payload, so the block
                        // is one byte longer than the payload.
                        byte[] inblock = new byte[blockSize + 1];
                        inblock[0] = header[0];
                        if (ins.read(inblock, 1, blockSize) != -1) {
                            pcmBuf = new short[PCM_FRAME_SIZE];
                            io.kvh.media.amr.AmrDecoder.decode(mDecoderState, inblock, pcmBuf);
                        } else {
                            Log.d(TAG, "TrackItem amr finished");
                            // When reached from the write loop, the callback runs on the write
                            // thread while it holds the list's lock.
                            itemOnFinish.onFinish();
                            this.stop();
                        }
                    } else {
                        Log.d(TAG, "TrackItem amr finished");
                        itemOnFinish.onFinish();
                        this.stop();
                    }
                } else if ("mp3".equals(subfix)) {
                    if (ins == null && bitstream == null) {
                        // Paths starting with "@assets/" are opened from the app's assets after
                        // those 8 characters are stripped; openFd works only for assets stored
                        // uncompressed.
                        if (filePath.startsWith("@assets/")) {
                            ins =
                                Cocos2dxActivity.getContext().getAssets().openFd(filePath.substring(8))
                                    .createInputStream();
                        } else {
                            ins = new FileInputStream(filePath);
                        }
                        bitstream = new Bitstream(ins);
                    }
                    // readFrame returns null at the end of the stream, which ends the item below.
                    Header frameHeader = bitstream.readFrame();
                    if (frameHeader != null) {
                        SampleBuffer output = (javazoom.jl.decoder.SampleBuffer) mDecoder.decodeFrame(frameHeader, bitstream);
                        Log.d(TAG, "f:" + output.getSampleFrequency() + " c:" + output.getChannelCount() + " l:" + output.getBufferLength());
                        // The rate of the first frame is kept for the whole file.
                        if (sampleRate == 0) {
                            sampleRate = output.getSampleFrequency();
                        }
                        // Only the first getBufferLength samples of the decoder's buffer are
                        // valid, so the copy stops there.
                        pcmBuf = Arrays.copyOf(output.getBuffer(), output.getBufferLength());
                        // Stereo samples are interleaved; the tracks are mono.
                        if (output.getChannelCount() == 2) {
                            short[] mono = new short[pcmBuf.length / 2];
                            for (int i = 0; i < mono.length; i++) {
                                // Each pair is summed as int, so it cannot overflow: 30000 and
                                // 20000 give 25000.
                                mono[i] = (short) ((pcmBuf[2 * i] + pcmBuf[2 * i + 1]) / 2);
                            }
                            pcmBuf = mono;
                        }
                        // closeFrame releases the current frame so that the next readFrame moves
                        // to the following one.
                        bitstream.closeFrame();
                    } else {
                        Log.d(TAG, "TrackItem mp3 finished");
                        itemOnFinish.onFinish();
                        this.stop();
                    }
                }
                if (pcmBuf != null && parent != null) {
                    // Converts to the rate of the track the frame is mixed into; before the item
                    // joins a player, parent is null and the frame keeps its own rate.
                    pcmBuf = resample(pcmBuf, sampleRate, parent.audioTrack.getSampleRate());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failing item is stopped so that its player drops it instead of retrying it on
                // every pass.
                this.stop();
            }
            return pcmBuf;
        }

        /** Resamples mono PCM from one rate to another, taking the nearest earlier sample. */
        private short[] resample(short[] pcm, int from, int to) {
            if (from == to) {
                return pcm;
            }
            // Length scales by to/from, computed in long to avoid overflow: 160 samples from 8000
            // to 16000 Hz give 320, each input used twice; 1152 samples from 48000 to 44100 Hz
            // give 1058.
            short[] out = new short[(int) ((long) pcm.length * to / from)];
            for (int i = 0; i < out.length; i++) {
                out[i] = pcm[(int) ((long) i * from / to)];
            }
            return out;
        }
    }

    /**
     * Mixes the items of one sample rate into one mono 16-bit AudioTrack from a dedicated write
     * thread. play starts the thread and stop ends it, and the thread also stops the player by
     * itself once the list is empty.
     */
    public class ItemPlayer implements Runnable {
        private AudioTrack audioTrack = null;
        private ArrayList<TrackItem> items = null;
        /**
         * The only thread allowed to write; any other thread still in run sees it is not this one
         * and leaves the loop.
         */
        private volatile Thread writeThread = null;
        private volatile boolean isPlaying = false;
        /**
         * True only while the write thread stops its own player; play calls during that time are
         * ignored.
         */
        private volatile boolean isStoping = false;

        public ItemPlayer(int sampleRate, int channelConfig) {
            items = new ArrayList<>();
            int sampleBit = AudioFormat.ENCODING_PCM_16BIT;
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, sampleBit);
            Log.d(TAG, "minBufferSize = " + minBufferSize);
            // Streaming track with the minimum buffer for this format, so each write blocks until
            // the track can take the frame.
            audioTrack =
                new AudioTrack(
                    AudioManager.STREAM_MUSIC, sampleRate, channelConfig, sampleBit, minBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
            Log.d(TAG, "initAudioTrack over ");
        }

        public void addItem(TrackItem item) {
            // parent is set before the item is listed, so every frame the loop reads is already at
            // this track's rate.
            item.parent = this;
            synchronized (items) {
                items.add(item);
            }
            // Starts the track and a write thread if this player was idle.
            play();
        }

        /**
         * While playing, stopped items stay in the list and the write loop destroys and removes
         * them; otherwise they are destroyed and removed here.
         */
        public void removeItem(TrackItem item) {
            synchronized (items) {
                if (isPlaying) {
                    return;
                }
                items.remove(item);
                item.destroy();
            }
        }

        public void play() {
            Log.d(TAG, "ItemPlayer play");
            if (isStoping) {
                Log.d(TAG, "ItemPlayer isStoping not play!");
                return;
            }
            // Only an idle player starts; play on a running player does nothing.
            if (!isPlaying && audioTrack != null) {
                Log.d(TAG, "ItemPlayer play 2");
                isPlaying = true;
                audioTrack.play();
                if (writeThread != null) {
                    // The old thread is only interrupted; it exits once it is no longer writeThread.
                    writeThread.interrupt();
                }
                writeThread = new Thread(this);
                writeThread.start();
            }
        }

        /**
         * Ends the write thread by clearing writeThread, then pauses and flushes the track, which
         * drops audio written but not yet played; items keep their status and positions.
         */
        public void stop() {
            Log.d(TAG, "ItemPlayer stop");
            if (writeThread != null) {
                writeThread.interrupt();
                writeThread = null;
            }
            if (isPlaying && audioTrack != null) {
                Log.d(TAG, "ItemPlayer pause");
                isPlaying = false;
                audioTrack.pause();
                audioTrack.flush();
            }
            // Reset here, so the flag covers only the write thread's own call to stop.
            isStoping = false;
        }

        @Override
        public void run() {
            try {
                // Items are read under the list's lock, so a replaced thread ends its pass before
                // the new one reads.
                while (isPlaying && writeThread == Thread.currentThread()) {
                    if (items.size() > 0) {
                        Log.d(TAG, "start write in thread");
                        // 读取数据
                        int mixerLength = 0;
                        boolean hasData = false;
                        ArrayList<short[]> frames = new ArrayList<short[]>();
                        synchronized (items) {
                            // Stopped items are destroyed and removed before reading, under the
                            // same lock that removeItem takes.
                            for (int i = 0; i < items.size(); i++) {
                                TrackItem item = items.get(i);
                                if (item.status == 3) {
                                    Log.d(TAG, "remove TrackItem in list");
                                    item.destroy();
                                    items.remove(item);
                                }
                            }
                            int mixerSize = items.size();
                            for (int i = 0; i < mixerSize; i++) {
                                // One frame from each item per pass; an item that stops itself
                                // during this read is removed on the next pass.
                                short[] pcm = items.get(i).readFramePcmBuf();
                                if (pcm != null) {
                                    frames.add(pcm);
                                    if (pcm.length > mixerLength) {
                                        mixerLength = pcm.length;
                                    }
                                    hasData = true;
                                }
                            }
                        }
                        if (hasData) {
                            short[] mixedData = new short[mixerLength];
                            // Each output sample averages the frames long enough to reach it: with
                            // frames of 160 and 320 samples, indexes below 160 average two values
                            // and the rest copy the longer frame; mixerNum is never 0 because
                            // mixerLength is the longest frame's length.
                            for (int i = 0; i < mixerLength; i++) {
                                int mixerNum = 0;
                                float sample = 0;
                                for (int j = 0; j < frames.size(); j++) {
                                    short[] pcm = frames.get(j);
                                    if (i < pcm.length) {
                                        mixerNum++;
                                        sample += pcm[i];
                                    }
                                }
                                sample = sample / mixerNum;
                                if (sample > 32768) {
                                    sample = 32768;
                                } else if (sample < -32768) {
                                    sample = -32768;
                                }
                                mixedData[i] = (short) sample;
                            }
                            Log.d(TAG, "write mixed data:" + mixedData.length);
                            // In streaming mode write blocks until the track takes the data, which
                            // paces the loop to playback.
                            audioTrack.write(mixedData, 0, mixedData.length);
                        } else {
                            Log.d(TAG, "not have data sleep 100ms");
                            // Reached when every item is paused or gave no frame;
                            // SystemClock.sleep ignores interrupts, so a stop takes effect after
                            // the sleep.
                            SystemClock.sleep(100);
                        }
                    } else {
                        Log.d(TAG, "items size is 0");
                        // No items left: the thread stops its own player; a later addItem starts a
                        // new thread. The list is checked again under its lock, so an item added
                        // meanwhile keeps the thread running.
                        synchronized (items) {
                            if (items.isEmpty()) {
                                isStoping = true;
                                this.stop();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Stops the player, so that the next play starts a new thread.
                if (writeThread == Thread.currentThread()) {
                    this.stop();
                }
            }
        }
    }

    /**
     * player16000 exists from construction; player44100 is created by the first item above 16000
     * Hz and kept afterwards.
     */
    private ItemPlayer player16000 = null;
    private ItemPlayer player44100 = null;

    public void addItem(TrackItem item) {
        // Called before the item has a parent, so an MP3 rate comes from one frame at the file's
        // own rate. 8000 Hz AMR and any rate up to 16000 Hz go to the 16000 Hz track and are
        // resampled up; 22050 Hz goes to the 44100 Hz track.
        if (item.getSampleRate() <= 16000) {
            player16000.addItem(item);
        } else {
            if (player44100 == null) {
                Log.e("ss911","create player44100");
                player44100 = new ItemPlayer(44100, AudioFormat.CHANNEL_OUT_MONO);
            }
            player44100.addItem(item);
        }
    }

    /**
     * 1 playing, 2 paused, 3 stopped; only resume reads it.
     */
    private int status = 1;

    public void play() {
        status = 1;
        player16000.play();
        if (player44100 != null) {
            player44100.play();
        }
    }

    public void stop() {
        // Items are stopped before their players: a playing player leaves them listed and its loop
        // destroys them when it next runs, while an idle player destroys them at once.
        status = 3;
        stopItems(player16000);
        player16000.stop();
        if (player44100 != null) {
            stopItems(player44100);
            player44100.stop();
        }
    }

    /** Stops every item of the player, so that its write loop drops them. */
    private void stopItems(ItemPlayer player) {
        synchronized (player.items) {
            // Iterates a copy because item.stop may remove the item from player.items; the lock is
            // reentrant, so removeItem can take it again.
            for (TrackItem item : new ArrayList<>(player.items)) {
                item.stop();
            }
        }
    }

    public void pause() {
        status = 2;
        // Stopping the players flushes queued audio, but the items keep status 1 and their
        // streams, so play continues each item from its next frame.
        player16000.stop();
        if (player44100 != null) {
            player44100.stop();
        }
    }

    public void resume() {
        // Only a pause is undone; after stop the items are already stopped.
        if (status == 2) {
            play();
        }
    }

    /**
     * Payload bytes that follow the header byte, indexed by the frame type read in
     * readFramePcmBuf; an entry of 0 makes that type return no data.
     */
    final int[] BLOCK_SIZE = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final int PCM_FRAME_SIZE = 160; // 8khz 8000*0.02=160
}
