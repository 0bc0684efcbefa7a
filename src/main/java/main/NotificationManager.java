package main;

import java.awt.Component;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import app.invoices.InvoiceQuery;
import app.invoices.InvoiceTableModel;
import app.log.AppLogger;
import app.log.JsonSupport;

/**
 * Manager powiadomien systemowych (toast przez TrayIcon.displayMessage).
 * Tworzy i rejestruje ikone w SystemTray; gdy ikony brak, toasty nie sa wysylane.
 */
public class NotificationManager {

    private final TrayIcon trayIcon;

    private long lastThrottleMillis = 0;
    private static final long INVOICE_THROTTLE_MS = 5000;
    private static final long BATCH_THROTTLE_MS = 15000;

    /**
     * Tworzy i rejestruje TrayIcon w SystemTray.
     * Jesli SystemTray niedostepne lub image==null — trayIcon = null, non-fatal.
     *
     * @param image      obraz ikony w zasobniku (moze byc null)
     * @param tooltip    tooltip ikony
     * @param popupMenu  menu kontekstowe (moze byc null)
     * @param actionListener listener akcji ikony (moze byc null)
     */
    public NotificationManager(Image image, String tooltip, PopupMenu popupMenu, ActionListener actionListener) {
        TrayIcon icon = null;
        if (SystemTray.isSupported() && image != null) {
            try {
                icon = new TrayIcon(image, tooltip);
                icon.setImageAutoSize(true);
                if (popupMenu != null) {
                    icon.setPopupMenu(popupMenu);
                }
                if (actionListener != null) {
                    icon.addActionListener(actionListener);
                }
                SystemTray.getSystemTray().add(icon);
                AppLogger.info("[NotificationManager] trayIcon zarejestrowany w SystemTray");
            } catch (Exception e) {
                AppLogger.warn("[NotificationManager] Nie udalo sie zarejestrowac trayIcon: " + e.getMessage());
                icon = null;
            }
        } else {
            AppLogger.warn("[NotificationManager] SystemTray niedostepne lub brak ikony");
        }
        this.trayIcon = icon;
    }

    /** true jesli trayIcon zarejestrowany. */
    public boolean isTrayAvailable() {
        return trayIcon != null;
    }

    /** Zwraca TrayIcon (moze byc null). */
    public TrayIcon getTrayIcon() {
        return trayIcon;
    }

    /** Ustawia tooltip ikony. */
    public void setToolTip(String text) {
        if (trayIcon != null) {
            trayIcon.setToolTip(text);
        }
    }

    /** Ustawia obraz ikony. */
    public void setTrayImage(Image image) {
        if (trayIcon != null && image != null) {
            trayIcon.setImage(image);
        }
    }

    /**
     * Pokazuje toast "Nowa faktura" jesli powiadomienia wlaczone i throttle minal.
     * Jesli powiadomienia wylaczone w ustawieniach — zwraca false bez akcji.
     *
     * @param detail   dopisek do tytulu (moze byc null)
     * @param invoice  faktura do sformatowania (null → false bez akcji)
     * @param force    true = pomijaj ustawienie i throttle (testowy)
     * @return true jesli toast wyslany
     */
    public boolean notifyInvoice(String detail, InvoiceQuery invoice, boolean force) {
        if (invoice == null) {
            return false;
        }
        boolean enabled = force || isWindowsNotificationsEnabled();
        if (!enabled) {
            AppLogger.info("[NotificationManager] notifyInvoice skipped — settings OFF");
            return false;
        }
        long nowMillis = System.currentTimeMillis();
        if (!force && nowMillis - lastThrottleMillis < INVOICE_THROTTLE_MS) {
            AppLogger.info("[NotificationManager] notifyInvoice skipped — throttle "
                    + (nowMillis - lastThrottleMillis) + "ms < " + INVOICE_THROTTLE_MS);
            return false;
        }
        lastThrottleMillis = nowMillis;
        String title = I18n.get("ksef.tray.notify.invoice_title");
        if (detail != null) {
            title = title + " — " + detail;
        }
        String message = formatInvoiceMessage(invoice);
        return showToast(title, message, TrayIcon.MessageType.NONE);
    }

