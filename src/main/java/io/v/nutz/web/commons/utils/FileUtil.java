package io.v.nutz.web.commons.utils;

import cn.hutool.core.util.ZipUtil;

import java.io.File;

public class FileUtil {

    /**
     * Zips the content of srcDir into destDir/zipName.
     */
    public static void compressToZip(String srcDir, String destDir, String zipName) {
        new File(destDir).mkdirs();
        ZipUtil.zip(new File(destDir, zipName), false, new File(srcDir));
    }

    public static void deleteDir(File dir) {
        cn.hutool.core.io.FileUtil.del(dir);
    }
}
