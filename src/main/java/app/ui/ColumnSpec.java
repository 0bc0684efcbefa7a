package app.ui;

/**
 * Opis kolumny tabeli pozycji w InvoicePreview: tytuł, szerokość, wyrównanie ('L', 'C', 'R')
 * i czy kolumna ma zmienną szerokość.
 */
final class ColumnSpec {
    final String title;
    final int width;
    final char alignment;
    final boolean flexible;

    ColumnSpec(String title, int width, char alignment, boolean flexible) {
        this.title = title;
        this.width = width;
        this.alignment = alignment;
        this.flexible = flexible;
    }
}
