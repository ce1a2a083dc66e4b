/*
 * Stand-in for the KTV API's generated protobuf class of its lyric-time message, written by hand on
 * protobuf-java: LrcTime { MsgType type = 1; int64 ts = 3; string songId = 4; } in the protobuf
 * wire format; other fields are skipped when read.
 */
package io.agora.ktvapi;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class LrcTimeOuterClass {
    private LrcTimeOuterClass() {
    }

    public enum MsgType {
        UNKNOWN_TYPE(0), LRC_TIME(1000);

        private final int number;

        MsgType(int number) {
            this.number = number;
        }

        /**
         * An unknown number gives UNKNOWN_TYPE here. A generated proto3 enum's forNumber gives
         * null instead, and the message's getType gives UNRECOGNIZED.
         */
        static MsgType forNumber(int number) {
            return number == LRC_TIME.number ? LRC_TIME : UNKNOWN_TYPE;
        }
    }

    public static final class LrcTime {
        private static final int TYPE_TAG = 1 << 3;
        private static final int TS_TAG = 3 << 3;
        private static final int SONG_ID_TAG = 4 << 3 | 2;

        private final MsgType type;
        private final long ts;
        private final String songId;

        /**
         * Built directly through this public constructor, where a generated protobuf message is
         * built through newBuilder().
         */
        public LrcTime(MsgType type, long ts, String songId) {
            this.type = type;
            this.ts = ts;
            this.songId = songId;
        }

        public MsgType getType() {
            return type;
        }

        public long getTs() {
            return ts;
        }

        public String getSongId() {
            return songId;
        }

        public static LrcTime parseFrom(byte[] data) throws InvalidProtocolBufferException {
            CodedInputStream in = CodedInputStream.newInstance(data);
            MsgType type = MsgType.UNKNOWN_TYPE;
            long ts = 0;
            String songId = "";
            try {
                for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                    if (tag == TYPE_TAG) {
                        type = MsgType.forNumber(in.readEnum());
                    } else if (tag == TS_TAG) {
                        ts = in.readInt64();
                    } else if (tag == SONG_ID_TAG) {
                        songId = in.readString();
                    } else {
                        in.skipField(tag);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return new LrcTime(type, ts, songId);
        }

        public byte[] toByteArray() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            try {
                if (type != MsgType.UNKNOWN_TYPE) {
                    out.writeEnum(1, type.number);
                }
                if (ts != 0) {
                    out.writeInt64(3, ts);
                }
                if (!songId.isEmpty()) {
                    out.writeString(4, songId);
                }
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }
    }
}
