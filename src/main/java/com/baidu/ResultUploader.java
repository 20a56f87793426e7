package com.baidu;

public final class ResultUploader {

    public static void onPackageChanged(String dataUri) {
        throw new UnsupportedOperationException("gap");
    }
}
