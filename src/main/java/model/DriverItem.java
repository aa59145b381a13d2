/*
 * One address suggestion from the server (NetService2.vrOfferList): a street or locality name, a
 * detail line, the server's code for it, whether it is a full address, and a flag that picks the
 * row icon. Name and detail are never null.
 */
package model;

public class DriverItem {
    private final String name;
    private final String detail;
    private final String code;
    private final boolean address;
    private final boolean flagged;

    public DriverItem() {
        this("", "", "", false, false);
    }

    public DriverItem(String name, String detail, String code, boolean address, boolean flagged) {
        this.name = name == null ? "" : name;
        this.detail = detail == null ? "" : detail;
        this.code = code;
        this.address = address;
        this.flagged = flagged;
    }

    public String getName() { return name; }
    public String getDetail() { return detail; }
    public String getCode() { return code; }
    public boolean isAddress() { return address; }
    public boolean isFlagged() { return flagged; }
}
