/*
 * Looks up and unpacks jar entries for MyTransform.
 */
package com.zalvelor.lbsdk

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class JarZipUtil {

    static boolean containsEntry(File jar, String entryName) {
        def zip = new ZipFile(jar)
        try {
            return zip.getEntry(entryName) != null
        } finally {
            zip.close()
        }
    }

    /**
     * Unpacks every entry of the jar under destDir, keeping the entry paths.
     */
    static void unzipJar(String jarPath, String destDir) {
        def zip = new ZipFile(jarPath)
        try {
            zip.entries().each { ZipEntry entry ->
                def out = new File(destDir, entry.name)
                if (entry.directory) {
                    out.mkdirs()
                } else {
                    out.parentFile.mkdirs()
                    out.withOutputStream { it << zip.getInputStream(entry) }
                }
            }
        } finally {
            zip.close()
        }
    }
}
