/*
 * Does the Android build steps itself so Robolectric tests can run under Maven. main works in one
 * pass. It unpacks the npm packages named in args and the AARs under target/aar, folds each
 * library manifest into the app manifest DOM through merge and mergeInto, and collects resource
 * directories and R package names into one aapt command. After every library is in, clean strips
 * the tools markup, and the result is written to target/AndroidManifest.xml before aapt reads it.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * What the Android Gradle plugin does, for Maven + Robolectric (exec-maven-plugin, generate-sources):
 * npm packages (args, name@version) into target/npm, their Java compiled by Maven; AAR classes into target/classes;
 * library manifests merged into the app's; aapt v1 links all resources into target/app.apk and writes R.java for
 * every library package, except packages whose R.java the project keeps itself; Robolectric is pointed at both.
 */
public class AndroidPrep {
  static final String A = "http://schemas.android.com/apk/res/android", FW = "/usr/share/android-framework-res/framework-res.apk";
  static final Path T = Path.of("target").toAbsolutePath(), GEN = T.resolve("generated-sources/aapt");

  public static void main(String[] args) throws Exception {
    if (!Files.exists(Path.of("/usr/bin/aapt")) || !Files.exists(Path.of(FW))) {
      run(null, "apt-get", "update", "-qq");
      run(null, "apt-get", "install", "-y", "-qq", "aapt", "android-framework-res");
    }
    Document app = parse(new FileInputStream("src/main/AndroidManifest.xml"));
    String pkg = app.getDocumentElement().getAttribute("package");
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-I", FW,
        "-M", T + "/AndroidManifest.xml", "-F", T + "/app.apk", "-J", GEN.toString(), "-S", "src/main/res", "-A", "src/main/assets"));
    Set<String> libs = new TreeSet<>();
    for (String spec : args) {
      Path dir = T.resolve("npm/" + spec.substring(1, spec.lastIndexOf('@')).replace('/', '-'));
      // An npm tarball unpacks into a package directory, so if that directory exists the spec was
      // already fetched and is reused.
      if (!Files.isDirectory(dir.resolve("package"))) {
        Files.createDirectories(dir);
        run(dir.toFile(), "sh", "-c", "tar xzf $(npm pack --silent " + spec + ")");
      }
      List<Path> mains;
      try (var s = Files.walk(dir.resolve("package"))) { mains = s.filter(p -> p.endsWith("src/main/AndroidManifest.xml")).toList(); }
      for (Path m : mains) {
        merge(app, parse(new FileInputStream(m.toFile())), pkg);
        // The module's build.gradle sits three levels above its src/main/AndroidManifest.xml. Its
        // namespace value becomes an extra R package, and a module without that file stops the
        // run.
        Matcher ns = Pattern.compile("namespace\\s+[\"']([^\"']+)").matcher(Files.readString(m.resolve("../../../build.gradle").normalize()));
        if (ns.find()) libs.add(ns.group(1));
        if (Files.isDirectory(m.resolveSibling("res"))) cmd.addAll(List.of("-S", m.resolveSibling("res").toString()));
        if (Files.isDirectory(m.resolveSibling("assets"))) cmd.addAll(List.of("-A", m.resolveSibling("assets").toString()));
      }
    }
    List<Path> aars;
    // Sorted so the -S order, and with it the aapt run, is the same on every build. The target/aar
    // directory must exist.
    try (var s = Files.list(T.resolve("aar"))) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
    for (Path aar : aars) {
      Path res = T.resolve("aar-res").resolve(aar.getFileName().toString());
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(zip.entries())) {
          String n = e.getName();
          // && binds tighter than ||, so classes.jar, or any .jar under libs/, goes into
          // target/classes.
          if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
            unjar(zip.getInputStream(e), T.resolve("classes"));
          } else if (n.startsWith("res/") && !e.isDirectory()) {
            byte[] b = zip.getInputStream(e).readAllBytes();
            if (n.startsWith("res/values")) // aapt v1 predates the <id name=".."/> shorthand
              b = new String(b, "UTF-8").replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>").getBytes("UTF-8");
            // Files land under target/aar-res/<aar name>/res, one tree per AAR, which is the
            // directory the -S below points at.
            write(res, n, b);
          } else if (n.equals("AndroidManifest.xml")) {
            Document lib = parse(zip.getInputStream(e));
            libs.add(lib.getDocumentElement().getAttribute("package"));
            merge(app, lib, pkg);
          }
        }
      }
      if (Files.isDirectory(res.resolve("res"))) cmd.addAll(List.of("-S", res.resolve("res").toString()));
    }
    try (var s = Files.list(T.resolve("aar-test"))) { // test-only AARs (androidx.test): classes only
      for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).toList())
        try (ZipFile zip = new ZipFile(aar.toFile())) { unjar(zip.getInputStream(zip.getEntry("classes.jar")), T.resolve("test-classes")); }
    }
    // The app's own package already gets its R.java from -J, so it stays off the extra list. The
    // TreeSet has already merged duplicate library packages into one.
    libs.remove(pkg);
    cmd.addAll(List.of("--extra-packages", String.join(":", libs)));
    Files.createDirectories(GEN);
    // clean runs only after every library is merged, so a tools:node="remove" in the app manifest
    // also drops what libraries merged into that element.
    clean(app.getDocumentElement(), pkg);
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(T.resolve("AndroidManifest.xml").toFile()));
    run(null, cmd.toArray(new String[0]));
    try (var s = Files.walk(GEN)) { // an R.java that the project keeps by hand wins over aapt's
      // GEN.relativize maps target/generated-sources/aapt/com/x/R.java to com/x/R.java, which is
      // then looked up under src/main/java.
      for (Path r : s.filter(p -> p.endsWith("R.java") && Files.exists(Path.of("src/main/java").resolve(GEN.relativize(p).toString()))).toList()) Files.delete(r);
    }
    write(T.resolve("test-classes"), "com/android/tools/test_config.properties", ("android_resource_apk=" + T + "/app.apk\n"
        + "android_merged_manifest=" + T + "/AndroidManifest.xml\nandroid_custom_package=" + pkg + "\n").getBytes());
  }

  /** Library <application> children and <uses-permission> go into the app manifest; same-named ones merge their children. */
  static void merge(Document app, Document lib, String pkg) {
    // The app manifest must have an application element; library children are added under the
    // first one.
    Element appApp = (Element) app.getElementsByTagName("application").item(0);
    for (Node n = lib.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
      // Only uses-permission and application children are taken from a library; all other
      // top-level elements are left out.
      if (n instanceof Element e && e.getTagName().equals("uses-permission")) mergeInto(app.getDocumentElement(), e, app, pkg);
      if (n instanceof Element e && e.getTagName().equals("application"))
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element ce) mergeInto(appApp, ce, app, pkg);
    }
  }

  static void mergeInto(Element parent, Element e, Document app, String pkg) {
    // getAttributeNS gives an empty string when android:name is absent, so unnamed elements with
    // the same tag match each other. For example, a library's intent-filter merges into the app's
    // first intent-filter.
    String name = e.getAttributeNS(A, "name");
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element ce && ce.getTagName().equals(e.getTagName()) && ce.getAttributeNS(A, "name").equals(name)) {
        // A match keeps the app element's attributes and merges in only the child elements,
        // recursively. A repeated uses-permission therefore adds nothing.
        for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling()) if (k instanceof Element ke) mergeInto(ce, ke, app, pkg);
        return;
      }
    }
    parent.appendChild(app.importNode(e, true));
  }

  /** Drops elements marked tools:node="remove" (with what merged into them) and tools:* attributes, fills ${applicationId}. */
  static void clean(Element e, String pkg) {
    if ("remove".equals(e.getAttributeNS("http://schemas.android.com/tools", "node"))) {
      e.getParentNode().removeChild(e);
      return;
    }
    NamedNodeMap attrs = e.getAttributes();
    // Counts down because removing an attribute shifts the indices of the attributes after it.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr at = (Attr) attrs.item(i);
      if ("http://schemas.android.com/tools".equals(at.getNamespaceURI())) e.removeAttributeNode(at);
      else at.setValue(at.getValue().replace("${applicationId}", pkg));
    }
    for (Node c = e.getFirstChild(), next; c != null; c = next) {
      next = c.getNextSibling();
      if (c instanceof Element ce) clean(ce, pkg);
    }
  }

  static void unjar(InputStream jar, Path dir) throws IOException {
    ZipInputStream in = new ZipInputStream(jar);
    // readAllBytes stops at the end of the current entry. A later jar overwrites a class file with
    // the same name.
    for (ZipEntry c; (c = in.getNextEntry()) != null; )
      if (!c.isDirectory() && !c.getName().equals("META-INF/MANIFEST.MF")) write(dir, c.getName(), in.readAllBytes());
  }

  static Document parse(InputStream in) throws Exception {
    // Namespace aware, which getAttributeNS needs in order to match the android and tools
    // attributes.
    return DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(in);
  }

  static void write(Path dir, String name, byte[] b) throws IOException {
    Path p = dir.resolve(name).normalize();
    // An entry name such as ../x normalizes to a path outside dir and is refused.
    if (!p.startsWith(dir)) throw new IOException("bad entry " + name);
    Files.createDirectories(p.getParent());
    Files.write(p, b);
  }

  static void run(File dir, String... cmd) throws Exception {
    if (new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
  }
}
