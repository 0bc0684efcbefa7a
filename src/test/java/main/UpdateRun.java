package main;

import java.util.Map;

import javax.swing.SwingUtilities;

import app.ui.OptionPanes;

/**
 * Run by SelfUpdaterTest in a JVM of its own, with the program's classes in a jar: asks the update
 * server at args[0] for an offer and installs it as the banner's Install button does. Message boxes
 * are answered at once. The class path is emptied first, so the restart after the replacement
 * finds no program to start.
 */
class UpdateRun {
    public static void main(String[] args) throws Exception {
        AppConfig.config.setProperty("app.update.url", args[0]);
        SelfUpdater.appVersion = "1.0.0";
        System.setProperty("java.class.path", "");
        new OptionPanes();

        SelfUpdater updater = new SelfUpdater(null);
        Map<String, String> offer = new UpdateCheckWorker(updater).fetchUpdateInfo();
        SwingUtilities.invokeLater(() -> updater.downloadJarPatch(offer.get("version"), offer.get("downloadUrl"),
                offer.get("sha256"), offer.get("exeDownloadUrl"), offer.get("exeSha256")));
        Thread.sleep(30_000);   // replaceJar ends this JVM; still here means nothing was replaced
        System.exit(2);
    }
}
