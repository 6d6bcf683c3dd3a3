/*
 * Plain holder for a shortcut's title, count, URI and target, whose public fields callers read
 * directly. Both constructors set title, count and uri; only the first also sets target.
 */
package app.devicemanager;

public class ShortcutSpec {
    public int count;
    public String extra;
    public String target;
    public String title;
    public String uri;

    public ShortcutSpec(String title, int count, String uri, int accountManagerServiceFlagsExtra, String target) {
        this.title = title;
        this.count = count;
        this.uri = uri;
        this.target = target;
    }

    public ShortcutSpec(String title, int count, String extra, String uri, int webviewStubFlagsExtra, int filterCode, long processGlobalReferences, int uninstallReferences) {
        this.title = title;
        this.count = count;
        this.uri = uri;
    }
}
