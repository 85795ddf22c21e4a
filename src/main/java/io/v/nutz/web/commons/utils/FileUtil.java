/*
 * Thin wrappers over Hutool for zipping a directory's contents and deleting a whole directory
 * tree.
 */
package io.v.nutz.web.commons.utils;

import cn.hutool.core.util.ZipUtil;

import java.io.File;

public class FileUtil {

    // 把 srcDir 里的内容（不含 srcDir 本身）压缩成 destDir/zipName
    public static void compressToZip(String srcDir, String destDir, String zipName) {
        // The destination directory is created first so the zip file can be written there; mkdirs
        // does nothing if it already exists.
        new File(destDir).mkdirs();
        // false means srcDir itself is not added as a top-level folder inside the zip.
        ZipUtil.zip(new File(destDir, zipName), false, new File(srcDir));
    }

    public static void deleteDir(File dir) {
        cn.hutool.core.io.FileUtil.del(dir);
    }
}
