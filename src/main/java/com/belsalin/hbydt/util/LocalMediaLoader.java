package com.belsalin.hbydt.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Types of the local pictures and videos that the picker screens pass around through ImagesSave.
 */
public class LocalMediaLoader {

    /**
     * One picture or video file on the phone.
     */
    public static class LocalMedia {
        private final String mPath;

        public LocalMedia(String path) {
            mPath = path;
        }

        public String getPath() {
            return mPath;
        }
    }

    /**
     * A folder of local media, named after its directory.
     */
    public static class LocalMediaFolder {
        public String name;
        public List<LocalMedia> medias = new ArrayList<>();
    }
}
