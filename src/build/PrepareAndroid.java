import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step for Maven (run by maven-antrun-plugin): unpacks the androidx AARs' classes onto the class path,
 * writes BuildConfig from the build's settings, links the app's and the AARs' resources with Debian's aapt into
 * the resource apk that Robolectric loads (with the library R classes), writes Robolectric's test_config, and makes
 * the update packages that the control stand-in serves (see {@link #makeUpdatePackages}).
 * Args: basedir, framework-res.apk, flavor, isAdmin, control origin.
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        unpackAll(target.resolve("aars/main"), target.resolve("classes"), target.resolve("aar"));
        unpackAll(target.resolve("aars/test"), target.resolve("test-classes"), null);
        writeBuildConfig(base, target.resolve("generated-sources/app/app/welberia/client"), args[2], args[3], args[4]);
        linkResources(base, target, args[1]);
        makeUpdatePackages(base, target, args[1], Boolean.parseBoolean(args[3]));
    }

    /**
     * The packages the control stand-in offers as app updates (stubs/control, UpdateOffers.kt): the app's own manifest
     * linked with its resources by aapt, once at the manifest's version and once at the next (versionCode + 1, the
     * versionName's last number + 1), each signed by apksigner (APK Signature Scheme v2/v3) with the build's update
     * key, into target/update/downloads/WelbeRia[-Admin]-<versionName>.apk, and their version codes into
     * index.properties there. The key (target/update/signer.p12, made by keytool on first use) is the one the
     * installed app is signed with under the host (stubs/host, HostPackages.kt reads target/update/signer.cer).
     */
    static void makeUpdatePackages(Path base, Path target, String frameworkRes, boolean admin) throws Exception {
        Path dir = target.resolve("update");
        Path downloads = dir.resolve("downloads");
        Files.createDirectories(downloads);
        Path keystore = dir.resolve("signer.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        if (!Files.exists(keystore)) run(keytool, "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12",
                "-storepass", "welberia-update", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=WelbeRia update signer (build)");
        Path cert = dir.resolve("signer.cer");
        if (!Files.exists(cert)) run(keytool, "-exportcert", "-keystore", keystore.toString(), "-storepass", "welberia-update",
                "-alias", "update", "-file", cert.toString());
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        Matcher code = Pattern.compile("android:versionCode=\"(\\d+)\"").matcher(manifest);
        Matcher name = Pattern.compile("android:versionName=\"([^\"]+)\"").matcher(manifest);
        if (!code.find() || !name.find()) throw new IllegalStateException("the manifest names no version");
        long current = Long.parseLong(code.group(1));
        Matcher last = Pattern.compile("(\\d+)(?=\\D*$)").matcher(name.group(1));
        if (!last.find()) throw new IllegalStateException("the versionName has no number");
        String next = name.group(1).substring(0, last.start()) + (Long.parseLong(last.group(1)) + 1) + name.group(1).substring(last.end());
        Path index = downloads.resolve("index.properties");
        Properties codes = new Properties();
        if (Files.exists(index)) try (Reader in = Files.newBufferedReader(index)) { codes.load(in); }
        Map<Long, String> versions = new LinkedHashMap<>(Map.of(current, name.group(1), current + 1, next));
        for (Map.Entry<Long, String> version : versions.entrySet()) {
            String file = (admin ? "WelbeRia-Admin-" : "WelbeRia-") + version.getValue() + ".apk";
            Path apk = downloads.resolve(file);
            String text = manifest.replaceFirst("android:versionCode=\"\\d+\"", "android:versionCode=\"" + version.getKey() + "\"")
                    .replaceFirst("android:versionName=\"[^\"]+\"", "android:versionName=\"" + version.getValue() + "\"")
                    .replaceAll("\\s*android:(dataExtractionRules|foregroundServiceType)=\"[^\"]*\"", "");
            Path source = dir.resolve(version.getKey() + "/AndroidManifest.xml");
            if (Files.exists(apk) && Files.exists(source) && Files.readString(source).equals(text)) continue;
            Files.createDirectories(source.getParent());
            Files.writeString(source, text);
            Path unsigned = dir.resolve("unsigned.apk");
            run("aapt", "package", "-f", "-M", source.toString(), "-I", frameworkRes, "-S", base.resolve("src/main/res").toString(),
                    "-F", unsigned.toString());
            run("apksigner", "sign", "--ks", keystore.toString(), "--ks-pass", "pass:welberia-update", "--ks-key-alias", "update",
                    "--v4-signing-enabled", "false", "--out", apk.toString(), unsigned.toString());
            Files.delete(unsigned);
            codes.setProperty(file, Long.toString(version.getKey()));
        }
        try (Writer out = Files.newBufferedWriter(index)) { codes.store(out, "version codes of the update packages"); }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(cmd[0] + " failed");
    }

    /** Each AAR's classes.jar and libs/*.jar into classes; its res/, R.txt and manifest into aarDir/name. */
    static void unpackAll(Path aars, Path classes, Path aarDir) throws IOException {
        if (!Files.isDirectory(aars)) return;
        Path stamp = classes.resolve(".aars-unpacked");
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(aars, "*.aar")) { dir.forEach(files::add); }
        Collections.sort(files);
        String listing = files.toString();
        if (Files.exists(stamp) && Files.readString(stamp).equals(listing)) return;
        Files.createDirectories(classes);
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String n = entry.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) { unzipJar(in, classes); }
                    } else if (aarDir != null && !entry.isDirectory()
                            && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                        Path out = aarDir.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(entry)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
        }
        Files.writeString(stamp, listing);
    }

    static void unzipJar(InputStream jar, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith(".SF") || n.endsWith(".RSA")) continue;
            Path out = classes.resolve(n).normalize();
            if (!out.startsWith(classes)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** BuildConfig.java as committed, with the flavor's settings; R.java beside it. */
    static void writeBuildConfig(Path base, Path out, String flavor, String admin, String origin) throws IOException {
        Path src = base.resolve("src/main/java/app/welberia/client");
        String text = Files.readString(src.resolve("BuildConfig.java"));
        text = setField(text, "FLAVOR", '"' + flavor + '"');
        text = setField(text, "IS_ADMIN_APP", admin);
        text = setField(text, "CONTROL_BASE_URL", '"' + origin + '"');
        Files.createDirectories(out);
        writeIfChanged(out.resolve("BuildConfig.java"), text);
        writeIfChanged(out.resolve("R.java"), Files.readString(src.resolve("R.java")));
    }

    static String setField(String text, String field, String value) {
        return text.replaceAll("(" + field + " = )[^;]*;", "$1" + Matcher.quoteReplacement(value) + ";");
    }

    static void writeIfChanged(Path file, String text) throws IOException {
        if (Files.exists(file) && Files.readString(file).equals(text)) return;
        Files.writeString(file, text);
    }

    /** aapt package: the app's res first, then each AAR's, into resources.ap_ and the library R classes. */
    static void linkResources(Path base, Path target, String frameworkRes) throws Exception {
        Path gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // Linked against API 29, so the manifest's newer attributes stay in the source that Robolectric reads only.
        Path linked = target.resolve("aapt/AndroidManifest.xml");
        Files.createDirectories(linked.getParent());
        writeIfChanged(linked, Files.readString(manifest).replaceAll("\\s*android:(dataExtractionRules|foregroundServiceType)=\"[^\"]*\"", ""));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-m",
                "-M", linked.toString(), "-I", frameworkRes, "-F", apk.toString(), "-J", gen.toString(),
                "--custom-package", "app.welberia.client", "-S", base.resolve("src/main/res").toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Set<String> packages = new TreeSet<>();
        Path aarDir = target.resolve("aar");
        List<Path> libs = new ArrayList<>();
        if (Files.isDirectory(aarDir)) try (DirectoryStream<Path> dir = Files.newDirectoryStream(aarDir)) { dir.forEach(libs::add); }
        Collections.sort(libs);
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
            adaptForAapt(res);
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R.java (with its given ids) is compiled from src; aapt's copy of it is checked, then dropped.
        Path appR = gen.resolve("app/welberia/client/R.java");
        String linkedR = Files.readString(appR);
        Matcher given = Pattern.compile("int (\\w+) = (\\d+);").matcher(Files.readString(base.resolve("src/main/java/app/welberia/client/R.java")));
        while (given.find()) {
            String expected = String.format("int %s=0x%08x;", given.group(1), Integer.parseInt(given.group(2)));
            if (!linkedR.contains(expected)) throw new IllegalStateException("aapt gave another id than R.java for " + given.group(1));
        }
        Files.delete(appR);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        writeIfChanged(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_merged_assets=" + assets + "\nandroid_custom_package=app.welberia.client\n");
    }

    /**
     * Debian's framework-res is API 29: drop the AARs' references to android attributes it lacks. Its aapt also
     * predates the short {@code <id name=".."/>} form, written out as an item.
     */
    static void adaptForAapt(Path res) throws IOException {
        Pattern newer = Pattern.compile("\\s*<(item|attr) name=\"android:(lStar|[a-zA-Z]*Fallback[a-zA-Z]*)\"[^<]*(/>|</item>)");
        try (var walk = Files.walk(res)) {
            for (Path file : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                String stripped = newer.matcher(text).replaceAll("").replaceAll("<id name=", "<item type=\"id\" name=");
                if (!stripped.equals(text)) Files.writeString(file, stripped, StandardCharsets.UTF_8);
            }
        }
    }
}
