/*
 * Turns the AARs under target/aars into inputs that a plain Java build can use, and compiles the
 * app's resources with aapt while keeping the ids R.java already gives them. main runs every step
 * in one fixed order: unpack and rewrite each AAR, derive pinned ids from R.java, run aapt, patch
 * aapt's binary and text output, verify the pins, then generate library R classes and the
 * Robolectric config. The static fields base and target are set first in main, and every path
 * hangs off them. The anim/attr swap is applied once going into aapt (public.xml) and once coming
 * out (arsc, XML, R.txt), so swapType must stay its own inverse.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step for Maven, which knows nothing of AARs or Android resources.
 * 1. Unpacks each AAR's classes.jar and libs/*.jar into the class output folder (test AARs into test-classes).
 * 2. Copies each AAR's res/ with the rewrites Debian's aapt1 (API 29 framework) needs.
 * 3. Writes public.xml from the app's R.java so that every app resource keeps the id R.java gives it,
 *    with the anim (0x01) and attr (0x04) type ids swapped, because aapt1 insists that attr is type 0x01.
 * 4. Runs aapt, then swaps the two type ids back in resources.arsc, in every compiled XML and in R.txt.
 * 5. Writes one R class per AAR package with that AAR's own fields and the final ids.
 * 6. Writes com/android/tools/test_config.properties for Robolectric.
 * Usage: java tools/AarBuild.java BASEDIR FRAMEWORK_RES_APK
 */
public class AarBuild {
    static final String APP_PACKAGE = "com.sytelor.app.charsoogh";
    /**
     * Type ids as they appear in R.java's 0x7fTTEEEE ids; swapType exchanges exactly these two
     * type bytes.
     */
    static final int ANIM = 0x01, ATTR = 0x04;
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path frameworkRes = Paths.get(args[1]);
        Path work = target.resolve("aar-build");
        // The work folder is wiped each run so stale res copies, R.txt files or pinned XML from
        // removed AARs cannot leak into this build.
        deleteTree(work);
        Files.createDirectories(work);

        List<Path> libRes = new ArrayList<>();
        Map<String, Path> libRTxt = new TreeMap<>();
        // AARs come sorted by file name, so classes unpacked later overwrite same-named classes
        // from earlier AARs, and res folders are passed to aapt in that same order.
        for (Path aar : list(target.resolve("aars"), ".aar")) {
            unpackClasses(aar, target.resolve("classes"));
            String name = aar.getFileName().toString().replace(".aar", "");
            Path res = work.resolve("res").resolve(name);
            if (copyRes(aar, res)) libRes.add(res);
            String pkg = packageOf(aar);
            byte[] rTxt = entry(aar, "R.txt");
            if (pkg != null && rTxt != null && rTxt.length > 0) {
                Path p = work.resolve("rtxt").resolve(name + ".txt");
                Files.createDirectories(p.getParent());
                Files.write(p, rTxt);
                // The key holds both package and AAR name, so two AARs that declare the same
                // package are both kept; writeLibraryRs later merges them by package.
                libRTxt.put(pkg + " " + name, p);
            }
        }
        // Test AARs only contribute classes; their resources and R.txt are never read.
        for (Path aar : list(target.resolve("test-aars"), ".aar")) unpackClasses(aar, target.resolve("test-classes"));

