package com.baidu;

/**
 * One downloadable file: where it comes from, its announced hash and length, and where it goes.
 */
public final class BiwordInfo {
    public String downloadUrl;
    public String hash;
    public int length;
    public String filePath;
}
