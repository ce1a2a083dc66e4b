/* Stand-in for SmartFox 2X's ISFSArray (not served): an array of typed values (see SFSArray). */
package com.smartfoxserver.v2.entities.data;

public interface ISFSArray {
    int size();

    Object getElementAt(int index);

    Integer getInt(int index);

    String getUtfString(int index);
}
