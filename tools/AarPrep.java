/*
 * Prepares Android library archives and their resources so a plain JDK build can compile against
 * them and load them, steered entirely by key=value arguments. main runs one linear pass. It
 * parses the arguments into the shared opt map, unpacks archives into cached directories, rewrites
 * resource XML through copyFixed and fixXml, and optionally builds a stub framework package with
 * buildFrameworkExt. It then runs aapt through run, reads the emitted R.txt with readRTxt, turns
 * it into Java sources with writeR and compiles them in-process. The order matters: macros are
 * gathered from every values directory before any file is rewritten, and the R classes need the
 * R.txt that aapt writes.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * AAR + resource preparation for a Maven-only Android build (no Android SDK, no Gradle).
 * Pure JDK; run with the source launcher: java tools/AarPrep.java key=value ...
 *
 * Steps:
 *  1. unzip every *.aar of aarMain (compile/runtime AARs) and of aarAll (all AARs incl. test scope)
 *  2. put the classes (classes.jar + libs/*.jar) of main AARs into classesDir (target/classes) and of
 *     test-only AARs into testClassesDir (target/test-classes); drop META-INF/*.kotlin_module files whose
 *     Kotlin metadata is newer than kotlinMetadataMax (the K1 compiler refuses, or crashes on, them)
 *  3. copy each main AAR's res/ (and the app's res/) to outDir/aar-res/NAME (outDir/app-res/N), rewriting
 *     aapt2-only syntax for Debian's aapt (v1): <macro> definitions expanded, <id name=".."/> to
 *     <item type="id" ../>, <dimen>30%</dimen> to a fraction item, format="" dropped from
 *     <attr name="android:.."/>, duplicate attrs in a declare-styleable removed, <overlayable> dropped,
 *     forward references @id/x in layouts etc. turned into @+id/x
 *  4. build outDir/android-ext/android-ext.apk: a stub "android" package holding the public resources
 *     (attrs, colors, ...) that are newer than Debian's API-29 framework-res.apk, with their real ids
 *     read from android.R$* in the android-all jar, so aapt can resolve e.g. android:attr/lStar;
 *     and androidJar: a copy of android-all without META-INF/*.kotlin_module, for kotlinc < 1.9
 *  5. merge assets (app first, then AARs) into outDir/merged-assets
 *  6. aapt package -> outDir/resources.ap_ (what Robolectric loads in binary resources mode) + outDir/R.txt
 *  7. R classes from R.txt: the app's (all symbols) and one per AAR package (the symbols of the AAR's own
 *     R.txt, with the app's final ids), full copies for fullRPackages, plus BuildConfig (buildConfig=true); compiled with javac into
 *     rClassesDir (default classesDir)
 */
public class AarPrep {
  /**
   * Shared option map, filled once by main before anything reads it; a key given twice keeps its
   * last value.
   */
  static Map<String, String> opt = new LinkedHashMap<>();

  /**
   * Falls back to def both when the key is absent and when it was given with an empty value, so
   * "res=" behaves like leaving res out.
   */
  static String o(String k, String def) {
    String v = opt.get(k);
    return v == null || v.isEmpty() ? def : v;
  }

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      // Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c".
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    long t0 = System.currentTimeMillis();
    Path out = Paths.get(o("outDir", "target"));
    Path aarMain = Paths.get(o("aarMain", out + "/aar/main"));
    Path aarAll = Paths.get(o("aarAll", out + "/aar/all"));
    Path classesDir = Paths.get(o("classesDir", out + "/classes"));
    Path testClassesDir = Paths.get(o("testClassesDir", out + "/test-classes"));
    Path genDir = Paths.get(o("genDir", out + "/generated-sources/r"));
    Path manifest = Paths.get(o("manifest", "src/main/AndroidManifest.xml"));
    // Several directories may be given, separated by comma or colon; entries that are not existing
    // directories are dropped, so a missing default gives an empty list rather than an error.
    List<Path> appRes = Arrays.stream(o("res", "src/main/res").split("[,:]")).map(Paths::get)
        .filter(Files::isDirectory).collect(Collectors.toList());
    List<Path> appAssets = Arrays.stream(o("assets", "src/main/assets").split("[,:]")).map(Paths::get)
        .filter(Files::isDirectory).collect(Collectors.toList());
    String aapt = o("aapt", "aapt");
    Path framework = Paths.get(o("frameworkRes", "/usr/share/android-framework-res/framework-res.apk"));
    String androidAll = o("androidAll", null);
    // Checked before any unpacking, so a missing framework apk stops the run before it changes
    // anything under outDir.
    if (!Files.exists(framework)) {
      die("missing " + framework + ": apt-get install android-framework-res aapt");
    }

