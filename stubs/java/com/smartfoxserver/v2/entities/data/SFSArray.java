/* Stand-in for SmartFox 2X's SFSArray (not served): typed values in order; SFSObject sends them. */
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.List;

public class SFSArray implements ISFSArray {
    final List<Object> items = new ArrayList<>();

    public void addInt(int value) {
        items.add(value);
    }

    public void addBool(boolean value) {
        items.add(value);
    }

    public void addUtfString(String value) {
        items.add(value);
    }

    public void addSFSObject(SFSObject value) {
        items.add(value);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public Integer getInt(int index) {
        return (Integer) items.get(index);
    }

    @Override
    public String getUtfString(int index) {
        return (String) items.get(index);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
