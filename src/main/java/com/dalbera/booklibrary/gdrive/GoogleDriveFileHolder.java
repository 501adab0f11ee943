/*
 * Plain mutable holder for one Google Drive file's metadata: id, name, MIME type, size, starred
 * flag, and creation and modification times as the Google API client's DateTime. Each field has a
 * matching getter and setter with no checks or conversion.
 */
package com.dalbera.booklibrary.gdrive;

import androidx.annotation.Keep;

import com.google.api.client.util.DateTime;

/**
 * Keep stops code shrinking from removing or renaming the class and its members.
 */
@Keep
public class GoogleDriveFileHolder {

    private String mimeType;
    private String id;
    private String name;
    private DateTime createdTime;
    private DateTime modifiedTime;
    /**
     * A primitive, so it reads 0 until set.
     */
    private long size;
    /**
     * A Boolean object, so it stays null until set rather than defaulting to false.
     */
    private Boolean starred;


    public DateTime getCreatedTime() {
        return createdTime;
    }

    public String getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public Boolean getStarred() {
        return starred;
    }


    public void setCreatedTime(DateTime createdTime) {
        this.createdTime = createdTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }
}
