package com.evsania.detailedmap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** The stand-in game host on a game directory, driven line by line as a player types. */
public final class GameHost implements AutoCloseable {
    public final Path dir;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final Main main;
    /** What the start printed (login messages and syncs). */
    public final String started;

    public GameHost(Path dir) {
        this.dir = dir;
        main = new Main(dir, "world", "Dev", new PrintStream(buf, true, StandardCharsets.UTF_8));
        main.start();
        started = take();
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        for (String l : lines) main.run(l);
        return take();
    }

    private String take() {
        String s = buf.toString(StandardCharsets.UTF_8);
        buf.reset();
        return s;
    }

    public Path world() { return dir.resolve("saves/world"); }

    @Override
    public void close() { main.quit(); }
}
