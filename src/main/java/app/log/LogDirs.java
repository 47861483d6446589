package app.log;

/**
 * Folders of the app's own log files, relative to the files directory; each ends in '/'.
 */
public enum LogDirs {
    ROOT("logs/"),
    APP_CRASH("crash/");

    public final String dir;

    LogDirs(String dir) {
        this.dir = dir;
    }
}
