/*
 * Reads and writes text files and parses key:value config text into a ConfigParam. readConfig
 * looks under bst/<package name> on external storage, while readDefaultConfig prefers the app's
 * own SourceConfig in its files dir and falls back to the SourceConfig asset. Both pass through
 * read, which drains and closes the stream, then through parse, and both turn an IOException into
 * null.
 */
package com.norriria.common.util;

import android.content.Context;
import android.os.Environment;

import com.norriria.common.model.ConfigParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 判空，以及渠道参数表（SourceConfig）文件的读写
 */
public class EmptyChecker {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static File getSdCardDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getFile(File dir, String name) {
        return new File(dir, name);
    }

    /**
     * 文件内容，文件不存在时为 null
     */
    public static String readFile(String path, String charset) throws IOException {
        File file = new File(path);
        // A missing file gives null rather than an exception, and parse then also returns null.
        if (!file.exists()) {
            return null;
        }
        // read closes the FileInputStream opened here, even when reading fails.
        return read(new FileInputStream(file), charset);
    }

    /**
     * @return 写入的内容
     */
    public static String writeFile(String path, String text, boolean append) throws IOException {
        // With append true the text goes after the existing contents, and with false it replaces
        // them; the bytes are always UTF-8.
        FileOutputStream out = new FileOutputStream(path, append);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return text;
    }

    /**
     * 应用自己的参数表副本
     */
    public static File getConfigFile(Context context) {
        return new File(context.getFilesDir(), "SourceConfig");
    }

    /**
     * SD 卡上 bst/包名/name 的参数表，无则 null
     */
    public static ConfigParam readConfig(Context context, String name) {
        File root = new File(getSdCardDir(), "bst" + File.separator + context.getPackageName());
        try {
            // A missing file, an empty file or an IOException each end in null.
            return parse(readFile(getFile(root, name).getAbsolutePath(), "UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 应用自己的副本，无副本时为 assets 中的 SourceConfig
     */
    public static ConfigParam readDefaultConfig(Context context) {
        try {
            File own = getConfigFile(context);
            // An own copy that exists but is empty gives null from parse, and the asset is then
            // not read.
            if (own.exists()) {
                return parse(readFile(own.getAbsolutePath(), "UTF-8"));
            }
            return parse(read(context.getAssets().open("SourceConfig"), "UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(charset);
        } finally {
            in.close();
        }
    }

    /**
     * 每行 key:value;
     */
    private static ConfigParam parse(String text) {
        // null or "" text gives null instead of a ConfigParam whose fields are all null.
        if (isEmpty(text)) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        // Splits on LF or CRLF line ends and trims each line before looking for the colon.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            int colon = line.indexOf(':');
            // colon > 0 skips lines with no colon and lines that start with one, because the key
            // would be empty.
            if (colon > 0) {
                // Splits at the first colon and strips one trailing semicolon, so "appId:a:b;"
                // stores appId = "a:b". Text after the colon is not trimmed, and a later line with
                // the same key overwrites an earlier one.
                values.put(line.substring(0, colon), line.substring(colon + 1).replaceAll(";$", ""));
            }
        }
        // A key absent from the text reaches ConfigParam as null.
        return new ConfigParam(values.get("appId"), values.get("platform"), values.get("tkKey"),
                values.get("teaAgentAppName"), values.get("teaAgentAppId"));
    }
}
