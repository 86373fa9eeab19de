/**
 * Holds a polygon's x and y coordinates and per-point flags, all null at first.
 */
public final class PolygonData extends DataResource {

    public PolygonData() {
        yCoords = null;
        flags = null;
    }

    public short[] xCoords;
    public short[] yCoords;
    public byte[]  flags;
}
