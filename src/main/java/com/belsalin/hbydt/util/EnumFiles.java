/*
 * Lists the regular files directly inside one directory, not in its subdirectories. Only files
 * between 512 bytes and 1 GiB are kept, optionally narrowed to those whose lowercase name ends
 * with one of a '|'-separated list of suffixes. Each overload leads to the File version, which
 * builds the suffix array once and applies filterFile through listFiles. Two helpers then sort
 * such a list in place by modification time or by absolute path.
 */
package com.belsalin.hbydt.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public final class EnumFiles {
    public static final String REGULAR_SEPARATOR = "|";
    public static final String DEFAULT_IMAGE_FILE_SUFFIXES = ".jpg|.jpeg|.png";
    public static final String DEFAULT_VIDEO_FILE_SUFFIXES = ".mp4|.mkv|.avi";
    /**
     * Both bounds are inclusive: a file of exactly 512 bytes or exactly 1 GiB (1073741824 bytes)
     * is kept.
     */
    public static final long MIN_FILE_LENGTH = 512L;
    public static final long MAX_FILE_LENGTH = 1024L * 1024L * 1024L;

    public enum OrderBy {
        NONE,       //不排序。
        ASCENDING,  //升序
        DESCENDING  //降序
    }

    private static final String TAG = EnumFiles.class.getSimpleName();

    public static List<File> enumFiles(String pathname) {
        return enumFiles(pathname, null);
    }

    /**
     * A null pathname makes the File constructor throw; this is caught and leads to an empty list.
     */
    public static List<File> enumFiles(String pathname, /*Nullable*/String fileSuffixes) {
        File file = null;
        try {
            file = new File(pathname);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enumFiles(file, fileSuffixes);
    }

    public static List<File> enumFiles(/*Nullable*/File path) {
        return enumFiles(path,null);
    }

    public static List<File> enumFiles(/*Nullable*/File path, /*Nullable*/final String fileSuffixes) {
        final long t1 = System.nanoTime();
        List<File> results = new ArrayList<>();
        if (null != path) {
            // The separator is quoted because split takes a regex, in which a bare "|" would split
            // between every character. For example, ".JPG|.png" becomes [".jpg", ".png"].
            final String[] suffixes = (null == fileSuffixes) ? null : fileSuffixes.toLowerCase().
                    split(Pattern.quote(REGULAR_SEPARATOR));
            File[] files = path.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return filterFile(pathname, suffixes);
                }
            });
            // listFiles returns null when path is not a readable directory, and the result is then
            // just empty.
            if (null != files) {
                for (File file : files) {
                    results.add(file);
                }
            }
            final long t2 = System.nanoTime();
            // Logs how many files passed the filter and the elapsed time in milliseconds.
            Log.i(TAG, "enumFiles()枚举" + results.size() + "个文件用时" + (t2 - t1) / 1000000L + "ms");
        }
        return results;
    }

    /**
     * Returns true only for a regular file within the length bounds whose name ends with one of
     * the suffixes; when suffixArray is null, any name passes.
     */
    private static boolean filterFile(File pathname, /*Nullable*/String[] suffixArray) {
        boolean flag = false;
        if (null != pathname) {
            if (pathname.isFile()) {
                do {
                    //文件的长度要求。
                    long length = pathname.length();
                    // break leaves the do/while with flag still false.
                    if (length < MIN_FILE_LENGTH || length > MAX_FILE_LENGTH) break;
                    //文件的类型要求。
                    if (null != suffixArray) {
                        String fileName = pathname.getName().toLowerCase();
                        flag = false;
                        for (String suffix : suffixArray) {
                            int result = fileName.lastIndexOf(suffix);
                            if (-1 != result) {
                                // The same end-of-name test as endsWith: "movie.mkv" matches
                                // ".mkv" at 5 = 9 - 4.
                                if (result == (fileName.length() - suffix.length())) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        flag = true;
                    }
                } while (false);
            }
        }
        return flag;
    }

    /**
     * Sorts the given list in place; a null list or null order does nothing.
     */
    public static void sortByLastModified(/*Nullable*/List<File> filesList, OrderBy orderBy) {
        if (null != filesList && null != orderBy) {
            switch (orderBy) {
                case NONE:
                    break;
                case ASCENDING:
                    Collections.sort(filesList, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            long l = lhs.lastModified();
                            long r = rhs.lastModified();
                            // Returns -1, 0 or 1 from plain comparisons, so older files come
                            // first.
                            return (l == r) ? 0 : ((l > r) ? 1 : -1);
                        }
                    });
                    break;
                case DESCENDING:
                    Collections.sort(filesList, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            long l = lhs.lastModified();
                            long r = rhs.lastModified();
                            // The signs are swapped so newer files come first.
                            return (l == r) ? 0 : ((l > r) ? -1 : 1);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Sorts in place by full absolute path, so the directory part takes part in the comparison; a
     * null list or null order does nothing.
     */
    public static void sortByName(/*Nullable*/List<File> filesList, OrderBy orderBy) {
        if (null != filesList && null != orderBy) {
            switch (orderBy) {
                case NONE:
                    break;
                case ASCENDING:
                    Collections.sort(filesList, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            // String.compareTo orders by UTF-16 code units, so the order is
                            // case-sensitive: "/B.jpg" sorts before "/a.jpg".
                            return lhs.getAbsolutePath().compareTo(rhs.getAbsolutePath());
                        }
                    });
                    break;
                case DESCENDING:
                    Collections.sort(filesList, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            // Negating the ascending result reverses the order.
                            return -(lhs.getAbsolutePath().compareTo(rhs.getAbsolutePath()));
                        }
                    });
                    break;
            }
        }
    }
}
