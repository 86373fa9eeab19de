/**
 * A node in a tree of loaded resources, with parent and child links, a storage string, indices and
 * value tables. The default constructor leaves every link and table empty. The ByteString
 * constructor copies the config into storage and then registers the node with GameUtil.
 */
public final class ResourceNode {

    public ResourceNode() {
        tag = 0;
    }

    public ResourceNode(ByteString config) {
        indices = null;
        storage = new ByteString(config);
        GameUtil.register(this);
    }

    public ResourceNode     parent;
    public Buffer           template;
    public ByteString           storage;
    public byte             tag;
    public short            kind;
    public int              depth;
    public int              count;
    public int              size;
    public int              index;
    public ResourceNode[]   children;
    public Object[]         extra;
    public Object[]         values;
    public int[]            indices;
    public int              left;
    public int              right;
}
