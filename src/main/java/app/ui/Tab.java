/*
 * Names the dialog's four tabs; parse throws for any unknown name, as valueOf does.
 */
package app.ui;

public enum Tab {
    ALL, COMPANIES, GENERAL, REPAIR;

    public static Tab[] copyValues() { return values().clone(); }

    public static Tab parse(String s) { return Tab.valueOf(s); }
}
