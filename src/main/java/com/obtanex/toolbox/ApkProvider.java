/*
 * Hands other apps read-only file descriptors for APK files kept in the update folder of the app
 * cache, and always reports the package-archive MIME type. Only openFile does real work: it takes
 * the last URI segment as a file name under that folder. Query, insert, delete and update do
 * nothing and return null or 0.
 */
package com.obtanex.toolbox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 轻量只读 ContentProvider：把 {cacheDir}/update/ 下的 APK 文件以只读方式交给系统安装器读取。
 *
 * 文件名中含 "/" 或 ".." 的请求直接拒绝，防止路径穿越。
 */
public class ApkProvider extends ContentProvider {

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is used, so any earlier segments in the URI have no effect on
        // which file is opened.
        String name = uri.getLastPathSegment();
        if (name == null || name.length() == 0
                || name.indexOf('/') >= 0 || name.indexOf("..") >= 0) {
            throw new FileNotFoundException("bad path");
        }
        File f = new File(new File(getContext().getCacheDir(), "update"), name);
        // A missing file fails the open with FileNotFoundException carrying the bare name, before
        // any descriptor is created.
        if (!f.exists()) throw new FileNotFoundException(name);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) { return 0; }
}
