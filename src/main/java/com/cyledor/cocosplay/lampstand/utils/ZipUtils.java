/*
 * Extracts entries from zip archives to disk in 1024-byte chunks. unZipLibrary walks a ZipFile's
 * entries and copies native-library-looking entries flat into one folder, while unpackZip streams
 * an archive through ZipInputStream into a folder tree, with an optional path prefix to keep and
 * strip, exclusion substrings and a callback per written entry. Both return true once every entry
 * has been visited and false when an exception they catch stops the pass, closing their streams in
 * finally.
 */
package com.cyledor.cocosplay.lampstand.utils;

import android.text.TextUtils;

import com.cyledor.cocosplay.callback.OnCallbackListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Matches by substring: any entry name containing "lib" plus ".so" or ".patch" is copied, e.g.
     * "lib/arm64-v8a/libgame.so". The destination is outFileFullPath concatenated with
     * FileUtil.getFileName of the entry name, so outFileFullPath should end with a separator.
     */
    @SuppressWarnings("resource")
    public static boolean unZipLibrary(String apkPath, String outFileFullPath) {

        ZipFile apkZip = null;
        InputStream is = null;
        OutputStream os = null;
        try {

            apkZip = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> enume = apkZip.entries();

            while (enume.hasMoreElements()) {
                ZipEntry curEntry = enume.nextElement();
                String name = curEntry.getName();

                if (name.contains("lib") && (name.contains(".patch") || name.contains(".so"))) {
                    String fileName = FileUtil.getFileName(name);
                    os = new BufferedOutputStream(new FileOutputStream(outFileFullPath + fileName));

                    is = apkZip.getInputStream(curEntry);
                    byte[] buf = new byte[1024];
                    int length;
                    while ((length = is.read(buf)) != -1) {
                        os.write(buf, 0, length);
                    }
                    os.flush();
                    // Each entry's streams are closed right after its copy; the finally block only
                    // matters when an exception interrupts one.
                    TryCloseUtil.tryClose(is);
                    TryCloseUtil.tryClose(os);
                }
            }

            // True even when no entry matched.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TryCloseUtil.tryClose(is);
            TryCloseUtil.tryClose(os);
            TryCloseUtil.tryClose(apkZip);
        }
        return false;
    }

    /**
     * Same extraction with no exclusions.
     */
    public static boolean unpackZip(String unzipTopath, String unzipFromPath, String zippath, OnCallbackListener<String> listener) {
        return unpackZip(unzipTopath, unzipFromPath, zippath, null, listener);
    }

    public static boolean unpackZip(String unzipTopath, String unzipFromPath, String zippath, String[] exceptFiles, OnCallbackListener<String> listener) {

        FileInputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            is = new FileInputStream(zippath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            while ((entry = zis.getNextEntry()) != null) {

                String filePath = entry.getName();
                // With a prefix set, entries not containing it are skipped and String.replace
                // removes every occurrence, e.g. "assets/" turns "assets/res/a.png" into
                // "res/a.png".
                if(!TextUtils.isEmpty(unzipFromPath)) {
                    if(filePath.contains(unzipFromPath)) {
                        filePath = filePath.replace(unzipFromPath, "");
                    } else {
                        continue;
                    }
                }

                // skip entries whose path contains one of the excluded names.
                if(null != exceptFiles) {
                    boolean shouldExcept = false;
                    // Exclusion is by substring anywhere in the stripped path, so "config" also
                    // skips "res/config.json" and "configs/x".
                    for(String exceptFileName : exceptFiles) {
                        if(filePath.contains(exceptFileName)) {
                            shouldExcept = true;
                            break;
                        }
                    }
                    if(shouldExcept) continue;
                }

                // Plain concatenation: unzipTopath should end with a separator, as in "/out/" +
                // "res/a.png".
                filePath = unzipTopath + filePath;

                // Canonical paths resolve ".." and links, and the appended separator keeps
                // "/out2/x" from passing as inside "/out"; an entry "../evil" is thus skipped, as
                // is every entry when unzipTopath lacks a trailing separator, since "/out" + "res"
                // becomes "/outres".
                File file = new File(filePath);
                // skip entries that would land outside the target directory.
                if (!(file.getCanonicalPath() + File.separator).startsWith(new File(unzipTopath).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (!entry.isDirectory()) {
                    // Parent folders are created here because archives need not hold separate
                    // directory entries.
                    file.getParentFile().mkdirs();
                    fout = new FileOutputStream(filePath);
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    TryCloseUtil.tryClose(fout);
                    zis.closeEntry();
                } else {
                    file.mkdirs();
                }

                // Called for folders as well as files, with the full destination path, after the
                // entry is written.
                if (null != listener) {
                    listener.onCallBack(filePath);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            TryCloseUtil.tryClose(fout);
            TryCloseUtil.tryClose(zis);
            TryCloseUtil.tryClose(is);
        }

        return false;
    }
}
