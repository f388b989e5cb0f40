// Build step (exec-maven-plugin, generate-sources, before aapt.sh), run as a Java source file:
//   java -cp 'target/jetifier/*' src/build/Jetify.java target/aar/main.txt target/jetified
// uCrop 2.2.0 (the served AAR) is built on the old support library. This rewrites every AAR in
// the list whose path matches com/yalantis/ucrop to androidx with the served jetifier-processor,
// writes it under the output folder and points the list at the jetified copy, so aapt.sh unpacks
// and links that one.
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Jetify {
    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        File list = new File(args[0]);
        File outDir = new File(args[1]);
        // Created up front so jetifier can write its copies straight into it; the list file itself
        // is rewritten in place at the end.
        outDir.mkdirs();
        // The default rules shipped inside jetifier-processor, which map support-library class and
        // package names to their androidx ones.
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        // config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing,
        // allowAmbiguousPackages, stripSignatures, dataBindingVersion
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
        List<String> out = new ArrayList<>();
        // The list is one line of paths joined by colons; trim drops the trailing newline so the
        // last path is matched whole.
        for (String path : new String(Files.readAllBytes(list.toPath())).trim().split(":")) {
            // Backslashes become slashes first, so a Windows path to the same AAR matches too.
            if (path.replace('\\', '/').contains("/com/yalantis/ucrop/")) {
                File from = new File(path);
                File to = new File(outDir, from.getName());
                // Redone only when there is no copy yet or the source AAR is newer than the copy,
                // so an unchanged uCrop is transformed once across builds.
                if (!to.exists() || to.lastModified() < from.lastModified()) {
                    // Removing the stale copy first makes the check below fail when jetifier
                    // writes nothing, instead of passing on the previous build's file.
                    to.delete();
                    processor.transform2(Collections.singleton(new FileMapping(from, to)), true, false);
                }
                if (!to.exists()) {
                    throw new IllegalStateException("jetifier wrote no " + to);
                }
                System.err.println("[Jetify] " + from.getName() + " -> " + to);
                path = to.getPath();
            }
            // Every other entry keeps its path and its place in the list.
            out.add(path);
        }
        Files.write(list.toPath(), String.join(":", out).getBytes());
    }
}
