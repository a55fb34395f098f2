// Stand-in: the storage of the local cloud replacement (not the maker's SDK). Every stand-in of the
// cloud and chat services keeps its state as JSON files in one directory, so it lasts across restarts.
// The directory is the setting "ydt.store.dir" (a system property); without it, the app's files dir.
// Its files are served over HTTP on 127.0.0.1, on the port of the setting "ydt.files.port" (default: a free one).
package com.belsalin.ydtsdk;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class YdtStore {
    private static File sDir;
    private static HttpServer sServer;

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

    /** The file of the store that a path names (absolute, or relative to the store), or null outside it. */
    public static File file(String path) {
        File f = new File(path).isAbsolute() ? new File(path) : new File(dir(), path);
        try {
            String root = dir().getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(root) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The http address of a file of the store, given by its path relative to the store. */
    public static synchronized String url(String path) {
        if (sServer == null) {
            try {
                sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                        Integer.getInteger("ydt.files.port", 0)), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot serve the store's files", e);
            }
            sServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    File f = file(exchange.getRequestURI().getPath().substring(1));
                    byte[] data = f == null || !f.isFile() ? null : readFile(f);
                    exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        if (data != null) out.write(data);
                    }
                }
            });
            ThreadFactory daemons = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ydt-files");
                    t.setDaemon(true);
                    return t;
                }
            };
            sServer.setExecutor(Executors.newCachedThreadPool(daemons));
            // the server's dispatcher thread takes the daemon state of the thread that starts it
            Thread starter = daemons.newThread(new Runnable() {
                @Override
                public void run() {
                    sServer.start();
                }
            });
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return "http://127.0.0.1:" + sServer.getAddress().getPort() + "/" + path.replace(File.separatorChar, '/');
    }
}
