// Build helper run by maven-antrun (<java sourcefile=...>): unpacks the AAR dependencies, puts their
// classes beside the app's, rewrites their resources for Debian's aapt (aapt1), runs aapt to make the
// app's R.java and resource APK, writes one R.java per AAR package and Robolectric's test_config.properties.
// Usage: AarTool <basedir> <target> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Settings live in static fields that main sets before any other method runs; the unpack, the
 * class copy and the aapt run each skip their work when their marker or output is already up to
 * date.
 */
public class AarTool {
    static Path base, target;
    static String frameworkRes;
    /**
     * Filled by loadAndroidAttrs when the first AAR's resources are rewritten; stays empty when no
     * AAR has a res folder.
     */
    static Set<String> androidAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        frameworkRes = args[2];
        // aars/main holds the AARs the app ships with, aars/all those plus the test-only ones; an
        // AAR whose file name is also in aars/main counts as main.
        Path mainAars = target.resolve("aars/main"), allAars = target.resolve("aars/all");
        Path unpacked = target.resolve("aar-unpacked");
        Set<String> mainNames = list(mainAars).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> libs = new ArrayList<>();
        for (Path aar : list(allAars)) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            boolean main = mainNames.contains(aar.getFileName().toString());
            Path classes = target.resolve(main ? "classes" : "test-classes");
            // The .done marker is created only after the unzip and the resource rewrite finish, so
            // an interrupted unpack is redone in full next run, with unzip replacing the files
            // already there.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(Files.newInputStream(aar), dir, null);
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) fixRes(res);
                Files.createFile(dir.resolve(".done"));
            }
            // This second marker lives inside the classes folder itself, so cleaning that folder
            // alone makes the AAR's classes be copied and rewritten again while the unpacked copy
            // is reused.
            Path marker = classes.resolve("META-INF/aar-" + name);
            if (!Files.exists(marker)) {
                Files.createDirectories(classes);
                // Each jar is unzipped over the classes folder before jetify, which rewrites the
                // .class files already written there; a later jar overwrites same-named entries of
                // an earlier one.
                for (Path jar : jars(dir)) { unzip(Files.newInputStream(jar), classes, "META-INF/MANIFEST.MF"); jetify(jar, classes); }
                Files.createDirectories(marker.getParent());
                Files.createFile(marker);
            }
            // Only AARs the app ships with go to aapt and get R classes; test-only AARs add
            // classes alone.
            if (main) libs.add(dir);
        }
        runAapt(libs);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder counts as empty; sorting keeps the AAR order, and with it which library
        // wins a shared package in libraryRs, the same on every run.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    static List<Path> jars(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        // classes.jar comes first, then the jars under libs in directory-listing order, which is
        // not sorted.
        if (Files.exists(dir.resolve("classes.jar"))) out.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) { s.filter(p -> p.toString().endsWith(".jar")).forEach(out::add); }
        return out;
    }

    static void unzip(InputStream in, Path dir, String skip) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // skip is matched by exact entry name; null skips nothing, as equals(null) is
                // false.
                if (e.getName().equals(skip)) continue;
                Path p = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside dir, such as names with ../, are not
                // written.
                if (!p.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // --- support-library names of older AARs mapped to androidx, as Jetifier does -----------------
    static final String[][] JETIFIER = {
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"},
        {"android/support/v4/widget/CursorAdapter", "androidx/cursoradapter/widget/CursorAdapter"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
    };

    /** Rewrites the support-library names in the constant pools of the jar's classes (unzipped in dir). */
    static void jetify(Path jar, Path dir) throws IOException {
        // Each class is read from dir, where unzip has just written it; the jar only supplies the
        // entry names.
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (!e.getName().endsWith(".class")) continue;
                Path p = dir.resolve(e.getName());
                byte[] in = Files.readAllBytes(p);
                // ISO-8859-1 maps each byte to one char, so this check finds the ASCII name
                // anywhere in the file and leaves classes without it untouched.
                if (!new String(in, StandardCharsets.ISO_8859_1).contains("android/support/")) continue;
                DataInputStream r = new DataInputStream(new ByteArrayInputStream(in));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream w = new DataOutputStream(bytes);
                // Magic number and minor/major version are copied as is; after the constant-pool
                // count, pool entries run from index 1 to count - 1.
                w.writeInt(r.readInt()); w.writeInt(r.readInt());
                int count = r.readUnsignedShort();
                w.writeShort(count);
                for (int i = 1; i < count; i++) {
                    int tag = r.readUnsignedByte();
                    w.writeByte(tag);
                    int size;
                    switch (tag) {
                        case 1:
                            // Utf8 entry: readUTF and writeUTF use the same length-prefixed
                            // modified UTF-8 as class files, so a name of new length is written
                            // with its new length, e.g.
                            // android/support/v7/widget/RecyclerView$Adapter becomes
                            // androidx/recyclerview/widget/RecyclerView$Adapter. Each mapping runs
                            // on the previous one's result.
                            String utf = r.readUTF();
                            for (String[] m : JETIFIER) utf = utf.replace(m[0], m[1]);
                            w.writeUTF(utf);
                            continue;
                        // Long and Double hold 8 bytes and take two pool slots, hence the extra
                        // i++.
                        case 5: case 6: size = 8; i++; break;
                        // Class, String, MethodType, Module and Package are a single 2-byte index,
                        // MethodHandle a kind byte plus an index; the remaining tags (Integer,
                        // Float, the refs, NameAndType and the dynamic ones) are 4 bytes.
                        case 7: case 8: case 16: case 19: case 20: size = 2; break;
                        case 15: size = 3; break;
                        default: size = 4;
                    }
                    byte[] b = new byte[size];
                    r.readFully(b);
                    w.write(b);
                }
                // No pool entry is added or removed, so everything after the pool, which refers to
                // entries by index, is copied byte for byte.
                r.transferTo(w);
                Files.write(p, bytes.toByteArray());
            }
        }
    }

    // --- resources rewritten for aapt1 ---------------------------------------------------------
    static final Pattern LOCALE = Pattern.compile("^[a-z]+-(?:[a-z]{2,3}|b\\+.*)(?:-r[A-Z]{2})?(?:-.*)?$");
    /**
     * A directory goes when LOCALE matches its name, e.g. values-de, values-zh-rCN or
     * values-b+sr+Latn (land or hdpi fail, since the language part must be two or three letters
     * followed by the end or a hyphen), or when its trailing -vNN exceeds 29: values-v31 goes,
     * values-v21 stays.
     */
    static final Pattern NEW_API = Pattern.compile("-v(\\d+)$");

    /**
     * The first pass deletes directories and gathers macros from the values folders left; the
     * second rewrites every XML file with them, so a macro defined in one file is replaced in all
     * others.
     */
    static void fixRes(Path res) throws Exception {
        loadAndroidAttrs();
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.sorted().collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        for (Path d : dirs) {
            String n = d.getFileName().toString();
            Matcher m = NEW_API.matcher(n);
            if (LOCALE.matcher(n).matches() || (m.find() && Integer.parseInt(m.group(1)) > 29)) { deleteTree(d); continue; }
            if (n.startsWith("values")) for (Path f : xml(d)) collectMacros(read(f), macros);
        }
        // Listed again because the first pass deleted some directories.
        try (Stream<Path> s = Files.list(res)) { dirs = s.sorted().collect(Collectors.toList()); }
        for (Path d : dirs) {
            boolean values = d.getFileName().toString().startsWith("values");
            for (Path f : xml(d)) {
                String t = read(f), o = t;
                // A reference is replaced both as element text ending at the next tag and as a
                // whole quoted attribute value; with macro m set to ?attr/colorPrimary, "@macro/m"
                // becomes "?attr/colorPrimary".
                for (Map.Entry<String, String> e : macros.entrySet()) t = t.replace("@macro/" + e.getKey() + "<", e.getValue() + "<").replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
                if (values) t = fixValues(t);
                else t = t.replace("\"@id/", "\"@+id/");
                t = dropNewAndroidAttrs(t);
                // Files are written back only when a rewrite changed them, so untouched files keep
                // their timestamps.
                if (!t.equals(o)) Files.writeString(f, t);
            }
        }
    }

    static void collectMacros(String t, Map<String, String> macros) {
        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(t);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
        boolean again = true;
        while (again) {
            again = false;
            for (Map.Entry<String, String> e : macros.entrySet()) {
                String v = e.getValue();
                if (v.startsWith("@macro/") && macros.containsKey(v.substring(7))) { e.setValue(macros.get(v.substring(7))); again = true; }
            }
        }
    }

    static String fixValues(String t) {
        // Definitions go once their references have been replaced.
        t = t.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        // An <id name="x"/> becomes the equivalent <item type="id" name="x"/>.
        t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // A percentage dimen such as 50% becomes an item of format fraction.
        t = t.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // A declaration reusing a framework attribute keeps only its name, dropping any format.
        t = t.replaceAll("<attr (?:format=\"[^\"]*\" )?name=\"android:([A-Za-z_]+)\"(?: format=\"[^\"]*\")?\\s*/>", "<attr name=\"android:$1\"/>");
        return t;
    }

    /**
     * Each android:name the framework lacks is handled in sorted order: its declarations become a
     * local attr android_name with a catch-all format, so a styleable listing it still has an attr
     * to point at, while style items setting it and XML attributes using it are removed; e.g. if
     * lStar is missing, <attr name="android:lStar"/> becomes <attr name="android_lStar"
     * format="..."/>.
     */
    static String dropNewAndroidAttrs(String t) {
        Matcher m = Pattern.compile("android:([A-Za-z_]+)").matcher(t);
        Set<String> unknown = new TreeSet<>();
        while (m.find()) if (!androidAttrs.contains(m.group(1))) unknown.add(m.group(1));
        for (String a : unknown) {
            t = t.replaceAll("<attr (?:format=\"[^\"]*\" )?name=\"android:" + a + "\"(?: format=\"[^\"]*\")?\\s*/>", "<attr name=\"android_" + a + "\" format=\"float|integer|boolean|string|reference|color|dimension|enum|flags\"/>");
            t = t.replaceAll("<attr name=\"android:" + a + "\"\\s*>", "<attr name=\"android_" + a + "\">");
            t = t.replaceAll("(?s)<item name=\"android:" + a + "\"\\s*>.*?</item>", "");
            t = t.replaceAll("<item name=\"android:" + a + "\"\\s*/>", "");
            t = t.replaceAll("\\s+android:" + a + "=\"[^\"]*\"", "");
        }
        return t;
    }

    static void loadAndroidAttrs() throws Exception {
        // aapt is asked only once per process; on failure the set is cleared before throwing, so
        // no partly read list is kept.
        if (!androidAttrs.isEmpty()) return;
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        // Picks the attribute name out of dump lines containing android:attr/<name>: for each
        // framework attr.
        Pattern a = Pattern.compile("android:attr/([A-Za-z_]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String l;
            while ((l = r.readLine()) != null) { Matcher m = a.matcher(l); if (m.find()) androidAttrs.add(m.group(1)); }
        }
        if (p.waitFor() != 0) { androidAttrs.clear(); throw new RuntimeException("aapt dump failed"); }
        // names that are not attrs but follow "android:" in resource files
        androidAttrs.addAll(List.of("id", "attr", "style", "color", "drawable", "string", "dimen", "integer", "anim", "layout", "bool"));
    }

    static List<Path> xml(Path d) throws IOException {
        if (!Files.isDirectory(d)) return List.of();
        try (Stream<Path> s = Files.list(d)) { return s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList()); }
    }

    static String read(Path f) throws IOException { return Files.readString(f, StandardCharsets.UTF_8); }

    static void deleteTree(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
    }

    // --- aapt and the R classes ----------------------------------------------------------------------
    static void runAapt(List<Path> libs) throws Exception {
        // R.java sources go under generated-sources/r; the text symbols (R.txt) and the resource
        // APK go under aapt.
        Path gen = target.resolve("generated-sources/r"), sym = target.resolve("aapt"), manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = sym.resolve("resources.ap_");
        Files.createDirectories(gen);
        Files.createDirectories(sym);
        List<Path> roots = new ArrayList<>(List.of(base.resolve("src/main/res"), manifest, base.resolve("src/main/assets")));
        // A library's .done marker stands for its unpacked folder: it is created after the
        // rewrite, so re-unpacking an AAR gives it a newer time and makes aapt run again.
        for (Path l : libs) roots.add(l.resolve(".done"));
        long newest = newest(roots.toArray(new Path[0]));
        // aapt runs when the APK is missing or older than the newest file under the app's res,
        // manifest or assets or any library marker; otherwise the R.java files of the last run are
        // kept.
        if (!Files.exists(apk) || Files.getLastModifiedTime(apk).toMillis() < newest) {
            // -m puts R.java in package folders under -J, -f overwrites existing output, and
            // --auto-add-overlay lets library folders add resources the app does not define.
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", manifest.toString(), "-I", frameworkRes, "-S", base.resolve("src/main/res").toString()));
            for (Path l : libs) if (Files.isDirectory(l.resolve("res"))) { cmd.add("-S"); cmd.add(l.resolve("res").toString()); }
            if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
            cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", sym.toString(), "-F", apk.toString()));
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            // The APK is deleted on failure so that the next build does not take a leftover one as
            // up to date.
            if (p.waitFor() != 0) { Files.deleteIfExists(apk); throw new RuntimeException("aapt failed"); }
            // Library R classes are regenerated only together with the app's R.txt, whose ids they
            // copy.
            libraryRs(libs, gen, sym.resolve("R.txt"));
        }
        // Rewritten on every run: Robolectric reads the manifest and the APK by absolute path,
        // plus the app's package name.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest.toAbsolutePath() + "\nandroid_resource_apk=" + apk.toAbsolutePath()
                + "\nandroid_custom_package=jp.welmerex.ValvoTia\n");
    }

    /**
     * Latest modification time in milliseconds of any file or folder under the roots; missing
     * roots are ignored, and 0 means nothing was found.
     */
    static long newest(Path... roots) throws IOException {
        long t = 0;
        for (Path r : roots) {
            if (!Files.exists(r)) continue;
            try (Stream<Path> s = Files.walk(r)) { for (Path p : s.collect(Collectors.toList())) t = Math.max(t, Files.getLastModifiedTime(p).toMillis()); }
        }
        return t;
    }

    static void libraryRs(List<Path> libs, Path gen, Path appRtxt) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String l : Files.readAllLines(appRtxt)) {
            // An R.txt line has four fields, e.g. "int drawable icon 0x7f020001" or "int[]
            // styleable View { 0x7f010001, 0x7f010002 }"; the limit of 4 keeps an array's spaces
            // in its value, and the key is class plus name, e.g. "drawable icon".
            String[] f = l.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[3]);
        }
        // The app's own package and any package already written are skipped, so the first library
        // in sorted order wins a shared package.
        Set<String> done = new HashSet<>(Set.of("jp.welmerex.ValvoTia"));
        for (Path l : libs) {
            Path rtxt = l.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(l.resolve("AndroidManifest.xml")));
            // Libraries with no R.txt entries or no package attribute in their manifest get no R
            // class.
            if (!m.find() || !done.add(m.group(1))) continue;
            String pkg = m.group(1);
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                // Each entry takes the app's id for the same class and name; an int missing there
                // keeps the library's own value and an int[] becomes empty. An array loses its
                // outer braces and is wrapped again, so { 0x1, 0x2 } stays as it was.
                String v = values.getOrDefault(f[1] + " " + f[2], f[3]);
                if (f[0].equals("int[]") && !values.containsKey(f[1] + " " + f[2])) v = "{ }";
                types.computeIfAbsent(f[1], k -> new StringBuilder())
                        .append("    public static ").append(f[0].equals("int[]") ? "int[] " : "int ").append(f[2]).append(" = ")
                        .append(f[0].equals("int[]") ? "{" + v.replaceAll("^\\{|\\}$", "") + "}" : v).append(";\n");
            }
            // Inner classes come out in alphabetical order, each with its fields in R.txt order;
            // the fields are static but not final.
            StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> e : types.entrySet())
                out.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
            out.append("}\n");
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, out);
        }
    }
}