    /**
     * Pokazuje toast "Nowe faktury — firma: N" po pobraniu.
     * Respektuje throttle (15s).
     *
     * @param firmName nazwa firmy (context)
     * @param added    liczba nowych faktur
     * @return true jesli toast wyslany
     */
    public boolean notifyNewInvoices(String firmName, int added) {
        long nowMillis = System.currentTimeMillis();
        if (nowMillis - lastThrottleMillis < BATCH_THROTTLE_MS) {
            return false;
        }
        lastThrottleMillis = nowMillis;
        String title = I18n.get("ksef.tray.notify.title");
        String message = I18n.format("ksef.tray.notify.new_invoices_firm", firmName, added);
        return showToast(title, message, TrayIcon.MessageType.NONE);
    }

    /**
     * Pokazuje testowy toast z pominieciem ustawienia i throttle.
     * Jesli toast nie zostal wyslany — pokazuje okno z ostrzezeniem.
     *
     * @param parentComponent parent dla JOptionPane fallback (null = bez)
     * @param invoice         przykladowa faktura (moze byc null)
     * @param detail          dopisek do tytulu (moze byc null)
     */
    public void showTestNotification(Component parentComponent, InvoiceQuery invoice, String detail) {
        AppLogger.info("[NotificationManager] showTestNotification: trayIcon=" + (trayIcon != null)
                + " systemTraySupported=" + SystemTray.isSupported());
        if (notifyInvoice(detail, invoice, true)) {
            return; // toast wyslany
        }
        // fallback: okno z informacja, ze toast nie zostal wyslany
        JOptionPane.showMessageDialog(parentComponent,
                "<html><b>" + I18n.get("ksef.config.notify.test") + "</b><br><br>"
                + I18n.get("ksef.config.notify.test.failed")
                + "<br><br><i><font color='gray'>" + I18n.get("ksef.config.notify.test.confirm.hint")
                + "</font></i></html>",
                I18n.get("ksef.config.notify.test"),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Pokazuje system tray toast (displayMessage).
     * @return true jesli toast faktycznie wyslany, false jesli sie nie dalo.
     */
    private boolean showToast(String title, String message, TrayIcon.MessageType type) {
        if (trayIcon == null) {
            AppLogger.warn("[NotificationManager] showToast skipped — trayIcon=null");
            return false;
        }
        // Jesli trayIcon nie ma w SystemTray, rejestruje go ponownie.
        boolean inList = false;
        try {
            for (TrayIcon ti : SystemTray.getSystemTray().getTrayIcons()) {
                if (ti == trayIcon) {
                    inList = true;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        if (!inList) {
            AppLogger.warn("[NotificationManager] trayIcon was not in SystemTray, re-registering");
            try {
                SystemTray.getSystemTray().add(trayIcon);
            } catch (Exception e) {
                AppLogger.warn("[NotificationManager] re-register FAILED: " + e.getMessage());
                return false;
            }
        }
        try {
            trayIcon.displayMessage(title, message, type);
            AppLogger.info("[NotificationManager] toast sent: " + title + " | " + message);
            return true;
        } catch (Throwable t) {
            AppLogger.warn("[NotificationManager] displayMessage failed: " + t.getMessage());
            return false;
        }
    }

    /** Krotkie podsumowanie faktury do toasta: "numer • podmiot • brutto PLN". */
    private static String formatInvoiceMessage(InvoiceQuery invoice) {
        StringBuilder sb = new StringBuilder();
        String label;
        if (invoice.invoiceNumber != null && !invoice.invoiceNumber.isEmpty()) {
            label = invoice.invoiceNumber;
        } else if (invoice.ksefNumber != null) {
            label = invoice.ksefNumber;
        } else {
            label = "?";
        }
        sb.append(label);
        // Podmiot = druga strona faktury (dla otrzymanej: wystawca).
        String subject = InvoiceTableModel.getCounterpartyName(invoice);
        if (!subject.isEmpty()) {
            sb.append(" • ").append(subject);
        }
        if (invoice.grossAmount != 0.0) {
            sb.append(" • ").append(JsonSupport.formatMoney(invoice.grossAmount)).append(" PLN");
        }
        return sb.toString();
    }

    /** Ustawienie app.notifications.windows (domyslnie wlaczone, takze przy bledzie odczytu). */
    private static boolean isWindowsNotificationsEnabled() {
        try {
            return AppSettings.getInstance().getBoolean("app.notifications.windows", true);
        } catch (Throwable t) {
            return true;
        }
    }

    /** Usuwa trayIcon z SystemTray. */
    public void removeTrayIcon() {
        if (trayIcon != null) {
            try {
                SystemTray.getSystemTray().remove(trayIcon);
                AppLogger.info("[NotificationManager] trayIcon usuniety z SystemTray");
            } catch (Exception ignored) {
            }
        }
    }
}
