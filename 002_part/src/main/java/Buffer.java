// A saved record read as a stream: data from position
public final class Buffer extends Component {

    public boolean valid;

    public Buffer(ByteString name, byte type, int length) {
        super(type);
        data = Utils.readWriteRecord(name, null, length, false);
        valid = data != null;
    }
}
