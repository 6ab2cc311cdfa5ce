/*
 * Declares lookups between URLs, file extensions and MIME types, plus a yes/no check for each MIME
 * type.
 */
package com.gallavio.platform;

public interface MimeTypeMap {
    String getFileExtensionFromUrl(String url);
    String getMimeTypeFromExtension(String extension);
    String getExtensionFromMimeType(String mimeType);
    boolean isAlwaysSupportedMimeType(String mimeType);
}
