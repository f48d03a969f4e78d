package cc.rro3.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.rro3.stubs.Publisher;


@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test @org.robolectric.annotation.Config(qualifiers = "pt-rBR")
    public void startSeedsGameLanguageFromLocaleAndTextFollowsIt() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("portuguese", app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .getString("CurrentLanguage.asia", null));
        assertEquals("Jogar", T.of("b_play"));
    }

    @Test public void zstdDecodesFramesBackToBackAndRefusesATruncatedOne() throws Exception {
        byte[] a = Publisher.zstd("first frame ".repeat(5000).getBytes()), b = Publisher.zstd("second".getBytes());
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        InputStream in = new ByteArrayInputStream(both);
        try (Zstd z = new Zstd()) {
            ByteArrayOutputStream o1 = new ByteArrayOutputStream(), o2 = new ByteArrayOutputStream();
            assertEquals(60000, z.frame(in, a.length, o1));
            assertEquals(6, z.frame(in, b.length, o2));
            assertArrayEquals("first frame ".repeat(5000).getBytes(), o1.toByteArray());
            assertEquals("second", o2.toString());
            assertThrows(EOFException.class, () -> z.frame(new ByteArrayInputStream(a), a.length - 9, new ByteArrayOutputStream()));
        }
    }

    @Test public void endpointsFileMovesTheUpdateBases() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(files, "endpoints.txt").toPath(), "http://127.0.0.1:1/a/\n\nhttp://127.0.0.1:2/b/\n".getBytes());
        Endpoints.discover();
        assertArrayEquals(new String[]{"http://127.0.0.1:1/a/", "http://127.0.0.1:2/b/"}, Config.BASES);
        Config.refresh();
    }
}
