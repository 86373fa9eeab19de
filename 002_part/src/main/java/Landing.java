// The landing of a hard-dropped piece
public final class Landing {

    public boolean active;
}
