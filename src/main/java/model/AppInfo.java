/*
 * A plain mutable record of one promoted app: name, icon link, local icon path, store link and
 * version number, with no checks on what is set.
 */
package model;

/**
 * One promoted app on the exit screen.
 */
public class AppInfo {

    /**
     * No constructor sets the fields, so the strings start null and versionNumber 0, and a getter
     * returns null until its setter has run.
     */
    private String appName;
    private String appIconLink;
    private String localIconPath;
    private String playStoreLink;
    private int versionNumber;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppIconLink(String appIconLink) {
        this.appIconLink = appIconLink;
    }

    public String getLocalIconPath() {
        return localIconPath;
    }

    public void setLocalIconPath(String localIconPath) {
        this.localIconPath = localIconPath;
    }

    public String getPlayStoreLink() {
        return playStoreLink;
    }

    public void setPlayStoreLink(String playStoreLink) {
        this.playStoreLink = playStoreLink;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }
}
