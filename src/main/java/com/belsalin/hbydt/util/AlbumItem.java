/*
 * Models one local image or video entry, with its type, group key, time, file, thumbnail,
 * selection state, ids and size, and turns it into a JSON string and back. toJSON and fromJSON use
 * the same keys, and fromJSON leaves a field at its default when its key is missing or malformed
 * instead of failing. Static helpers classify a file by extension, build a thumbnail path in the
 * external cache from an MD5 of the file name, and read a media file's duration.
 */
package com.belsalin.hbydt.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlbumItem {
    /**
     * These are the values for type. getFileType returns one of them, and toString prints any
     * other value as TYPE_NONE.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    /**
     * 文件的类型：TYPE_NONE/TYPE_IMAGE/TYPE_VIDEO
     */
    public int type = TYPE_NONE;

    /**
     * 所属分组的Key
     */
    public String groupKey = null;

    /**
     * 时间
     */
    public long timeMillis = 0;

    /**
     * 文件在本机的存储路径
     */
    public File file = null;

    /**
     * 视频的播放时长
     */
    public long duration = 0;

    /**
     * 缩略图文件路径
     */
    public File thumbnail = null;

    public boolean selected = false;//条目是否在选择状态

    public String fileId;

    public String accountId;

    public int with;//宽度

    public int height;

    /**
     * A null value (file, thumbnail, groupKey or an id) makes put remove the key, so it is absent
     * from the output. File values are written as their absolute path string.
     */
    public String toJSON() {
        JSONObject root = new JSONObject();
        try {
            root.put("type", type);
            root.put("groupKey", groupKey);
            root.put("timeMillis", timeMillis);
            root.put("file", file == null ? null : file.getAbsoluteFile());
            root.put("duration", duration);
            root.put("thumbnail", thumbnail == null ? null : thumbnail.getAbsoluteFile());
            root.put("selected", selected);
            root.put("accountId", accountId);
            root.put("fileId", fileId);
            root.put("with", with);
            root.put("height", height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    public static AlbumItem fromJSON(@NonNull String json) {
        JSONObject root = null;
        try {
            // Unparseable input falls back to an empty object, so every field below keeps its
            // default and a TYPE_NONE item is returned rather than null.
            root = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            root = new JSONObject();
        }
        AlbumItem item = new AlbumItem();
        item.type = root.optInt("type", TYPE_NONE);
        // optString returns an empty string, not null, when the key is absent, so a null groupKey
        // written by toJSON comes back as "".
        item.groupKey = root.optString("groupKey");
        item.timeMillis = root.optLong("timeMillis");
        try {
            // getString throws when the key is missing, which happens after toJSON saw a null
            // file. The catch then leaves file null.
            String path = root.getString("file");
            item.file = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        item.duration = root.optLong("duration");
        try {
            String path = root.getString("thumbnail");
            item.thumbnail = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        item.selected = root.optBoolean("selected");

        try {
            item.accountId = root.getString("accountId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.fileId = root.getString("fileId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both sizes share one try: if height is missing or not numeric, with is never read and
        // both stay 0.
        try {
            item.height = root.getInt("height");
            item.with = root.getInt("with");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    @Override
    public String toString() {
        String typeString;
        switch (type) {
            case TYPE_IMAGE:
                typeString = "TYPE_IMAGE";
                break;
            case TYPE_VIDEO:
                typeString = "TYPE_VIDEO";
                break;
            case TYPE_NONE:
            default:
                typeString = "TYPE_NONE";
                break;
        }
        return "AlbumItem{" +
                String.format(Locale.getDefault(), "%x", hashCode()) +
                ", type=" + typeString +
                ", groupKey=" + groupKey +
                ", file=" + file +
                '}';
    }

    /**
     * 根据文件扩展名返回文件类型
     */
    public static int getFileType(@NonNull File file) {
        int result = TYPE_NONE;
        // Only the lowercased name is tested, so "clip.MP4" counts. For "a.jpg.mp4" the last
        // ".jpg" is at index 1, not 9-4=5, so the image test fails and the ".mp4" test (index 5)
        // gives TYPE_VIDEO. ".jpeg" gives TYPE_NONE.
        String path = file.getName().toLowerCase();
        boolean range = -1 != path.lastIndexOf(".jpg") && path.lastIndexOf(".jpg") == path.length() - ".jpg".length();
        if (range) {
            result = TYPE_IMAGE;
        } else {
            range = -1 != path.lastIndexOf(".mp4") && path.lastIndexOf(".mp4") == path.length() - ".mp4".length();
            if (range) {
                result = TYPE_VIDEO;
            } else {
                result = TYPE_NONE;
            }
        }
        return result;
    }

    public static File getThumbnailFile(@NonNull Context context, @NonNull File file) {
        File result = null;
        // The path depends only on the name's MD5, so same-named files in different folders share
        // one cache file. The method returns null when no hash could be made.
        String fileName = getFileMd5(file);
        if (fileName != null && !fileName.isEmpty()) {
            result = new File(context.getExternalCacheDir(), "thumbnail_" + fileName);
        }
        return result;
    }

    /**
     * 根据文件名称，返回文件名称的MD5
     */
    public static String getFileMd5(final File file) {
        String md5_32 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes of the name, not the file contents. The 16-byte digest
            // becomes 32 lowercase hex characters, two per byte.
            messageDigest.update(file.getName().getBytes("UTF-8"));
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            md5_32 = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5_32;
    }

    /**
     * 读取本地媒体文件的时长
     */
    public static int getMediaFileDuration(@NonNull File file) {
        // Returns the duration metadata, which Android gives in milliseconds. It returns 0 when
        // the file can't be opened, has no duration, or the value doesn't parse. release sits in
        // finally so the retriever is freed on every path.
        int duration = 0;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
            String duration_str = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.valueOf(duration_str);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }
}
