/* Stand-in for the SmartFox 2X client's room (not served): the room the server joined it to. */
package sfs2x.client.entities;

public class Room {
    private final String name;

    public Room(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
