/*
 * Reads a whole file into one byte array sized from its length, decodes it as UTF-8 and parses a
 * JSON object from it.
 */
package com.garleria.dreamutils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a plain xlive config: a JSON object. */
public class ConfigLoader {

    public static JSONObject load(Context context, String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(new File(path), "r")) {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return new JSONObject(new String(data, "UTF-8"));
        } catch (JSONException e) {
            // Wraps parse errors, an empty file included, so callers handle a single IOException
            // type.
            throw new IOException("invalid config " + path, e);
        }
    }
}
