/*
 * Stores one device id as the first line of a file in the app's files directory, and makes new ids
 * from random UUIDs.
 */
package com.mimetro.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * Keeps the device id in a small file in the app's files directory.
 */
public class DeviceUtil {

    private static final String FILE_NAME = "device_id";

    /**
     * 读取保存的设备 id, 没有时返回 null
     */
    public static String readDeviceID(Context context) throws IOException {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if(!file.exists()){
            return null;
        }
        try(BufferedReader reader = new BufferedReader(new FileReader(file))){
            // Only the first line counts; an empty file also gives null, since readLine returns
            // null at end of stream.
            return reader.readLine();
        }
    }

    public static void saveDeviceID(String id, Context context) throws IOException {
        // FileWriter truncates the file, so a save replaces any earlier id rather than appending
        // to it.
        try(FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME))){
            writer.write(id);
        }
    }

    /**
     * 为本设备生成新的 id
     */
    public static String getDeviceId(Context context) {
        // Ignores the context and neither reads nor writes the file, so a caller must save the
        // result to keep it.
        return UUID.randomUUID().toString();
    }
}
