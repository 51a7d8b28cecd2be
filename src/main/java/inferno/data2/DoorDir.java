package inferno.data2;

/**
 * A direction of travel across a door edge (a {@link WingedEdge}): towards the side of its first
 * triangle ({@link WingedEdge#t1}, left of the edge going from n1 to n2) or towards the side of its
 * second triangle ({@link WingedEdge#t2}). For a door node, the first side is the room given as its
 * first connection and the second side the room given as its second.
 */
public enum DoorDir {
    TO_1(0),
    TO_2(1);

    /** 0 for {@link #TO_1}, 1 for {@link #TO_2}; usable as an array index. */
    public final int index;

    private DoorDir(int index) {
        this.index = index;
    }

    /**
     * Used to turn a direction around; opposite().opposite() is always the same value.
     */
    public DoorDir opposite() {
        return this == TO_1 ? TO_2 : TO_1;
    }
}
