/*
 * Gathers every AAR's classes into target/classes and its resources, with id tags rewritten, into
 * one aapt command that links them with the app's res folder. aapt runs once, after all AARs are
 * read, and only when it exits with zero is the properties file written that points the tests at
 * the manifest and the resource apk.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step (run by exec-maven-plugin): unpacks each AAR, puts its classes into target/classes,
 * links src/main/res with the AARs' resources through Debian's aapt into R classes and a resources
 * apk, and tells Robolectric where they are.
 * Arguments: project folder, framework-res.apk, the AARs joined by the path separator.
 */
public class AndroidResources {
    public static void main(String[] args) throws Exception {
        Path base = new File(args[0]).toPath().toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path generated = target.resolve("generated-sources/r");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path resourceApk = target.resolve("resources.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(generated);

        // --auto-add-overlay lets the libraries' -S folders add resources that the app's own res
        // folder does not declare, instead of having them refused.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // An empty third argument splits to one empty piece, and so does a leading or doubled
        // separator; those pieces are skipped below.
        for (String aar : args.length > 2 ? args[2].split(File.pathSeparator) : new String[0]) {
            if (aar.isEmpty()) {
                continue;
            }
            // The folder takes the AAR's file name, e.g. x/support-compat-a.aar unpacks to
            // target/aars/support-compat-a.aar, which is the name the support-compat check tests.
            Path dir = target.resolve("aars").resolve(new File(aar).getName());
            unzip(new File(aar), dir);
            for (Path jar : jars(dir)) {
                // All jars share one classes folder and copy with REPLACE_EXISTING, so a class
                // found in two AARs keeps the later copy.
                unzip(jar.toFile(), classes);
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixIds(res);
                // support-compat declares androidx.core's attrs in another format, which aapt
                // refuses; its R class still comes from --extra-packages.
                if (!dir.getFileName().toString().startsWith("support-compat-")) {
                    command.add("-S");
                    command.add(res.toString());
                }
                // Reached only for AARs with resources; a missing manifest throws here and stops
                // the build.
                String text = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
        command.addAll(List.of("-I", args[1], "-J", generated.toString(), "-F", resourceApk.toString()));
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            // e.g. packages a.b and c.d give a.b:c.d, and aapt writes an R class for each from the
            // merged resources.
            command.add(String.join(":", packages));
        }
        // A non-zero exit fails the build before the properties file is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Under test-classes the file lands on the test classpath, at the path Robolectric looks
        // up.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + resourceApk.toAbsolutePath() + "\n"
                + "android_custom_package=com.midenix.dream\n");
    }

    /**
     * Returns classes.jar first, then the .jar files directly inside libs but not in its
     * subfolders; an AAR with neither gives an empty list.
     */
    private static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    private static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.anyMatch(Files::isRegularFile);
        }
    }

    /** Debian's aapt takes no {@code <id name=…>} tags in values files. */
    private static void fixIds(Path res) throws IOException {
        // Only .xml files in folders named values or values-something are rewritten, and only in
        // the unpacked copy.
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.getParent().getFileName().toString()
                    .startsWith("values") && p.toString().endsWith(".xml"))::iterator) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                // e.g. <id name="foo"/> and <id name="foo"></id> both become <item type="id"
                // name="foo"/>; id tags with other attributes or with content stay as they are.
                String fixed = text.replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>")
                        .replaceAll("<id name=(\"[^\"]*\")>\\s*</id>", "<item type=\"id\" name=$1/>");
                if (!fixed.equals(text)) {
                    Files.writeString(file, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }

    private static void unzip(File zip, Path into) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // normalize folds away .. segments, so an entry such as ../a.class resolves
                // outside into and the startsWith test skips it.
                Path out = into.resolve(entry.getName()).normalize();
                // Directory entries are skipped because each file's folders are made as it is
                // written; manifest and signature files directly under META-INF are skipped so
                // that one jar's copies don't overwrite another's there.
                if (entry.isDirectory() || !out.startsWith(into) || entry.getName().matches("META-INF/[^/]*\\.(MF|SF|RSA|DSA)")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
