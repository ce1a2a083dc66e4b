/*
 * Stand-in for the host's media framework as MediaMetadataRetriever reads it: a Robolectric shadow
 * (registered for the whole build in src/test/resources/robolectric.properties) that reads a local
 * file's length, METADATA_KEY_DURATION in ms, from the file itself: WAV as its data length over its
 * byte rate, AMR (narrow or wide band) as 20 ms a frame, anything else as MP3, the sum of its
 * frames' lengths. Other keys, and a missing or unreadable file, give null.
 */
package host.media;

import android.media.MediaMetadataRetriever;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    /** Bytes after an AMR frame's header byte, by frame type (bits 3-6 of that byte). */
    private static final int[] AMR_NB = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};
    private static final int[] AMR_WB = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        // This only stores the path. The real setDataSource throws IllegalArgumentException at
        // once for a file it cannot open; here such a file only later gives null.
        this.path = path;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            in.mark(12);
            byte[] head = new byte[12];
            String text = new String(head, 0, in.readNBytes(head, 0, 12), StandardCharsets.ISO_8859_1);
            in.reset();
            long ms;
            if (text.startsWith("RIFF") && text.startsWith("WAVE", 8)) {
                ms = wavMs(new DataInputStream(in));
            } else if (text.startsWith("#!AMR\n")) {
                ms = amrMs(in, 6, AMR_NB);
            } else if (text.startsWith("#!AMR-WB\n")) {
                ms = amrMs(in, 9, AMR_WB);
            } else {
                ms = mp3Ms(in);
            }
            return ms > 0 ? String.valueOf(ms) : null;
        } catch (IOException | BitstreamException | RuntimeException e) {
            return null;
        }
    }

    /** The chunks after the RIFF header: "fmt " holds the byte rate, "data" the samples. */
    private static long wavMs(DataInputStream in) throws IOException {
        in.readFully(new byte[12]);
        int byteRate = 0;
        while (true) {
            byte[] id = new byte[4];
            in.readFully(id);
            String name = new String(id, StandardCharsets.ISO_8859_1);
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            if ("data".equals(name)) {
                return byteRate > 0 ? size * 1000 / byteRate : 0;
            }
            byte[] body = new byte[(int) (size + (size & 1))];
            in.readFully(body);
            if ("fmt ".equals(name)) {
                byteRate = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
            }
        }
    }

    /** Counts the whole frames after the header. */
    private static long amrMs(InputStream in, int headerSize, int[] sizes) throws IOException {
        in.readNBytes(headerSize);
        long frames = 0;
        for (int b; (b = in.read()) != -1; frames++) {
            int size = sizes[(b >> 3) & 0x0f];
            if (in.readNBytes(size).length < size) {
                break;
            }
        }
        return frames * 20;
    }

    private static long mp3Ms(InputStream in) throws BitstreamException {
        Bitstream bitstream = new Bitstream(in);
        float ms = 0;
        for (Header h; (h = bitstream.readFrame()) != null; bitstream.closeFrame()) {
            ms += h.ms_per_frame();
        }
        return Math.round(ms);
    }
}
