package cc.rro3.launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The setting that points the update bases elsewhere: files/endpoints.txt, one base URL per line.
 * Without the file, Config's built-in bases stay.
 */
final class Endpoints {
    static volatile File dir;
    static volatile String[] bases;

    static void start(File filesDir) {
        dir = filesDir;
        bases = read();
    }

    /** Puts the file's bases into Config.BASES, when it gave any. */
    static void forGame() {
        String[] b = bases;
        if (b != null && b.length > 0) Config.BASES = b;
    }

    /** Reads the file again, so a changed file counts at the next update check. */
    static void discover() {
        bases = read();
        forGame();
    }

    private static String[] read() {
        ArrayList<String> out = new ArrayList<>();
        try {
            for (String l : Files.readAllLines(new File(dir, "endpoints.txt").toPath())) {
                l = l.trim();
                if (!l.isEmpty()) out.add(l);
            }
        } catch (Exception e) { return null; }
        return out.toArray(new String[0]);
    }
}
