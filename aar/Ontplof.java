import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Ontplof elke AAR: classes.jar en libs/*.jar saam in een klasse-gids, res/ in 'n eie gids
 * (met die twee regstellings wat aapt 1 nodig het), en laat dan aapt die hulpbron-apk en die
 * R-klasse van die app en elke biblioteek maak.
 *
 * java Ontplof.java AAR_GIDS KLASSE_GIDS APP_MAIN RAAMWERK_APK TEIKEN
 */
public class Ontplof {
    public static void main(String[] a) throws Exception {
        // Arguments are read by position with no count check. With fewer than five, an
        // ArrayIndexOutOfBoundsException is thrown before any folder is created or cleared.
        Path aars = Paths.get(a[0]), klasse = Paths.get(a[1]), app = Paths.get(a[2]);
        Path teiken = Paths.get(a[4]), res = teiken.resolve("res"), r = teiken.resolve("r");
        // The class folder is created but not cleared, unlike res and r. Classes from an earlier
        // run stay in it unless a jar now holds an entry of the same name.
        Files.createDirectories(klasse);
        vee(res); vee(r);
        Files.createDirectories(r);
        List<String> pakkette = new ArrayList<>();
        List<String> resGidse = new ArrayList<>();
        List<Path> lys = new ArrayList<>();
        try (DirectoryStream<Path> s = Files.newDirectoryStream(aars, "*.aar")) { s.forEach(lys::add); }
        // Sorting fixes the unpack order. Later jars overwrite same-named files, so the archive
        // that sorts last wins.
        Collections.sort(lys);
        for (Path aar : lys) {
            // replace removes every ".aar", not only the suffix: core.aar.aar becomes core.
            String naam = aar.getFileName().toString().replace(".aar", "");
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = z.getInputStream(e)) { pakUit(in, klasse); }
                    } else if (n.startsWith("res/")) {
                        // Entry paths keep their res/ prefix, so a file lands at
                        // res/<naam>/res/values/values.xml. The folder check after this loop
                        // relies on that inner res folder.
                        Path doel = res.resolve(naam).resolve(n);
                        Files.createDirectories(doel.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        // Only XML under a values folder is rewritten, for example
                        // res/values-v21/values-v21.xml. Layouts and other XML are written
                        // unchanged.
                        if (n.endsWith(".xml") && n.contains("/values")) b = regStel(b);
                        Files.write(doel, b);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        // Only the first package attribute in each manifest counts. Packages
                        // already seen are skipped, so each appears once in the --extra-packages
                        // list.
                        if (p.find() && !pakkette.contains(p.group(1))) pakkette.add(p.group(1));
                    }
                }
            }
            // Only archives that had res/ entries add an -S folder, and they are added in sorted
            // archive order.
            if (Files.isDirectory(res.resolve(naam).resolve("res"))) resGidse.add(res.resolve(naam).resolve("res").toString());
        }
        // The app's own res is the first -S folder, ahead of every library folder.
        List<String> opdrag = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", app.resolve("AndroidManifest.xml").toString(),
            "-S", app.resolve("res").toString()));
        for (String g : resGidse) { opdrag.add("-S"); opdrag.add(g); }
        // -F names the resource APK. With -m, -J writes R.java sources into r, and
        // --extra-packages joins the collected packages with colons.
        opdrag.addAll(List.of("-I", a[3], "-F", teiken.resolve("werkfoon.apk").toString(),
            "-J", r.toString(), "--output-text-symbols", teiken.toString(),
            "--extra-packages", String.join(":", pakkette)));
        Process p = new ProcessBuilder(opdrag).inheritIO().start();
        // A non-zero aapt exit fails the run. aapt's own messages have already reached this
        // console through inheritIO.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt het misluk");
    }

    /** aapt 1 ken nie aapt2 se {@code <id name="x"/>} of API 31 se android:lStar nie. */
    static byte[] regStel(byte[] b) {
        // <id name="x"/> becomes <item type="id" name="x"/>. Any line that mentions android:lStar
        // is removed whole, together with its newline, because (?m) makes ^ and $ match at each
        // line.
        String s = new String(b, StandardCharsets.UTF_8)
            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("(?m)^.*android:lStar.*$\\n?", "");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void pakUit(InputStream jar, Path klasse) throws IOException {
        // This stream is left open. Closing it would also close jar, which the caller's
        // try-with-resources closes.
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Module descriptors, jar manifests and multi-release version folders are skipped.
            // Every other entry, including non-class resources, is copied into the merged folder.
            if (e.isDirectory() || n.equals("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                || n.startsWith("META-INF/versions/")) continue;
            Path doel = klasse.resolve(n);
            Files.createDirectories(doel.getParent());
            // Files.copy reads only to the end of the current entry. REPLACE_EXISTING lets a later
            // jar overwrite an earlier jar's file.
            Files.copy(z, doel, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void vee(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when it is deleted. Failed deletes are ignored.
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
