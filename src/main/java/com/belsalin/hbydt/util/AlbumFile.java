/*
 * Describes one image or video on disk: its kind, chosen from the lowercase file-name suffix, plus
 * its pixel size and, for videos, its duration. The File constructor classifies the file first and
 * then reads its size or metadata. Missing files, or files with other suffixes, stay TYPE_NONE
 * with zero fields. toJSON and fromJSON turn the five fields into a JSON string and back without
 * reading the file again, and equals and hashCode both use all five fields.
 */
package com.belsalin.hbydt.util;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;

import java.io.File;

import org.json.JSONObject;

public final class AlbumFile {
    private static final String TAG = AlbumFile.class.getSimpleName();
    //JPEG/PNG/...
    private final static String[] IMAGE_FILE_SUFFIXES = {".jpg", ".jpeg", ".png"};
    //MP4/MKV/AVI
    private final static String[] VIDEO_FILE_SUFFIXES = {".mp4", ".mkv", ".avi"};
    //类型
    public final static int TYPE_NONE = 0;
    public final static int TYPE_IMAGE = 1;
    public final static int TYPE_VIDEO = 2;

    public int type = TYPE_NONE;
    public File file = null;
    public int width = 0;
    public int height = 0;
    /**
     * In milliseconds, as MediaMetadataRetriever reports it; it stays 0 for images.
     */
    public int duration = 0;    //时长（视频）

    /**
     * Leaves every field at its default; fromJSON fills them afterwards.
     */
    public AlbumFile() {
    }

    /**
     * Reads the file system: a missing file gets TYPE_NONE, and an image that fails to decode
     * keeps TYPE_IMAGE but gets the -1 sizes BitmapFactory reports.
     */
    public AlbumFile(@NonNull File file) {
        this.file = file;
        parseFileType();
        parseFileParam();
    }

    public AlbumFile(@NonNull String path) {
        this(new File(path));
    }

    private JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            // The absolute path is stored. For a null file, null is put, which drops the key, and
            // fromJSON then leaves file null.
            jsonObject.put("file", (file == null) ? null : file.getAbsoluteFile());
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("duration", duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String toJSON() {
        return toJSONObject().toString();
    }

    public static AlbumFile fromJSON(String jsonString) {
        AlbumFile item = new AlbumFile();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Each numeric field falls back to its zero value when missing or not a number, so
            // partial JSON still yields an item.
            item.type = jsonObject.optInt("type", TYPE_NONE);
            try {
                // A missing file entry throws here and is caught on its own, so the remaining
                // fields are still read.
                String path = jsonObject.getString("file");
                item.file = new File(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.width = jsonObject.optInt("width");
            item.height = jsonObject.optInt("height");
            item.duration = jsonObject.optInt("duration");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public String toString() {
       return toJSON();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlbumFile albumFile = (AlbumFile) o;

        if (type != albumFile.type) return false;
        if (width != albumFile.width) return false;
        if (height != albumFile.height) return false;
        if (duration != albumFile.duration) return false;
        // The files match when both are null or when File.equals matches their paths.
        return !(file != null ? !file.equals(albumFile.file) : albumFile.file != null);

    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals, multiplying by 31 at each step, so equal items
        // hash alike.
        int result = type;
        result = 31 * result + (file != null ? file.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + duration;
        return result;
    }

    private void parseFileType() {
        type = TYPE_NONE;
        // A file that does not exist gets no type even if its name matches.
        if (file.exists()) {
            String fileName = file.getName().toLowerCase();
            // The do/while(false) lets break skip the video check once an image suffix has
            // matched.
            do {
                boolean endWith = false;
                for (String suffix : IMAGE_FILE_SUFFIXES) {
                    int result = fileName.lastIndexOf(suffix);
                    if (-1 != result) {
                        // Matches only when the suffix ends the name. "clip.mp4" has length 8 and
                        // ".mp4" is found at 4 = 8 - 4, so it matches. "a.jpg.bak" finds ".jpg" at
                        // 1, not at 9 - 4 = 5, so it is rejected.
                        if (result == (fileName.length() - suffix.length())) {
                            endWith = true;
                            break;
                        }
                    }
                }
                if (endWith) {
                    type = TYPE_IMAGE;
                    break;
                }
                for (String suffix : VIDEO_FILE_SUFFIXES) {
                    int result = fileName.lastIndexOf(suffix);
                    if (-1 != result) {
                        if (result == (fileName.length() - suffix.length())) {
                            endWith = true;
                            break;
                        }
                    }
                }
                if (endWith) {
                    type = TYPE_VIDEO;
                    break;
                }
            } while (false);
        }
    }

    private void parseFileParam() {
        switch (type) {
            case TYPE_NONE:
                break;
            case TYPE_IMAGE: {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the header to fill outWidth and outHeight without allocating pixels;
                // on a decode error BitmapFactory sets both to -1.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                width = options.outWidth;
                height = options.outHeight;
            } break;
            case TYPE_VIDEO: {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(file.getAbsolutePath());
                    String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    // When a key is missing, extractMetadata gives null and Integer.valueOf
                    // throws. The catch then leaves that field and those after it at 0.
                    this.width = Integer.valueOf(width);
                    String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    this.height = Integer.valueOf(height);
                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    this.duration = Integer.valueOf(duration);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The retriever is released whether or not reading succeeded.
                    try { mmr.release(); } catch (Exception e) { e.printStackTrace(); }
                }
            } break;
        }
    }
}
