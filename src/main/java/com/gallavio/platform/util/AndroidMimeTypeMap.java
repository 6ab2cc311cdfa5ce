package com.gallavio.platform.util;

import com.gallavio.platform.MimeTypeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *
 * @ingroup Platform
 */
public class AndroidMimeTypeMap implements MimeTypeMap {

    /**
     * Matched with equals, so the check is exact and case-sensitive.
     */
    private static final List<String> alwaysSupported = new ArrayList<String>();
    static {
        alwaysSupported.add("audio/mpeg");
    }

    private android.webkit.MimeTypeMap nativeMap = android.webkit.MimeTypeMap.getSingleton();

    /**
     * Return the extension of the file, i.e. the file name portion starting
     * after the last dot.
     * Query string parsing also manage URL-encoded query param.
     */
    @Override
    public String getFileExtensionFromUrl(String url) {
        String extension = "";

        // The encoded "%3F" is searched first. If it is present, a literal "?" is not looked for,
        // and "a/b.jpg%3Fx=1" gives "jpg". Lowercase "%3f" is not matched.
        int i = url.indexOf("%3F");
        if (i == -1) {
            // In this case check for the "?" char
            i = url.indexOf("?");
            if (i == -1) {
                i = url.length();
            }
        }
        url = url.substring(0,i);
        i = url.lastIndexOf(".");
        // A trailing dot, or no dot at all, leaves the extension empty.
        if (i!=-1 && i > url.lastIndexOf("/") && (i+1 < url.length())) {
            extension = url.substring(i+1);
        }
        return extension;
    }

    /**
     * Returns the MIME type for a given extension.
     */
    @Override
    public String getMimeTypeFromExtension(String extension) {
        // Locale.ENGLISH keeps lowercasing independent of the device locale, since Turkish rules
        // would turn "I" into a dotless i.
        extension = extension.toLowerCase(Locale.ENGLISH);
        return nativeMap.getMimeTypeFromExtension(extension);
    }

    /**
     * Return the extension corresponding to the mime type if any, null otherwise
     * @param mimeType
     * @return the extension corresponding to the mime type if any, null otherwise
     */
    @Override
    public String getExtensionFromMimeType(String mimeType) {
        return nativeMap.getExtensionFromMimeType(mimeType);
    }

    /**
     * Returns true if the mime type should be sent without further checks
     *
     * @see com.gallavio.platform.MimeTypeMap#isAlwaysSupportedMimeType(java.lang.String)
     */
    @Override
    public boolean isAlwaysSupportedMimeType(String mimeType) {
        return alwaysSupported.contains(mimeType);
    }

}
