/*
 * Holds one chat message: title, text and a visibility flag fixed at construction, plus a creation
 * timestamp from NetService2.now() and a duration starting at 0, both of which callers may
 * overwrite.
 */
package com.fensavel.gael_choferes;

public class ChatMessage {

    private boolean visible;
    private long timestamp;
    private long duration;
    private String title;
    private String message;

    public ChatMessage(String title, boolean visible, String message){
        duration=0;
        this.title=title;
        this.message = message;
        this.visible= visible;
        timestamp=NetService2.now();
    }

    public boolean isVisible(){
        return visible;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTimestamp(long timestamp){
        this.timestamp=timestamp;
    }

    public void setDuration(long duration){
        this.duration=duration;
    }
}
