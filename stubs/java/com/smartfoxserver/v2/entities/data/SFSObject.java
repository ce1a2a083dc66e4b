/*
 * Stand-in for SmartFox 2X's SFSObject (not served): typed values by key (bool, int, UTF string,
 * array, object) and the binary form in which the stand-in client and game server send them.
 * Plain Java, so the stand-in server runs without Android.
 */
package com.smartfoxserver.v2.entities.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SFSObject {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public void putBool(String key, boolean value) {
        data.put(key, value);
    }

    public void putInt(String key, int value) {
        data.put(key, value);
    }

    public void putUtfString(String key, String value) {
        data.put(key, value);
    }

    public void putSFSArray(String key, ISFSArray value) {
        data.put(key, value);
    }

    public void putSFSObject(String key, SFSObject value) {
        data.put(key, value);
    }

    public Set<String> getKeys() {
        return data.keySet();
    }

    /** The value kept under key, as it is. */
    public Object getClass(String key) {
        return data.get(key);
    }

    public Boolean getBool(String key) {
        return (Boolean) data.get(key);
    }

    public Integer getInt(String key) {
        return (Integer) data.get(key);
    }

    public String getUtfString(String key) {
        return (String) data.get(key);
    }

    public ISFSArray getSFSArray(String key) {
        return (ISFSArray) data.get(key);
    }

    public SFSObject getSFSObject(String key) {
        return (SFSObject) data.get(key);
    }

    @Override
    public String toString() {
        return data.toString();
    }

    public byte[] toBinary() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes), this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static SFSObject newFromBinaryData(byte[] binary) {
        try {
            return (SFSObject) read(new DataInputStream(new ByteArrayInputStream(binary)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One value: a type byte, then the value; arrays and objects give their size first. */
    static void write(DataOutputStream out, Object value) throws IOException {
        // Letter type tags and int sizes are this stub's own byte layout, not the serialized form
        // SmartFox uses, which tags types by number, so only bytes written by this stub read back
        // as intended.
        if (value instanceof Boolean) {
            out.writeByte('b');
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            out.writeByte('i');
            out.writeInt((Integer) value);
        } else if (value instanceof String) {
            out.writeByte('s');
            out.writeUTF((String) value);
        } else if (value instanceof SFSArray) {
            out.writeByte('a');
            out.writeInt(((SFSArray) value).size());
            for (Object o : ((SFSArray) value).items) {
                write(out, o);
            }
        } else {
            out.writeByte('o');
            Map<String, Object> map = ((SFSObject) value).data;
            out.writeInt(map.size());
            for (Map.Entry<String, Object> e : map.entrySet()) {
                out.writeUTF(e.getKey());
                write(out, e.getValue());
            }
        }
    }

    static Object read(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 'b':
                return in.readBoolean();
            case 'i':
                return in.readInt();
            case 's':
                return in.readUTF();
            case 'a':
                SFSArray array = new SFSArray();
                for (int n = in.readInt(); n > 0; n--) {
                    array.items.add(read(in));
                }
                return array;
            default:
                SFSObject object = new SFSObject();
                for (int n = in.readInt(); n > 0; n--) {
                    object.data.put(in.readUTF(), read(in));
                }
                return object;
        }
    }
}