        Path appRes = base.resolve("src/main/res");
        Map<String, Map<String, Integer>> rJava = readRJava(base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java"));
        Path pinned = work.resolve("pinned");
        // Must run before aapt, because the pinned public and ids folders are passed to it as
        // extra -S resource roots.
        writePinned(appRes, libRes, rJava, pinned);

        Path scratch = work.resolve("scratch"), symbols = work.resolve("symbols"), apk = target.resolve("resources.ap_");
        Files.createDirectories(scratch);
        Files.createDirectories(symbols);
        // --auto-add-overlay lets the later -S roots (pinned XML and AAR res) add resources the
        // app res lacks; -J output is generated only so that R.txt gets written, and scratch is
        // not used further.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "--no-crunch", "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes.toString(),
                "-S", appRes.toString(), "-S", pinned.resolve("public").toString(), "-S", pinned.resolve("ids").toString()));
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", scratch.toString(), "--output-text-symbols", symbols.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Any non-zero exit stops the build before the output files are patched.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The apk is patched in place first; R.txt is swapped separately because it is text, not
        // binary chunks.
        swapInApk(apk);
        Path rTxt = symbols.resolve("R.txt");
        String swapped = swapRTxt(new String(Files.readAllBytes(rTxt), StandardCharsets.UTF_8));
        Files.write(rTxt, swapped.getBytes(StandardCharsets.UTF_8));
        // Compares the swapped-back R.txt against the pinned ids and throws on the first app
        // resource whose id moved.
        checkPinned(swapped, new String(Files.readAllBytes(pinned.resolve("public/values/public.xml")), StandardCharsets.UTF_8));

        writeLibraryRs(swapped, libRTxt, target.resolve("generated-sources/aar-r"));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The assets path is written even when src/main/assets does not exist.
        Files.write(config, ("android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n").getBytes(StandardCharsets.UTF_8));
    }

    // ---------- AARs ----------

    static List<Path> list(Path dir, String ext) throws IOException {
        // A missing folder yields an empty list, so a project without test AARs simply skips that
        // loop.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(ext)).sorted().collect(Collectors.toList());
        }
    }

    static byte[] entry(Path zip, String name) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            ZipEntry e = z.getEntry(name);
            // Returns null when the entry is absent; callers treat that as the AAR having no
            // manifest or no R.txt.
            return e == null ? null : z.getInputStream(e).readAllBytes();
        }
    }

    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                // Only the top-level classes.jar and jars directly or deeper under libs/ are
                // unpacked; resources and other AAR content are ignored here.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
                    explode(z.getInputStream(e), out);
            }
        }
    }

    static void explode(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because their parents are created on demand for
                // each file; module-info.class files are dropped, so no module descriptor from any
                // jar lands in the output.
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Path f = out.resolve(e.getName());
                Files.createDirectories(f.getParent());
                // Copies just the current entry's bytes out of the shared stream, replacing any
                // file an earlier jar wrote at the same path.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String packageOf(Path aar) throws IOException {
        byte[] m = entry(aar, "AndroidManifest.xml");
        if (m == null) return null;
        // Takes the first package="..." found in the manifest read as UTF-8 text; null if there is
        // none.
        Matcher x = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(m, StandardCharsets.UTF_8));
        return x.find() ? x.group(1) : null;
    }

    /** Copies res/ of an AAR, rewritten for aapt1 and API 29; returns false when it has none. */
    static boolean copyRes(Path aar, Path out) throws IOException {
        Map<String, String> macros = new HashMap<>();
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (!n.startsWith("res/") || e.isDirectory()) continue;
                String dir = n.split("/")[1];
                Matcher v = Pattern.compile("-v(\\d+)").matcher(dir);
                // Skips whole qualifier folders with a version of 30 or more, e.g. values-v31 is
                // dropped while values-v21 is kept; a folder without -vNN is always kept.
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                // Keys drop the leading "res/", so values/values.xml is later written under
                // out/values/values.xml.
                files.put(n.substring(4), z.getInputStream(e).readAllBytes());
            }
        }
        if (files.isEmpty()) return false;
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        // Macros are gathered from every file before any rewriting, so a reference may use a macro
        // defined in another file.
        for (byte[] b : files.values()) {
            Matcher m = macro.matcher(new String(b, StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            byte[] data = f.getValue();
            if (f.getKey().endsWith(".xml")) {
                String s = new String(data, StandardCharsets.UTF_8);
                // Macro definitions are removed so that aapt never sees the macro tag.
                s = macro.matcher(s).replaceAll("");
                // Each pass resolves one level of macros that refer to other macros; at most five
                // levels are expanded, and anything deeper stays as an @macro/ reference.
                for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                    Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.get(m.group(1))));
                    m.appendTail(sb);
                    s = sb.toString();
                }
                // Bare id tags become item type="id" entries, e.g. <id name="x"/> becomes <item
                // type="id" name="x"/>.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // A dimen whose text ends in % becomes a fraction item, e.g. <dimen
                // name="w">50%</dimen> becomes <item type="dimen" name="w"
                // format="fraction">50%</item>.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
                // Removes the format of a redeclared android: attr whether it is written before or
                // after the name; only these framework attrs are touched.
                s = s.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
                s = s.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                // Removes both the declaration of android:lStar and every use of it as an
                // attribute in any XML file.
                s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                s = s.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                data = s.getBytes(StandardCharsets.UTF_8);
            }
            Path p = out.resolve(f.getKey());
            Files.createDirectories(p.getParent());
            Files.write(p, data);
        }
        return true;
    }

    // ---------- ids pinned from R.java ----------

    static Map<String, Map<String, Integer>> readRJava(Path rJava) throws IOException {
        Map<String, Map<String, Integer>> types = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            // Remembers the nearest enclosing nested class name as the resource type; the outer R
            // class line does not reset it.
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            Matcher f = Pattern.compile("public static int (\\w+) = (-?\\d+);").matcher(line);
            // Styleable fields are skipped because they are attribute indices, not resource ids,
            // and cannot be pinned in public.xml.
            if (f.find() && type != null && !type.equals("styleable"))
                types.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), Integer.parseInt(f.group(2)));
        }
        return types;
    }

    static int swapType(int id) {
        int t = (id >> 16) & 0xff;
        // Only app-package ids (top byte 0x7f) change; framework ids such as 0x0101xxxx pass
        // through untouched. Example: 0x7f040012 becomes 0x7f010012 and back again.
        if ((id >>> 24) != 0x7f) return id;
        if (t == ANIM) return (id & 0xff00ffff) | (ATTR << 16);
        if (t == ATTR) return (id & 0xff00ffff) | (ANIM << 16);
        return id;
    }

    /** Writes public.xml for the app resources that res/ defines, and declares every id the layouts use. */
    static void writePinned(Path res, List<Path> libRes, Map<String, Map<String, Integer>> rJava, Path out) throws IOException {
        Set<String> defined = new TreeSet<>();
        Set<String> ids = new TreeSet<>();
        Pattern valueItem = Pattern.compile("<(string|color|dimen|integer|style|attr|bool|array|string-array|integer-array|item)\\s+([^>]*?)name=\"([^\"]+)\"([^>]*)>");
        Pattern idRef = Pattern.compile("@\\+?id/([A-Za-z0-9_]+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The resource type is the folder name before its first qualifier, e.g.
                // drawable-hdpi gives drawable and values-night gives values.
                String dir = f.getParent().getFileName().toString().split("-")[0];
                String fileName = f.getFileName().toString();
                // Non-XML files such as PNGs still count as defined resources, but their text is
                // empty so no id references are searched in them.
                String text = fileName.endsWith(".xml") ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
                if (dir.equals("values")) {
                    Matcher m = valueItem.matcher(text);
                    while (m.find()) {
                        String tag = m.group(1);
                        // An item takes its type from its type attribute, and string-array and
                        // integer-array both count as array; an item without a type attribute is
                        // ignored.
                        String type = tag.equals("item") ? attrValue(m.group(2) + m.group(4), "type") : tag.replace("string-array", "array").replace("integer-array", "array");
                        // Dots become underscores to match R.java field names, e.g. Theme.App
                        // becomes style/Theme_App.
                        if (type != null) defined.add(type + "/" + m.group(3).replace('.', '_'));
                    }
                } else {
                    // A file resource is named by its file name up to the first dot, e.g.
                    // layout/main.xml gives layout/main.
                    defined.add(dir + "/" + fileName.substring(0, fileName.indexOf('.')));
                }
                // Every @id/ or @+id/ reference is collected, including ones inside values files.
                Matcher m = idRef.matcher(text);
                while (m.find()) ids.add(m.group(1));
            }
        }
        Set<String> libIds = new TreeSet<>();
        for (Path lib : libRes) {
            try (Stream<Path> s = Files.walk(lib)) {
                for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = idRef.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                    while (m.find()) libIds.add(m.group(1));
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder decl = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) {
            // App ids are declared only when R.java knows them, and they are added to defined so
            // they also get a pinned public entry.
            if (rJava.getOrDefault("id", Map.of()).containsKey(id)) {
                decl.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
                defined.add("id/" + id);
            }
        }
        for (String id : libIds) {
            // Library ids are declared unless the first loop already declared them, so ids.xml
            // never repeats an id the app uses and R.java knows.
            if (!ids.contains(id) || !rJava.getOrDefault("id", Map.of()).containsKey(id))
                decl.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        }
        for (String d : defined) {
            String type = d.substring(0, d.indexOf('/')), name = d.substring(d.indexOf('/') + 1);
            Integer id = rJava.getOrDefault(type, Map.of()).get(name);
            // Resources that R.java does not list get no public entry, so aapt picks their ids
            // freely.
            if (id == null) continue;
            String xmlName = type.equals("style") ? styleName(res, name) : name;
            // The pinned id is already swapped into aapt's type order, e.g. R.java attr 0x7f040003
            // is written as 0x7f010003.
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, xmlName, swapType(id)));
        }
        pub.append("</resources>\n");
        decl.append("</resources>\n");
        Files.createDirectories(out.resolve("public/values"));
        Files.createDirectories(out.resolve("ids/values"));
        Files.write(out.resolve("public/values/public.xml"), pub.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(out.resolve("ids/values/ids.xml"), decl.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String attrValue(String attrs, String name) {
        // The name is used unescaped as part of the pattern, so it must contain no regex
        // metacharacters; the first match wins.
        Matcher m = Pattern.compile(name + "=\"([^\"]+)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    /** A style named with dots in XML is named with underscores in R.java. */
    static String styleName(Path res, String rName) throws IOException {
        // Walks the whole res tree for each style, so the cost grows with styles times files; if
        // no XML name matches, the R.java name is used as is.
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                while (m.find()) if (m.group(1).replace('.', '_').equals(rName)) return m.group(1);
            }
        }
        return rName;
    }

    /** Fails the build when an app resource did not get the id that R.java gives it. */
    static void checkPinned(String rTxt, String publicXml) {
        Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"([^\"]+)\" id=\"0x([0-9a-f]+)\"").matcher(publicXml);
        while (m.find()) {
            // public.xml holds ids in aapt's order, so swapping them again gives the R.java id
            // that the swapped-back R.txt should now show. Example: 0x7f010003 gives int attr name
            // 0x7f040003.
            String want = String.format("0x%08x", swapType((int) Long.parseLong(m.group(3), 16)));
            String line = "int " + m.group(1) + " " + m.group(2).replace('.', '_') + " " + want;
            // The trailing newline makes the match exact, so 0x7f040003 cannot match the start of
            // a longer value.
            if (!rTxt.contains(line + "\n")) throw new IllegalStateException("id of " + m.group(1) + "/" + m.group(2) + " is not " + want);
        }
    }

    // ---------- swapping the anim and attr type ids back ----------

    static String swapRTxt(String rTxt) {
        // Matches only lowercase hex with the 0x7f package prefix, so styleable arrays and
        // framework ids in R.txt are handled by the same pass.
        Matcher m = Pattern.compile("0x7f([0-9a-f]{6})").matcher(rTxt);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, String.format("0x%08x", swapType((int) Long.parseLong("7f" + m.group(1), 16))));
        m.appendTail(sb);
        return sb.toString();
    }

    static void swapInApk(Path apk) throws IOException {
        Path tmp = apk.resolveSibling("resources.ap_.tmp");
        // The apk is rewritten to a sibling temp file, because the source zip stays open while the
        // output is written.
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                // Both patchers change the byte array in place, so the patched bytes are what gets
                // written below; non-XML, non-arsc entries are copied unchanged.
                if (e.getName().equals("resources.arsc")) swapArsc(data);
                else if (e.getName().endsWith(".xml")) swapXml(data);
                ZipEntry n = new ZipEntry(e.getName());
                // A stored entry must have its size and CRC set before putNextEntry, so they are
                // computed from the patched data; other entries are written with the stream's
                // default compression.
                if (e.getMethod() == ZipEntry.STORED) {
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        // Replaces the original only after the whole zip was written and closed.
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static void swapValue(ByteBuffer b, int valueAt) {
        // dataType sits in the fourth byte of an 8-byte Res_value and its data right after; only
        // reference and attribute types (plain and dynamic) hold resource ids.
        int dataType = b.get(valueAt + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08)
            b.putInt(valueAt + 4, swapType(b.getInt(valueAt + 4)));
    }

    static void swapArsc(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Reading starts after the table header, whose size is stored at offset 2; every chunk
        // then gives its own size at offset 4.
        int tableHeader = b.getShort(2);
        int pos = tableHeader;
        while (pos < data.length) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            // Only package chunks are patched; the global string pool is skipped because it holds
            // no ids.
            if (type == 0x0200) swapPackage(b, pos, size);
            pos += size;
        }
    }

    static void swapPackage(ByteBuffer b, int start, int size) {
        int header = b.getShort(start + 2) & 0xffff;
        // The type string pool offset sits after the 8-byte header, the 4-byte package id and the
        // 256-byte package name.
        int typeStrings = b.getInt(start + 268);
        swapTypeNames(b, start + typeStrings);
        int pos = start + header;
        while (pos < start + size) {
            int type = b.getShort(pos) & 0xffff, chunkSize = b.getInt(pos + 4);
            // Both type spec and type chunks carry the one-byte type id at offset 8, and both must
            // move to the new type id.
            if (type == 0x0202 || type == 0x0201) {
                int id = b.get(pos + 8) & 0xff;
                if (id == ANIM) b.put(pos + 8, (byte) ATTR);
                else if (id == ATTR) b.put(pos + 8, (byte) ANIM);
            }
            // Only type chunks hold entries whose values may reference swapped ids.
            if (type == 0x0201) swapEntries(b, pos);
            pos += chunkSize;
        }
    }

    /** The type string at index id-1 names type id; swap the names at 0 and 3 ("attr" and "anim"). */
    static void swapTypeNames(ByteBuffer b, int pool) {
        int header = b.getShort(pool + 2) & 0xffff;
        int count = b.getInt(pool + 8);
        int stringsStart = b.getInt(pool + 20);
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        // With fewer than four type strings there is nothing to swap.
        if (count < ATTR) return;
        // Offsets come from the string index array right after the pool header; string ANIM-1 is
        // the name at type id 1.
        int a = pool + stringsStart + b.getInt(pool + header + 4 * (ANIM - 1));
        int c = pool + stringsStart + b.getInt(pool + header + 4 * (ATTR - 1));
        // Only the two length bytes and four characters are copied, which works because both names
        // are four characters long, so swapping the bytes keeps every offset valid.
        int len = utf8 ? 2 + 4 : 2 + 8;
        byte[] x = new byte[len], y = new byte[len];
        b.get(a, x);
        b.get(c, y);
        String attr = new String(x, 2, utf8 ? 4 : 8, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
        String anim = new String(y, 2, utf8 ? 4 : 8, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
        // Guards against a layout where aapt did not put attr at type id 1, since swapping then
        // would corrupt the table.
        if (!attr.equals("attr") || !anim.equals("anim")) throw new IllegalStateException("type ids: attr and anim are not 0x01 and 0x04");
        b.put(a, y);
        b.put(c, x);
    }

    static void swapEntries(ByteBuffer b, int chunk) {
        int header = b.getShort(chunk + 2) & 0xffff;
        int entryCount = b.getInt(chunk + 12);
        int entriesStart = b.getInt(chunk + 16);
        for (int i = 0; i < entryCount; i++) {
            // The offset array follows the type chunk header; -1 marks an index without an entry
            // in this configuration.
            int off = b.getInt(chunk + header + 4 * i);
            if (off == -1) continue;
            int e = chunk + entriesStart + off;
            int entrySize = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
            // A complex (map) entry holds a parent reference at offset 8, a count at offset 12,
            // then count 12-byte maps, each a 4-byte name id and an 8-byte value, all of which may
            // hold swapped ids.
            if ((flags & 0x0001) != 0) {
                b.putInt(e + 8, swapType(b.getInt(e + 8)));
                int n = b.getInt(e + 12);
                int m = e + entrySize;
                for (int j = 0; j < n; j++, m += 12) {
                    b.putInt(m, swapType(b.getInt(m)));
                    swapValue(b, m + 4);
                }
            } else {
                // A simple entry holds a single value right after its header.
                swapValue(b, e + entrySize);
            }
        }
    }

    static void swapXml(byte[] data) {
        if (data.length < 8) return;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Only binary XML trees are patched; plain text files ending in .xml are left alone.
        if ((b.getShort(0) & 0xffff) != 0x0003) return;
        int pos = b.getShort(2) & 0xffff;
        while (pos + 8 <= data.length) {
            int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) {
                // The resource map is a plain array of attribute ids, one 4-byte id per entry.
                for (int i = pos + headerSize; i < pos + size; i += 4) b.putInt(i, swapType(b.getInt(i)));
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                // The attribute extension gives where attributes start, how large each is and how
                // many there are; each typed value begins 12 bytes into an attribute.
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff, count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) swapValue(b, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) {
                // A CDATA node holds a 4-byte string reference followed by its typed value.
                swapValue(b, pos + headerSize + 4);
            }
            // A chunk with size zero would loop forever here, so the walk relies on aapt writing
            // valid sizes.
            pos += size;
        }
    }

    // ---------- library R classes ----------

    static void writeLibraryRs(String finalRTxt, Map<String, Path> libs, Path out) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : finalRTxt.split("\n")) {
            String[] p = line.split(" ", 4);
            // Maps "type name" to "int value" or "int[] value"; the split limit keeps a styleable
            // array's braces and commas in one piece.
            if (p.length == 4) values.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        String lStar = values.get("styleable ColorStateListItem_lStar");
        // Gives libraries that ask for the android_lStar styleable index the value of
        // ColorStateListItem_lStar, since the rewritten res has no android:lStar.
        if (lStar != null) values.putIfAbsent("styleable ColorStateListItem_android_lStar", lStar);
        deleteTree(out);
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        for (Map.Entry<String, Path> lib : libs.entrySet()) {
            String pkg = lib.getKey().split(" ")[0];
            // The app's own package is skipped because its R class is already in the sources.
            if (pkg.equals(APP_PACKAGE)) continue;
            TreeMap<String, TreeSet<String>> types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] p = line.split(" ", 4);
                // Only each library's field names are used; its own ids are replaced with the
                // final ones from aapt.
                if (p.length >= 3) types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[2]);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> pkg : byPackage.entrySet()) {
            StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> type : pkg.getValue().entrySet()) {
                src.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String name : type.getValue()) {
                    String v = values.get(type.getKey() + " " + name);
                    // Names from a library's R.txt that the final R.txt lacks are left out of its
                    // R class.
                    if (v == null) continue;
                    if (v.startsWith("int[] "))
                        src.append("    public static final int[] ").append(name).append(" = ").append(v.substring(6)).append(";\n");
                    else
                        src.append("    public static final int ").append(name).append(" = ").append(v.substring(4)).append(";\n");
                }
                src.append("  }\n");
            }
            src.append("}\n");
            Path f = out.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.write(f, src.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order puts children before their parents, so every folder is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
