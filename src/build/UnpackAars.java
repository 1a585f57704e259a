import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by the pom via Ant's {@code <java sourcefile=...>} (JDK 11+ source launcher).
 * Usage: java UnpackAars.java DEST_DIR PATH_LIST...
 * Every *.aar in the (File.pathSeparator separated) path lists has its classes.jar and libs/*.jar
 * exploded into DEST_DIR, so the classes end up on javac's and surefire's class path.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path dest = Paths.get(args[0]).toAbsolutePath().normalize();
        Files.createDirectories(dest);
        for (int i = 1; i < args.length; i++) {
            for (String p : args[i].split(File.pathSeparator)) {
                if (!p.endsWith(".aar")) continue;
                try (ZipFile aar = new ZipFile(p)) {
                    for (ZipEntry e : Collections.list(aar.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
                                extract(jar, dest);
                            }
                        }
                    }
                }
                System.out.println("[UnpackAars] " + new File(p).getName() + " -> " + dest);
            }
        }
    }

    private static void extract(ZipInputStream in, Path dest) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
            Path out = dest.resolve(e.getName()).normalize();
            if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
