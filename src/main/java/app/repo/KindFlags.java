package app.repo;

/** Kod schematu FA i flaga jego włączenia. */
public class KindFlags {
    public final short code;
    public final boolean flagged;

    public KindFlags(short code, boolean flagged) {
        this.code = code;
        this.flagged = flagged;
    }
}
