/*
 * One picture from the device gallery, with its values kept as strings. The artwork flag is the
 * only mutable field and marks the picture as selected in the picker; PhotoActivity collects every
 * flagged item on send.
 */
package com.misanix.family.bean;

/**
 * 相册里的一张图片（MediaStore.Images 的一行）；artwork 表示是否选中
 */
public class Photos {

    private String id;
    private String data;
    private String size;
    private String displayName;
    private boolean artwork;

    public Photos(String id, String data, String size, String displayName, boolean artwork) {
        this.id = id;
        this.data = data;
        this.size = size;
        this.displayName = displayName;
        this.artwork = artwork;
    }

    public String getData() {
        return data;
    }

    public String getSize() {
        return size;
    }

    public boolean isArtwork() {
        return artwork;
    }

    /**
     * Toggled by the picker as the user selects. id and displayName have no getters and appear
     * only in toString.
     */
    public void setArtwork(boolean artwork) {
        this.artwork = artwork;
    }

    @Override
    public String toString() {
        return "Photos [id=" + id + ", data=" + data + ", size=" + size
                + ", displayName=" + displayName + ", artwork=" + artwork + "]";
    }
}
