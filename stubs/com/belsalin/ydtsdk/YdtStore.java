// Stand-in: the storage of the local cloud replacement (not the maker's SDK). Every stand-in of the
// cloud and chat services keeps its state as JSON files in one directory, so it lasts across restarts.
// The directory is the setting "ydt.store.dir" (a system property); without it, the app's files dir.
package com.belsalin.ydtsdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class YdtStore {
    private static File sDir;

    private YdtStore() {
    }

    public static synchronized void init(Context context) {
        String dir = System.getProperty("ydt.store.dir");
        sDir = dir != null ? new File(dir) : new File(context.getFilesDir(), "ydtcloud");
        sDir.mkdirs();
    }

    public static synchronized File dir() {
        if (sDir == null) {
            String dir = System.getProperty("ydt.store.dir", System.getProperty("java.io.tmpdir") + "/ydtcloud");
            sDir = new File(dir);
            sDir.mkdirs();
        }
        return sDir;
    }

    /** Reads the JSON object kept under name, or an empty one. */
    public static synchronized JSONObject load(String name) {
        File f = new File(dir(), name + ".json");
        if (!f.exists()) {
            return new JSONObject();
        }
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return new JSONObject(new String(data, 0, n, "UTF-8"));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /** Writes the JSON object under name. */
    public static synchronized void save(String name, JSONObject value) {
        File f = new File(dir(), name + ".json");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(value.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
    }

    /** Reads a whole file, or null. */
    public static byte[] readFile(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a whole file; false on failure. */
    public static boolean writeFile(File f, byte[] data) {
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
