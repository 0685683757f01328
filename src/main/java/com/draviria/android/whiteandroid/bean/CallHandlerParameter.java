package com.draviria.android.whiteandroid.bean;

import java.io.Serializable;

/**
 * The card being made: template, text, photo, "to", "by" and date. It travels between the
 * template chooser, the editor, drafts and the sending MainActivity, so it is Serializable.
 */
public class CallHandlerParameter implements Serializable {
    public String username;
    public String themeName;
    /**
     * Local path of the card's photo.
     */
    public String imgUrl;
    public String videoUrl;
    /**
     * The "to" name; empty for none, since the send posts it as assign_to in every case.
     */
    public String assignTo = "";
    public String assignToTakeId;
    public String date;
    /**
     * The card's text areas; the first one always exists and starts empty.
     */
    public Textarea[] textareas = new Textarea[]{new Textarea()};
    /**
     * The id of the draft this card was opened from, -1 for a new card.
     */
    public long draftId = -1;

    public static class Textarea implements Serializable {
        public String content = "";
    }
}
