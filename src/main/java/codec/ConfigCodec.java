/*
 * Streams src through a repeating XOR with the key's UTF-8 bytes into dest, which is created or
 * overwritten.
 */
package codec;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The xlive config is stored with each byte XORed with the key's bytes in turn. XOR is its own
 * inverse, so the same call also encodes a plain config.
 */
public class ConfigCodec {

    public static void decode(String src, String dest, String key) throws IOException {
        byte[] k = key.getBytes("UTF-8");
        try (InputStream in = new BufferedInputStream(new FileInputStream(src)); OutputStream out = new FileOutputStream(dest)) {
            int b;
            for (long i = 0; (b = in.read()) != -1; i++) {
                // Byte i takes key byte i mod key length, so with a 3-byte key the fifth byte uses
                // k[1]; the long index never wraps, and write keeps only the low 8 bits.
                out.write(b ^ k[(int) (i % k.length)]);
            }
        }
    }
}