    // 1+2: unpack AARs
    Set<String> mainNames = listAars(aarMain).stream().map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
    List<Path> all = new ArrayList<>(listAars(aarAll));
    // Archives found only in aarMain are appended so every main archive is unpacked; matching is
    // by file name, so an aarAll file of the same name is the one used.
    for (Path p : listAars(aarMain)) if (all.stream().noneMatch(q -> q.getFileName().equals(p.getFileName()))) all.add(p);
    // Sorted by file name so the unpacking order, and therefore which archive's class file wins
    // when two share a path (unzip overwrites), is the same on every run.
    all.sort(Comparator.comparing(p -> p.getFileName().toString()));
    Path unpacked = out.resolve("aar-unpacked");
    List<Path> mainUnpacked = new ArrayList<>();
    for (Path aar : all) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = unpacked.resolve(name);
      Path stamp = dir.resolve(".unpacked");
      // The empty .unpacked stamp caches the tree: it is rebuilt only when the stamp is missing or
      // older than the archive. The stamp is written last, so an interrupted unzip is redone on
      // the next run.
      if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        unzip(aar, dir, null);
        Files.write(stamp, new byte[0]);
      }
      boolean isMain = mainNames.contains(aar.getFileName().toString());
      if (isMain) mainUnpacked.add(dir);
      // Classes are extracted into the destination on every run, even when the unpacked tree came
      // from the cache.
      Path dest = isMain ? classesDir : testClassesDir;
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs")))
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add); }
      // Jar manifests and multi-release version directories are skipped so they do not land in the
      // shared classes directory.
      for (Path j : jars) unzip(j, dest, n -> !n.equals("META-INF/MANIFEST.MF") && !n.startsWith("META-INF/versions/"));
    }
    // kotlinc rejects (K1 < 1.9) or crashes on (-Xskip-metadata-version-check) .kotlin_module files newer than it reads
    if (opt.containsKey("kotlinMetadataMax")) {
      // "1.9.0" becomes {1, 9, 0}; a non-numeric part throws NumberFormatException.
      int[] max = Arrays.stream(opt.get("kotlinMetadataMax").split("\\.")).mapToInt(Integer::parseInt).toArray();
      for (Path d : Arrays.asList(classesDir, testClassesDir)) {
        Path meta = d.resolve("META-INF");
        if (!Files.isDirectory(meta)) continue;
        try (Stream<Path> s = Files.list(meta)) {
          // The cast turns the stream into an Iterable so a plain for loop can call Files.delete,
          // which throws a checked IOException.
          for (Path m : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".kotlin_module"))::iterator) {
            int[] v = kotlinModuleVersion(m);
            // compareVersions pads with zeros, so metadata {1, 9} equals a max of {1, 9, 0} and is
            // kept, while {2, 0, 0} is dropped. A file whose header count is out of range yields
            // an empty version, which compares as zero and is kept.
            if (compareVersions(v, max) > 0) {
              System.out.println("[aar-prep] dropping " + d.relativize(m) + " (Kotlin metadata " + Arrays.toString(v) + " > " + opt.get("kotlinMetadataMax") + ")");
              Files.delete(m);
            }
          }
        }
      }
    }

    // 3: fix and collect resources of main AARs
    Path aarRes = out.resolve("aar-res");
    // Rebuilt from scratch so resources of archives that are no longer present do not linger.
    deleteTree(aarRes);
    Map<String, String> macros = new HashMap<>();
    // DOTALL lets a macro body span lines; the reluctant .*? stops at the first closing tag.
    Pattern macroDef = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    List<Path> macroRoots = mainUnpacked.stream().map(d -> d.resolve("res")).collect(Collectors.toList());
    macroRoots.addAll(appRes);
    // Macros are collected from the values directories of all main archives and the app before
    // anything is copied, so a reference can use a macro defined elsewhere. On a duplicate name
    // the directory visited last wins, and the app's res is visited after the archives.
    for (Path d : macroRoots) forEachXml(d, (f, text) -> {
      if (f.getParent().getFileName().toString().startsWith("values")) {
        Matcher m = macroDef.matcher(text);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    });
    List<Path> resDirs = new ArrayList<>();
    for (Path d : mainUnpacked) {
      Path res = d.resolve("res");
      if (!Files.isDirectory(res)) continue;
      Path target = aarRes.resolve(d.getFileName());
      // Only res trees that actually copied a file become -S inputs to aapt.
      if (copyFixed(res, target, macros)) resDirs.add(target);
    }

    // 4: stub apk with the framework resources missing from API 29
    List<String> includes = new ArrayList<>();
    // The stub apk is built only when the android-all jar exists; otherwise aapt sees only the old
    // framework.
    if (androidAll != null && Files.exists(Paths.get(androidAll))) {
      Path ext = buildFrameworkExt(aapt, framework, Paths.get(androidAll), out.resolve("android-ext"));
      if (ext != null) includes.add(ext.toString());
    } else {
      System.out.println("[aar-prep] no androidAll jar given: framework resources newer than API 29 (e.g. android:attr/lStar) will be missing");
    }
    // The stub is added to includes before framework-res, so its -I comes first on the aapt
    // command line.
    includes.add(framework.toString());

    // 4b: android-all without its META-INF/*.kotlin_module (Kotlin-1.9 metadata that older kotlinc rejects)
    if (androidAll != null && opt.containsKey("androidJar")) stripAndroidJar(Paths.get(androidAll), Paths.get(opt.get("androidJar")));

    // 5: assets
    Path mergedAssets = out.resolve("merged-assets");
    deleteTree(mergedAssets);
    Files.createDirectories(mergedAssets);
    List<Path> assetSrc = new ArrayList<>(appAssets);
    for (Path d : mainUnpacked) if (Files.isDirectory(d.resolve("assets"))) assetSrc.add(d.resolve("assets"));
    // copyTree without overwrite keeps the first copy of a path. App assets are copied first and
    // win over an archive asset of the same name; among archives, the one earlier in name order
    // wins.
    for (Path a : assetSrc) copyTree(a, mergedAssets, false);

    // 6: aapt: compiled resources (resources.ap_) + symbol table (R.txt)
    Path aaptJ = out.resolve("aapt-r");
    deleteTree(aaptJ);
    Files.createDirectories(aaptJ);
    // -m makes aapt create package directories under the -J output; --auto-add-overlay lets a
    // later -S directory add resources that no earlier one defines.
    List<String> cmd = new ArrayList<>(Arrays.asList(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", manifest.toString()));
    if (opt.containsKey("minSdk")) Collections.addAll(cmd, "--min-sdk-version", opt.get("minSdk"));
    if (opt.containsKey("targetSdk")) Collections.addAll(cmd, "--target-sdk-version", opt.get("targetSdk"));
    Path appResOut = out.resolve("app-res");
    deleteTree(appResOut);
    // Each app res directory is copied under its index (0, 1, ...) so two directories with the
    // same name cannot collide. They go onto the command line before the archive directories, so
    // aapt, which prefers the leftmost -S, lets app resources override archive ones.
    for (int i = 0; i < appRes.size(); i++) {
      Path target = appResOut.resolve(String.valueOf(i));
      copyFixed(appRes.get(i), target, macros);
      Collections.addAll(cmd, "-S", target.toString());
    }
    for (Path r : resDirs) Collections.addAll(cmd, "-S", r.toString());
    Collections.addAll(cmd, "-A", mergedAssets.toString());
    for (String inc : includes) Collections.addAll(cmd, "-I", inc);
    Collections.addAll(cmd, "-J", aaptJ.toString(), "-F", out.resolve("resources.ap_").toString(),
        "--output-text-symbols", out.toString());
    // Saved for rerunning by hand; arguments are joined with single spaces and are not quoted.
    Files.write(out.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
    int rc = run(cmd, true);
    if (rc != 0) die("aapt failed (exit " + rc + "); command in " + out.resolve("aapt-command.txt"));

    // 7: R classes: the app's (all symbols) and each AAR's (the symbols of its own R.txt, final values), compiled
    String appPkg = manifestPackage(manifest);
    // With null finalValues, every line of the merged R.txt is kept with its own Java type and
    // value.
    Map<String, String[]> table = readRTxt(out.resolve("R.txt"), null);
    deleteTree(genDir);
    List<Path> rSources = new ArrayList<>();
    rSources.add(writeR(genDir, appPkg, table));
    // done guarantees at most one R per package, claimed in order: the app, then fullRPackages,
    // then archives. An archive that shares a package with an earlier one gets no separate R.
    Set<String> done = new HashSet<>(Collections.singleton(appPkg));
    // fullRPackages: other packages whose R the code names; they get every symbol, as the app's R
    for (String pkg : o("fullRPackages", "").split(",")) if (!pkg.isEmpty() && done.add(pkg)) rSources.add(writeR(genDir, pkg, table));
    for (Path d : mainUnpacked) {
      String pkg = manifestPackage(d.resolve("AndroidManifest.xml"));
      Path rtxt = d.resolve("R.txt");
      // Skips archives that have no package attribute, no R.txt, an empty R.txt, or a package
      // already written.
      if (pkg == null || !Files.exists(rtxt) || Files.size(rtxt) == 0 || !done.add(pkg)) continue;
      // Passing the merged table replaces each library value with the app's final id. For example,
      // "int attr foo 0x7f010000" in a library R.txt takes whatever value the merged table holds
      // for "attr foo".
      Map<String, String[]> sub = readRTxt(rtxt, table);
      if (!sub.isEmpty()) rSources.add(writeR(genDir, pkg, sub));
    }
    // BuildConfig (what AGP generates): buildConfig=true
    if (Boolean.parseBoolean(o("buildConfig", "false"))) {
      // versionCode is parsed as an int up front, so a non-numeric value throws before any source
      // is written; the string options are inserted into the source as given.
      String bc = "/* generated by AarPrep */\npackage " + appPkg + ";\n\npublic final class BuildConfig {\n"
          + "  public static final boolean DEBUG = " + Boolean.parseBoolean(o("debug", "true")) + ";\n"
          + "  public static final String APPLICATION_ID = \"" + o("applicationId", appPkg) + "\";\n"
          + "  public static final String BUILD_TYPE = \"" + o("buildType", "debug") + "\";\n"
          + "  public static final int VERSION_CODE = " + Integer.parseInt(o("versionCode", "1")) + ";\n"
          + "  public static final String VERSION_NAME = \"" + o("versionName", "1.0") + "\";\n}\n";
      Path f = genDir.resolve(appPkg.replace('.', '/')).resolve("BuildConfig.java");
      Files.createDirectories(f.getParent());
      Files.write(f, bc.getBytes(StandardCharsets.UTF_8));
      rSources.add(f);
    }
    Path rClasses = Paths.get(o("rClassesDir", classesDir.toString()));
    Files.createDirectories(rClasses);
    javax.tools.JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
    // Emits Java 8 class files; -Xlint:-options silences the warning newer javac gives for that
    // old source level.
    List<String> jargs = new ArrayList<>(Arrays.asList("-nowarn", "-source", "8", "-target", "8", "-Xlint:-options", "-encoding", "UTF-8", "-d", rClasses.toString()));
    for (Path r : rSources) jargs.add(r.toString());
    // One javac call compiles all generated sources; they refer to nothing else, so no classpath
    // is given.
    if (javac.run(null, null, null, jargs.toArray(new String[0])) != 0) die("javac of R classes failed");
    // symbols a library's R.txt lists but the merged table lacks (the library was built against older
    // dependency versions, e.g. material 1.9.0 against appcompat 1.5.0): left out of that library's R class
    Files.write(out.resolve("r-dropped-symbols.txt"), DROPPED, StandardCharsets.UTF_8);
    if (!DROPPED.isEmpty())
      System.out.println("[aar-prep] " + DROPPED.size() + " library R.txt symbols absent from the merged resources (see " + out.resolve("r-dropped-symbols.txt") + ")");
    System.out.printf("[aar-prep] %d AARs (%d main), %d res dirs, %d R classes, %d macros expanded, %d ms%n",
        all.size(), mainUnpacked.size(), resDirs.size(), rSources.size(), macros.size(), System.currentTimeMillis() - t0);
  }

  /**
   * Filled as a side effect by readRTxt whenever it is given a final-value table; each entry reads
   * "directoryName: type name".
   */
  static final List<String> DROPPED = new ArrayList<>();

  /** R.txt lines: "int attr foo 0x7f010000" / "int[] styleable Bar { 0x7f010000, 0x0101000e }"; key "type name" -> {javaType, value} */
  static Map<String, String[]> readRTxt(Path rtxt, Map<String, String[]> finalValues) throws IOException {
    // A TreeMap keeps keys sorted, so writeR emits fields in a stable order; a repeated key keeps
    // the later line.
    Map<String, String[]> m = new TreeMap<>();
    for (String line : Files.readAllLines(rtxt, StandardCharsets.UTF_8)) {
      // A limit of four keeps a styleable's "{ 0x7f010000, 0x0101000e }" together as one field;
      // blank or short lines have fewer than four fields and are skipped.
      String[] f = line.trim().split("\\s+", 4);
      if (f.length < 4) continue;
      String key = f[1] + " " + f[2];
      if (finalValues == null) m.put(key, new String[] {f[0], f[3]});
      else if (finalValues.containsKey(key)) m.put(key, finalValues.get(key));
      else DROPPED.add(rtxt.getParent().getFileName() + ": " + key);
    }
    return m;
  }

  static Path writeR(Path genDir, String pkg, Map<String, String[]> table) throws IOException {
    // Sorted by type name, so the nested classes appear alphabetically (anim, attr, color, ...).
    Map<String, StringBuilder> byType = new TreeMap<>();
    for (Map.Entry<String, String[]> e : table.entrySet()) {
      String[] k = e.getKey().split(" ");
      String[] v = e.getValue();
      // A dot in a resource name becomes an underscore so it is a legal Java identifier, e.g.
      // "Theme.Foo" becomes Theme_Foo.
      String name = k[1].replace('.', '_');
      byType.computeIfAbsent(k[0], t -> new StringBuilder())
          .append(v[0].equals("int[]") ? "    public static final int[] " + name + " = " + v[1] + ";\n"
                                       : "    public static final int " + name + " = " + v[1] + ";\n");
    }
    StringBuilder src = new StringBuilder("/* generated by AarPrep from aapt's R.txt */\npackage " + pkg + ";\n\npublic final class R {\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet())
      src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
    src.append("}\n");
    // The source path mirrors the package, e.g. com.example becomes com/example/R.java under
    // genDir.
    Path f = genDir.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.write(f, src.toString().getBytes(StandardCharsets.UTF_8));
    return f;
  }

  // ---------------------------------------------------------------- resource rewriting for aapt v1
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  /**
   * Reluctant and DOTALL, so each match covers exactly one declare-styleable block, even across
   * lines.
   */
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  /**
   * Matches one opening or self-closing attr tag up to its first '>'.
   */
  static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*?>");

  /**
   * values is true for files whose directory name starts with "values"; the other files only get
   * macro expansion and the id rewrite.
   */
  static String fixXml(String s, boolean values, Map<String, String> macros) {
    // Up to five passes, so a macro whose body refers to another macro is expanded too: A to
    // @macro/B to "16dp" takes two passes. Unknown names are left as they are, and the loop ends
    // early once no reference remains.
    for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
      Matcher m = MACRO_REF.matcher(s);
      StringBuffer sb = new StringBuffer();
      while (m.find()) {
        String v = macros.get(m.group(1));
        // quoteReplacement keeps a '$' or '\' in a macro body from being read as a group
        // reference.
        m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group(0)));
      }
      m.appendTail(sb);
      s = sb.toString();
    }
    if (!values) {
      // aapt v1 cannot resolve a forward reference @id/x to an id declared later with @+id/x
      return s.replaceAll("(?<![:\\w+])@id/", "@+id/");
    }
    // Definitions are removed only after every reference has been expanded above.
    s = s.replaceAll("(?s)<macro\\s+name=\"[^\"]+\"\\s*>.*?</macro>\\s*", "");
    s = s.replaceAll("(?s)<overlayable\\b.*?</overlayable>\\s*", "");
    s = s.replaceAll("(?s)<staging-public-group\\b.*?</staging-public-group>\\s*", "");
    // The self-closing form is rewritten before the paired form below. Otherwise the paired
    // pattern could take "<id name="x"/" as an opening tag and run on to a later </id>.
    s = s.replaceAll("<id(\\s[^>]*?)/>", "<item type=\"id\"$1/>");
    // <dimen>30%</dimen>: aapt2 stores a fraction, aapt v1 wants it spelled as an item with format
    s = s.replaceAll("<dimen(\\s+name=\"[^\"]+\")\\s*>(\\s*-?[0-9.]+%p?\\s*)</dimen>", "<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
    s = s.replaceAll("(?s)<id(\\s[^>]*?)>(.*?)</id>", "<item type=\"id\"$1>$2</item>");
    // <attr name="android:x" format="..."/> : aapt v1 takes the format as a redefinition of the framework attr
    Matcher am = ATTR_TAG.matcher(s);
    StringBuffer sb = new StringBuffer();
    while (am.find()) {
      String tag = am.group();
      // Only attrs named "android:..." lose their format: <attr name="android:textColor"
      // format="color"/> becomes <attr name="android:textColor"/>, while the app's own attrs keep
      // theirs.
      if (tag.contains("name=\"android:")) tag = tag.replaceAll("\\s+format=\"[^\"]*\"", "");
      am.appendReplacement(sb, Matcher.quoteReplacement(tag));
    }
    am.appendTail(sb);
    s = sb.toString();
    // duplicate <attr name="x"/> inside one declare-styleable (aapt2 tolerates it, aapt v1 does not)
    Matcher sm = STYLEABLE.matcher(s);
    sb = new StringBuffer();
    while (sm.find()) {
      String body = sm.group(2);
      Set<String> seen = new HashSet<>();
      // Only self-closing attrs are considered, so an attr with enum or flag children is never
      // removed. The first occurrence of each name stays; later ones are removed together with
      // their trailing whitespace.
      Matcher a = Pattern.compile("<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?/>\\s*").matcher(body);
      StringBuffer bb = new StringBuffer();
      while (a.find()) a.appendReplacement(bb, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
      a.appendTail(bb);
      // quoteReplacement protects the rebuilt block from '$' and '\' in attribute values.
      sm.appendReplacement(sb, Matcher.quoteReplacement(sm.group(1) + bb + sm.group(3)));
    }
    sm.appendTail(sb);
    return sb.toString();
  }

  /** copies a res/ tree, rewriting its XML files for aapt v1; returns false if it held no file */
  static boolean copyFixed(Path res, Path target, Map<String, String> macros) throws IOException {
    // A one-element array so the anonymous visitor can set the flag.
    boolean[] any = {false};
    Files.walkFileTree(res, new SimpleFileVisitor<Path>() {
      @Override public FileVisitResult visitFile(Path f, BasicFileAttributes at) throws IOException {
        Path t = target.resolve(res.relativize(f).toString());
        Files.createDirectories(t.getParent());
        any[0] = true;
        // Only .xml files are rewritten; images, fonts and other files are copied byte for byte.
        // values-v21/styles.xml counts as a values file, while layout/main.xml does not.
        if (f.toString().endsWith(".xml")) {
          String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
          Files.write(t, fixXml(s, f.getParent().getFileName().toString().startsWith("values"), macros).getBytes(StandardCharsets.UTF_8));
        } else {
          Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
        }
        return FileVisitResult.CONTINUE;
      }
    });
    return any[0];
  }

  // ---------------------------------------------------------------- framework extension apk
  static final String[] EXT_TYPES = {"attr", "color", "dimen", "style", "string", "integer", "bool", "drawable", "id", "array", "fraction"};

  /**
   * Returns the cached apk when its inputs are unchanged; otherwise regenerates it, and stops the
   * process through die if aapt fails.
   */
  static Path buildFrameworkExt(String aapt, Path framework, Path androidAll, Path dir) throws Exception {
    Path apk = dir.resolve("android-ext.apk");
    Path stamp = dir.resolve("source.txt");
    // The cache key holds the paths and sizes of both inputs, so a replaced file of identical size
    // reuses the old apk.
    String key = framework + " " + Files.size(framework) + " " + androidAll + " " + Files.size(androidAll);
    if (Files.exists(apk) && Files.exists(stamp) && new String(Files.readAllBytes(stamp), StandardCharsets.UTF_8).equals(key)) return apk;
    deleteTree(dir);
    Files.createDirectories(dir.resolve("res/values"));
    // ids known to the old framework-res
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true).start();
    Set<String> known = new HashSet<>();
    Map<String, Integer> typeIds = new HashMap<>();
    // Parses the spec lines of "aapt dump resources": group 2 is the type, 3 the name and 4 the
    // flags.
    Pattern spec = Pattern.compile("spec resource 0x([0-9a-f]{8}) android:([a-z]+)/([^:]+): flags=0x([0-9a-f]{8})");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) {
        Matcher m = spec.matcher(line);
        if (m.find()) {
          // Parsed as a long and narrowed, because parseInt rejects eight hex digits above
          // 0x7fffffff.
          int id = (int) Long.parseLong(m.group(1), 16);
          // 0x40000000 is the public flag of a type spec, so only public names count as known.
          // typeIds records each type's type byte from any entry: 0x01020000 gives 0x02.
          if ((Long.parseLong(m.group(4), 16) & 0x40000000L) != 0) known.add(m.group(2) + "/" + m.group(3));
          typeIds.put(m.group(2), (id >> 16) & 0xff);
        }
      }
    }
    // The output is read to the end before waitFor, so the child cannot stall on a full pipe.
    p.waitFor();
    // An empty set means aapt could not dump the framework apk, or printed nothing usable.
    if (known.isEmpty()) die("could not read ids from " + framework);
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    int n = 0;
    // With a null parent, android.R comes from the given jar rather than from this program's class
    // path.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
      for (String type : EXT_TYPES) {
        Class<?> c;
        try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
        for (Field f : c.getDeclaredFields()) {
          if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
          int id = f.getInt(null);
          // Style fields use underscores where the resource names use dots, so
          // Theme_Material_Light is turned back into Theme.Material.Light.
          String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
          // skip public resources of the old framework and "staged" ids (flagged APIs live in other type ids)
          if (known.contains(type + "/" + name) || (id >>> 24) != 0x01 || !Integer.valueOf((id >> 16) & 0xff).equals(typeIds.get(type))) continue;
          // Each new name gets a dummy definition plus a <public> line that pins the id taken from
          // android.R, so aapt assigns exactly that id.
          xml.append("  ").append(placeholder(type, name)).append("\n");
          xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
          n++;
        }
      }
    }
    xml.append("</resources>\n");
    Files.write(dir.resolve("res/values/public.xml"), xml.toString().getBytes(StandardCharsets.UTF_8));
    // The package name "android" makes references such as android:attr/x resolve against this stub
    // as well as against framework-res.
    Files.write(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n".getBytes(StandardCharsets.UTF_8));
    // -x lets aapt build the package with non-application resource ids, as the framework range
    // needs.
    int rc = run(Arrays.asList(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()), true);
    if (rc != 0) die("building " + apk + " failed");
    // The stamp is written only after aapt succeeds, so a failed build is retried on the next run.
    Files.write(stamp, key.getBytes(StandardCharsets.UTF_8));
    System.out.println("[aar-prep] android-ext.apk: " + n + " framework resources newer than " + framework.getFileName());
    return apk;
  }

  /**
   * Reads a big-endian int count, then that many ints: a header of 3, 1, 9, 0 gives {1, 9, 0}. A
   * count outside 0..10 gives an empty array, and a shorter file throws EOFException.
   */
  static int[] kotlinModuleVersion(Path module) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(module)))) {
      int n = in.readInt();
      if (n < 0 || n > 10) return new int[0];
      int[] v = new int[n];
      for (int i = 0; i < n; i++) v[i] = in.readInt();
      return v;
    }
  }

  /**
   * Compares element by element, treating missing parts as 0: {1, 10} against {1, 9, 5} is
   * positive at index 1, and {1, 9} equals {1, 9, 0}.
   */
  static int compareVersions(int[] a, int[] b) {
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
      if (x != y) return Integer.compare(x, y);
    }
    return 0;
  }

  static void stripAndroidJar(Path androidAll, Path dest) throws IOException {
    // Skipped when dest is not older than the source jar.
    if (Files.exists(dest) && Files.getLastModifiedTime(dest).compareTo(Files.getLastModifiedTime(androidAll)) >= 0) return;
    Files.createDirectories(dest.getParent());
    // The copy is edited under a .tmp name and moved into place afterwards, so dest is never seen
    // half-written; closing the zip file system writes the deletions before the move.
    Path tmp = dest.resolveSibling(dest.getFileName() + ".tmp");
    Files.copy(androidAll, tmp, StandardCopyOption.REPLACE_EXISTING);
    // The cast selects the newFileSystem(Path, ClassLoader) overload.
    try (FileSystem fs = FileSystems.newFileSystem(tmp, (ClassLoader) null)) {
      List<Path> drop;
      // Only entries directly under META-INF are considered, not those in its subdirectories.
      try (Stream<Path> s = Files.list(fs.getPath("/META-INF"))) {
        drop = s.filter(x -> x.toString().endsWith(".kotlin_module")).collect(Collectors.toList());
      }
      for (Path x : drop) Files.delete(x);
    }
    Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Gives each resource type a minimal definition with a fixed dummy value, so the <public>
   * declaration that follows has a resource to pin.
   */
  static String placeholder(String type, String name) {
    switch (type) {
      case "attr": return "<attr name=\"" + name + "\"/>";
      case "color": return "<color name=\"" + name + "\">#00000000</color>";
      case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
      case "style": return "<style name=\"" + name + "\" parent=\"\"/>";
      case "string": return "<string name=\"" + name + "\">-</string>";
      case "integer": return "<integer name=\"" + name + "\">0</integer>";
      case "bool": return "<bool name=\"" + name + "\">false</bool>";
      case "drawable": return "<drawable name=\"" + name + "\">#00000000</drawable>";
      case "id": return "<item type=\"id\" name=\"" + name + "\"/>";
      case "array": return "<array name=\"" + name + "\"/>";
      case "fraction": return "<fraction name=\"" + name + "\">1%</fraction>";
      default: throw new IllegalArgumentException(type);
    }
  }

  // ---------------------------------------------------------------- helpers
  static List<Path> listAars(Path dir) throws IOException {
    // A missing directory gives an empty, mutable list; otherwise the .aar files are sorted by
    // path.
    if (!Files.isDirectory(dir)) return new ArrayList<>();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
  }

  /**
   * Takes the first package="..." found anywhere in the text; returns null for a missing file or
   * when no such attribute exists.
   */
  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
    return m.find() ? m.group(1) : null;
  }

  interface XmlVisitor { void visit(Path f, String text) throws IOException; }

  /**
   * Walks recursively and hands the visitor each .xml file decoded as UTF-8; a root that is not a
   * directory is ignored.
   */
  static void forEachXml(Path root, XmlVisitor v) throws IOException {
    if (!Files.isDirectory(root)) return;
    try (Stream<Path> s = Files.walk(root)) {
      for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml"))::iterator)
        v.visit(f, new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
    }
  }

  interface NameFilter { boolean accept(String name); }

  static void unzip(Path zip, Path dest, NameFilter filter) throws IOException {
    Files.createDirectories(dest);
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        // A null filter accepts every entry.
        if (filter != null && !filter.accept(n)) continue;
        Path t = dest.resolve(n).normalize();
        // The normalized target must stay inside dest, so an entry such as "../x" aborts the
        // extraction with an IOException.
        if (!t.startsWith(dest)) throw new IOException("bad zip entry " + n);
        if (e.isDirectory()) { Files.createDirectories(t); continue; }
        Files.createDirectories(t.getParent());
        // Existing files are overwritten, so the last archive extracted into a shared directory
        // wins.
        Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Files.walk visits a directory before its contents, so parent directories exist before files
   * are copied; with overwrite false, existing files are left untouched.
   */
  static void copyTree(Path src, Path dest, boolean overwrite) throws IOException {
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : (Iterable<Path>) s::iterator) {
        Path t = dest.resolve(src.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(t);
        else if (overwrite || !Files.exists(t)) Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // In reverse order a path sorts after its children, so files and subdirectories are deleted
      // before the directory that holds them.
      for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
    }
  }

  /**
   * Merges stderr into stdout and drains it before waitFor, so the child never blocks; blank lines
   * are also dropped, and the exit code is returned for the caller to check.
   */
  static int run(List<String> cmd, boolean echoErrors) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    p.getInputStream().transferTo(buf);
    int rc = p.waitFor();
    String text = buf.toString(StandardCharsets.UTF_8);
    // aapt v1 prints harmless ResTable warnings when two "android" packages are loaded; keep the rest
    String shown = Arrays.stream(text.split("\n"))
        .filter(l -> !l.contains("ResTable_typeSpec entry count inconsistent") && !l.contains("is beyond type entryCount")
            && !l.contains("is larger than entry count") && !l.trim().isEmpty())
        .collect(Collectors.joining("\n"));
    if (echoErrors && !shown.isEmpty()) System.out.println(shown);
    return rc;
  }

  /**
   * Exits with status 1, so code after a die call does not run even though the compiler cannot
   * tell.
   */
  static void die(String msg) {
    System.err.println("[aar-prep] ERROR: " + msg);
    System.exit(1);
  }
}
