package app.model;

/**
 * One line of a policy summary: a title and its value ("" when the title says it all).
 */
public class SummaryItem {
    public final String title;
    public final String value;

    public SummaryItem(String title, String value) {
        this.title = title;
        this.value = value;
    }
}
