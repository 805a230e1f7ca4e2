/*
 * An immutable, Serializable record of one content file version that points back to its Content;
 * VersionComparator orders such records newest first.
 */
package io.utk.content.model;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One uploaded file version of a map, mod, skin or texture pack.
 */
public class Version implements Serializable {
    /**
     * Serializing a Version also serializes this Content, so writing a Version only succeeds when
     * that Content is serializable too.
     */
    private final Content content;
    private final long versionId;
    private final long versionCode;
    private final String versionName;
    private final String md5;
    private final String changelog;
    /**
     * Stored as an int, so a size can be at most Integer.MAX_VALUE bytes.
     */
    private final int size;
    private final long uploaded;

    public Version(Content content, long versionId, long versionCode, String versionName, String md5,
                   String changelog, int size, long uploaded) {
        this.content = content;
        this.versionId = versionId;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.md5 = md5;
        this.changelog = changelog;
        this.size = size;
        this.uploaded = uploaded;
    }

    public Content getContent() {
        return content;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Lower-case hex MD5 of the file, as the service reports it.
     */
    public String getMd5() {
        return md5;
    }

    /**
     * File size in bytes.
     */
    public int getSize() {
        return size;
    }

    /**
     * Newest first: the higher version code, then the later upload.
     */
    public static class VersionComparator implements Comparator<Version> {
        @Override
        public int compare(Version v1, Version v2) {
            // The arguments are swapped to sort in descending order: for codes 3 and 5, compare(3,
            // 5) is positive, which puts 5 first. Equal codes fall through to the upload time,
            // which is also compared in descending order.
            int byCode = Long.compare(v2.versionCode, v1.versionCode);
            return byCode != 0 ? byCode : Long.compare(v2.uploaded, v1.uploaded);
        }
    }
}
