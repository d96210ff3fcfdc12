/* Stand-in for the Matisse media picker (not served here): the media types this app picks. */
package com.zhihu.matisse;

public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    MP4("video/mp4");

    /**
     * toString here gives the constant's name, while Matisse's gives this MIME string.
     */
    final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
