/*
 * Plain data holder for one list entry with a title, body, footer, subtitle and read flag. Body
 * and footer are normalised so that their getters never return null.
 */
package app.ui;

public class DriverItem {

    private String title;
    private String body;
    private String footer;

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * False until setRead is called.
     */
    private boolean read;

    private String subtitle;

    public DriverItem() {
        super();
    }

    /**
     * Unlike body and footer, the title is returned as stored and can be null.
     */
    public String getTitle() {
        return title;
    }

    public String getBody() {
        if (body == null) return "";
        return body;
    }

    public String getFooter() {
        if (footer == null) return "";
        return footer;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setBody(String body) {
        if (body == null) {
            this.body = "";
        } else {
            this.body = body;
        }
    }

    public void setFooter(String footer) {
        if (footer == null) {
            this.footer = "";
        } else {
            this.footer = footer;
        }
    }


}
