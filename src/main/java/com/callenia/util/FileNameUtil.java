package com.callenia.util;

/**
 * File names from paths and URLs.
 */
public class FileNameUtil {
    /** Last path segment without query, fragment or extension: "http://h/a/b.apk?x=1" gives "b". */
    public static String getFileName(String pathOrUrl) {
        if (pathOrUrl == null) {
            return null;
        }
        String name = pathOrUrl;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
