/*
 * Plain holder for one row of the IP list, with a getter and a setter for each field. It does no
 * checks or formatting of its own.
 */
package net.caldenor.app.activities;

/**
 * One row of the IP list; which fields are filled depends on the service type.
 */
class IPListItem {
    /**
     * Whether the row is ticked in the list; false for a new item.
     */
    private boolean selected;
    private String ip;
    /**
     * Numeric id of the row; 0 until it is set.
     */
    private int idnum;
    private String status;
    private String remain_day;
    private String computer;
    private String sub_id;
    /**
     * Starts as an empty string, unlike ip, status, remain_day, computer and sub_id, which stay
     * null until they are set, so callers reading those must handle null.
     */
    private String use_time = "";

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getIdnum() {
        return idnum;
    }

    public void setIdnum(int idnum) {
        this.idnum = idnum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemain_day() {
        return remain_day;
    }

    public void setRemain_day(String remain_day) {
        this.remain_day = remain_day;
    }

    public String getComputer() {
        return computer;
    }

    public void setComputer(String computer) {
        this.computer = computer;
    }

    public String getSub_id() {
        return sub_id;
    }

    public void setSub_id(String sub_id) {
        this.sub_id = sub_id;
    }

    public String getUse_time() {
        return use_time;
    }

    public void setUse_time(String use_time) {
        this.use_time = use_time;
    }
}
