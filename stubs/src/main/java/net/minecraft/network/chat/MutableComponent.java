// Stand-in for Minecraft's MutableComponent: a literal or translatable text that can be styled and appended to.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import net.minecraft.ChatFormatting;
import org.slf4j.LoggerFactory;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String text;
    private final boolean translate;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, boolean translate, Object[] args) {
        this.text = text;
        this.translate = translate;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(translate ? format(Lang.MAP.getOrDefault(text, text), args) : text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /** Fills %s and %n$s with the arguments (%% is a percent sign); a bad pattern shows the text unfilled. */
    private static String format(String fmt, Object[] args) {
        StringBuilder sb = new StringBuilder();
        Matcher m = ARG.matcher(fmt);
        int at = 0, next = 0;
        while (m.find()) {
            if (fmt.substring(at, m.start()).indexOf('%') >= 0) return fmt;
            sb.append(fmt, at, m.start());
            at = m.end();
            if (m.group(2).equals("%") && m.group(1) == null) {
                sb.append('%');
                continue;
            }
            if (!m.group(2).equals("s")) return fmt;
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (i < 0 || i >= args.length) return fmt;
            sb.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return fmt.indexOf('%', at) >= 0 ? fmt : sb.append(fmt, at, fmt.length()).toString();
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    public MutableComponent m_7220_(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent m_130948_(Style s) {
        style = s.over(style);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting f) {
        // Only colour and bold take effect in this stub; Minecraft also applies italic, underline
        // and the other formats, and its RESET clears the style.
        style = style.apply(f);
        return this;
    }

    public MutableComponent m_130944_(ChatFormatting... fs) {
        for (ChatFormatting f : fs) style = style.apply(f);
        return this;
    }

    /**
     * Returns the plain text, whereas Minecraft's toString gives a debug form listing contents,
     * style and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }

    /** Every assets/<namespace>/lang/en_us.json found on the classpath, merged (loaded on first use). */
    private static final class Lang {
        static final Map<String, String> MAP = load();

        private static Map<String, String> load() {
            Map<String, String> map = new HashMap<>();
            try {
                ClassLoader cl = MutableComponent.class.getClassLoader();
                TreeSet<String> files = new TreeSet<>();
                for (URL root : Collections.list(cl.getResources("assets"))) {
                    if (root.getProtocol().equals("file")) {
                        File[] dirs = new File(root.toURI()).listFiles(File::isDirectory);
                        if (dirs != null) for (File d : dirs) files.add("assets/" + d.getName() + "/lang/en_us.json");
                    } else if (root.getProtocol().equals("jar")) {
                        addLangFiles(((JarURLConnection) root.openConnection()).getJarFile(), files);
                    }
                }
                // Jars written without directory entries do not answer "assets"; look inside them too.
                for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                    if (entry.endsWith(".jar") && new File(entry).isFile()) {
                        try (JarFile jar = new JarFile(entry)) {
                            addLangFiles(jar, files);
                        }
                    }
                }
                for (String f : files) {
                    for (URL u : Collections.list(cl.getResources(f))) {
                        try (Reader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                                map.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(MutableComponent.class).warn("Could not read language files: {}", e.toString());
            }
            return map;
        }

        private static void addLangFiles(JarFile jar, Set<String> files) {
            jar.stream().map(ZipEntry::getName).filter(n -> n.matches("assets/[^/]+/lang/en_us\\.json")).forEach(files::add);
        }
    }
}
