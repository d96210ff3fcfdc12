/*
 * Checks that ConfigCodec.decode, run twice with the same key, turns a plain config into different
 * encoded bytes and then back into the original bytes, which ConfigLoader then parses.
 */
package codec;

import com.garleria.dreamutils.ConfigLoader;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ConfigCodecTest {

    @Test
    public void decodingAnEncodedConfigGivesThePlainOneWhichLoads() throws Exception {
        File dir = Files.createTempDirectory("xlive").toFile();
        byte[] plain = "{\"name\":\"aurora\"}".getBytes("UTF-8");
        Files.write(new File(dir, "plain").toPath(), plain);
        // The first pass over plain bytes must change them, or the round trip below would prove
        // nothing.
        ConfigCodec.decode(dir + "/plain", dir + "/xliveConfig", "xlive5");
        byte[] encoded = Files.readAllBytes(new File(dir, "xliveConfig").toPath());
        assertFalse(Arrays.equals(plain, encoded));

        ConfigCodec.decode(dir + "/xliveConfig", dir + "/pConfig", "xlive5");
        assertArrayEquals(plain, Files.readAllBytes(new File(dir, "pConfig").toPath()));
        // ConfigLoader.load is given null as its first argument here and still reads the name
        // field.
        assertEquals("aurora", ConfigLoader.load(null, dir + "/pConfig").getString("name"));
    }
}
