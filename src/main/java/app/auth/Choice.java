package app.auth;

/** Wpis użytkownika zwracany przy logowaniu; zaznaczony wpis oznacza administratora. */
public class Choice {
    public int     index;
    public String label;
    public boolean isSystem; // true = administrator

    @Override
    public String toString() { return this.label; }
}
