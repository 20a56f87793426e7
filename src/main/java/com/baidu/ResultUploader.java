package com.baidu;

/**
 * Told of each package installed or changed on the device: when it is the package the version check
 * offered (and handed to the installer), the install is reported to the server. Any other package,
 * or one arriving in a process that offered none, is left alone.
 */
public final class ResultUploader {
    static String offered;

    public static void onPackageChanged(String dataUri) {
        String name = dataUri == null ? "" : dataUri.substring(dataUri.indexOf(':') + 1);
        if (name.equals(offered)) {
            offered = null;
            // report 2: an offered package was installed (1 is the day's usage)
            new Reporter((byte) 2).connect();
        }
    }
}
