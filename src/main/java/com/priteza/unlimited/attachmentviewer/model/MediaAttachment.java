/*
 * Holds one viewer item as four strings set only by the constructor and read through getters.
 * AttachmentActivity tests the mime against the three prefixes to choose a loader. The class is
 * Serializable so a list of items can travel as an Intent extra and stay inside a serialized
 * MediaLoader.
 */
package com.priteza.unlimited.attachmentviewer.model;

import java.io.Serializable;

/**
 * One item of the attachment viewer: the media url, its mime type, an optional thumbnail url and
 * a description.
 */
public class MediaAttachment implements Serializable {

    /**
     * These are prefixes, not full types: a mime such as "image/png" matches by startsWith, so any
     * image subtype selects the image loader.
     */
    public static final String MIME_PATTERN_IMAGE = "image/";
    public static final String MIME_PATTERN_VIDEO = "video/";
    public static final String MIME_PATTERN_AUDIO = "audio/";

    private String url;
    private String mime;
    private String thumbnailUrl;
    private String description;

    public MediaAttachment(String url, String mime, String thumbnailUrl, String description) {
        this.url = url;
        this.mime = mime;
        this.thumbnailUrl = thumbnailUrl;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getMime() {
        return mime;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDescription() {
        return description;
    }
}
