public final class ResourceNode {

    public ResourceNode() {
        tag = 0;
    }

    public ResourceNode(Config config) {
        indices = null;
        storage = new Config(config);
        GameUtil.register(this);
    }

    public ResourceNode     parent;
    public Buffer           template;
    public Config           storage;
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
