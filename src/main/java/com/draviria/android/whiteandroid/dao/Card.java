/*
 * Holds one saved card draft as a plain data object. The twelve constructor arguments fill the
 * twelve fields in the same order. Each field has a getter and a setter that read or write it
 * directly, with no checks or conversion.
 */
package com.draviria.android.whiteandroid.dao;

/**
 * A card draft, mapped to table "CARD" (greenDAO 2.1 entity form). thumbnailUrl is the local path
 * of the draft's thumbnail, imgUrl that of its photo; time is "yyyy-MM-dd HH:mm:ss".
 */
public class Card {

    /**
     * A Long rather than a long, so it can be null; under greenDAO a null key on insert lets the
     * database assign one.
     */
    private Long id;
    private String takeId;
    private String username;
    private String themeName;
    private String imgUrl;
    private String thumbnailUrl;
    private String videoUrl;
    private String assignTo;
    private String date;
    /**
     * The draft's text as a single string, while CallHandlerParameter holds its text as an array
     * of text areas.
     */
    private String content;
    private String assignToTakeId;
    private String time;

    /**
     * Arguments come in column order, with thumbnailUrl between imgUrl and videoUrl and
     * assignToTakeId after content. Swapping two String arguments here would still compile and
     * store the values in the wrong fields.
     */
    public Card(Long id, String takeId, String username, String themeName, String imgUrl, String thumbnailUrl, String videoUrl, String assignTo, String date, String content, String assignToTakeId, String time) {
        this.id = id;
        this.takeId = takeId;
        this.username = username;
        this.themeName = themeName;
        this.imgUrl = imgUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrl = videoUrl;
        this.assignTo = assignTo;
        this.date = date;
        this.content = content;
        this.assignToTakeId = assignToTakeId;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTakeId() {
        return takeId;
    }

    public void setTakeId(String takeId) {
        this.takeId = takeId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        // The path is stored as given; nothing here checks that the file exists.
        this.imgUrl = imgUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getAssignTo() {
        return assignTo;
    }

    public void setAssignTo(String assignTo) {
        this.assignTo = assignTo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAssignToTakeId() {
        return assignToTakeId;
    }

    public void setAssignToTakeId(String assignToTakeId) {
        this.assignToTakeId = assignToTakeId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        // Stored as given, so keeping the "yyyy-MM-dd HH:mm:ss" form is up to the caller.
        this.time = time;
    }
}
