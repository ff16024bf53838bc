import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin): Maven resolves the AAR dependencies but neither puts their classes on a
 * class path nor links their resources. This step, with the JDK alone:
 * 1. unpacks each AAR's classes.jar and libs/*.jar into target/classes, where kotlinc, javac and the tests see them;
 * 2. copies each AAR's res/ into target/aar-res, rewritten so that Debian's aapt tools (API 29 framework) take it;
 * 3. links the app's res and the libraries' res with aapt2: R for the app package, for each library package
 *    and for the in-tree library packages named in the fourth argument; the resource apk that Robolectric loads.
 *
 * Arguments: target dir, framework-res.apk, src/main dir (AndroidManifest.xml, res/), in-tree R packages (a:b:c).
 */
public class AarResources {
    private static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
    private static final Pattern ID_ELEMENT = Pattern.compile("<id(\\s[^>]*?)/>");
    private static final Pattern ATTR_TAG = Pattern.compile("<attr\\s[^>]*>");
    private static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    private static final Pattern MANIFEST_PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        String framework = args[1];
        Path srcMain = Paths.get(args[2]);
        String inTreePackages = args.length > 3 ? args[3] : "";

        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path genR = target.resolve("generated-sources/r");
        deleteTree(aarRes);
        deleteTree(genR);
        Files.createDirectories(classes);
        Files.createDirectories(genR);

        String list = new String(Files.readAllBytes(target.resolve("aars.txt")), StandardCharsets.UTF_8).trim();
        Set<String> packages = new LinkedHashSet<>();
        List<Path> resDirs = new ArrayList<>();
        int index = 0;
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            Path resDir = aarRes.resolve(String.format("%03d", index++)).resolve("res");
            String pkg = unpack(Paths.get(aar), classes, resDir);
            if (Files.isDirectory(resDir)) {
                resDirs.add(resDir);
                if (pkg != null) packages.add(pkg);
            }
        }
        for (String pkg : inTreePackages.split(":")) {
            if (!pkg.isBlank()) packages.add(pkg.trim());
        }

        // aapt2: each res folder compiled apart, then linked as overlays, the last given winning: the libraries in
        // reverse order of priority, the app's res last. (aapt v1 can't keep the anim type at id 0x01.)
        Path flat = target.resolve("aapt2");
        deleteTree(flat);
        Files.createDirectories(flat);
        List<Path> folders = new ArrayList<>(resDirs);
        Collections.reverse(folders);
        Path appRes = srcMain.resolve("res");
        if (Files.isDirectory(appRes)) folders.add(appRes);
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "--auto-add-overlay",
                "--manifest", srcMain.resolve("AndroidManifest.xml").toString(), "-I", framework,
                "--java", genR.toString(), "-o", target.resolve("resources.ap_").toString()));
        for (Path folder : folders) {
            Path compiled = flat.resolve(link.size() + ".zip");
            run(List.of("aapt2", "compile", "--dir", folder.toString(), "-o", compiled.toString()));
            link.add("-R");
            link.add(compiled.toString());
        }
        Path assets = srcMain.resolve("assets");
        if (Files.isDirectory(assets)) {
            link.add("-A");
            link.add(assets.toString());
        }
        if (!packages.isEmpty()) {
            link.add("--extra-packages");
            link.add(String.join(":", packages));
        }
        run(link);
    }

    private static void run(List<String> cmd) throws IOException, InterruptedException {
        int code = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (code != 0) throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed with exit code " + code);
    }

    /** Unpacks one AAR; returns its manifest package. */
    private static String unpack(Path aar, Path classes, Path resDir) throws IOException {
        String pkg = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    extractJar(zip.readAllBytes(), classes);
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = MANIFEST_PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (name.startsWith("res/")) {
                    String[] parts = name.split("/");
                    if (parts.length != 3) continue;
                    Matcher v = VERSION_QUALIFIER.matcher(parts[1]);
                    if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                    byte[] bytes = zip.readAllBytes();
                    if (name.endsWith(".xml")) bytes = rewrite(parts[1], new String(bytes, StandardCharsets.UTF_8));
                    Path out = resDir.resolve(parts[1]).resolve(parts[2]);
                    Files.createDirectories(out.getParent());
                    Files.write(out, bytes);
                }
            }
        }
        return pkg;
    }

    /** The three rewrites without which Debian's aapt refused library res. */
    private static byte[] rewrite(String folder, String xml) {
        if (folder.startsWith("values")) {
            xml = ID_ELEMENT.matcher(xml).replaceAll("<item type=\"id\"$1/>");
            xml = ATTR_TAG.matcher(xml).replaceAll(m -> Matcher.quoteReplacement(m.group().contains("name=\"android:")
                    ? FORMAT.matcher(m.group()).replaceAll("") : m.group()));
        } else {
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static void extractJar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory() || name.equals("module-info.class") || name.equals("META-INF/MANIFEST.MF")
                        || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                Path out = classes.resolve(name);
                Files.createDirectories(out.getParent());
                Files.write(out, zip.readAllBytes());
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
