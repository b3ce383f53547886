package proto.build;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes an aapt1 {@code res/values/public.xml} that pins every resource id declared in the
 * hand-written {@code R.java} files of a source tree, so that the compiled resource table gives
 * each resource exactly the id the checked-in R.java already uses.
 *
 * <pre>
 * usage: GenPublicXml --out public.xml --src src/main/java [--res dir]... [--res-parent dir]...
 *   --src         source root; every file named R.java declaring "class R" is read
 *   --res         a resource dir (values*&#47;*.xml are scanned to map R field names back to
 *                 resource names: R field "Theme_App" is resource "Theme.App")
 *   --res-parent  a dir whose sub-dirs each hold a res/ dir (unpacked AARs)
 * </pre>
 *
 * Fails on conflicting ids, or on a type whose entries use different type ids.
 *
 * <p>A resource that none of the res dirs defines is not pinned (aapt1 fails on a public symbol that
 * is not defined): an app ships only the resources its code uses.
 *
 * <p>aapt1 limitation: the first type (0x01) must be {@code attr}. R.java files written by aapt2
 * number types alphabetically (anim=0x01, ..., attr=0x04); such anim ids (and attr ids other than
 * 0x01) are left out with a warning: aapt1 then puts attr at 0x01 and anim elsewhere.
 */
public final class GenPublicXml {

  private static final Pattern CLASS = Pattern.compile("\\bclass\\s+([\\p{L}\\p{N}_$]+)");
  private static final Pattern FIELD =
      Pattern.compile(
          "\\bstatic\\s+(?:final\\s+)?int\\s+([\\p{L}\\p{N}_$]+)\\s*=\\s*(0[xX][0-9a-fA-F]+|\\d+)\\s*;");

  private record Entry(String type, String field, int id, Path from) {}

  public static void main(String[] args) throws Exception {
    Path out = null;
    List<Path> srcRoots = new ArrayList<>();
    List<Path> resDirs = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--out" -> out = Paths.get(args[++i]);
        case "--src" -> srcRoots.add(Paths.get(args[++i]));
        case "--res" -> resDirs.add(Paths.get(args[++i]));
        case "--res-parent" -> {
          Path p = Paths.get(args[++i]);
          if (Files.isDirectory(p)) {
            try (Stream<Path> s = Files.list(p)) {
              s.sorted().map(d -> d.resolve("res")).filter(Files::isDirectory).forEach(resDirs::add);
            }
          }
        }
        default -> throw new IllegalArgumentException("unknown argument " + args[i]);
      }
    }
    if (out == null || srcRoots.isEmpty()) {
      throw new IllegalArgumentException("need --out and --src");
    }
    int rc = run(out, srcRoots, resDirs);
    if (rc != 0) {
      // Thrown rather than System.exit: this runs inside Maven's JVM (antrun <java fork="false">).
      throw new IllegalStateException("GenPublicXml failed, see messages above");
    }
  }

  static int run(Path out, List<Path> srcRoots, List<Path> resDirs) throws IOException {
    List<Entry> entries = new ArrayList<>();
    for (Path root : srcRoots) {
      if (!Files.isDirectory(root)) {
        continue;
      }
      List<Path> rFiles;
      try (Stream<Path> s = Files.walk(root)) {
        rFiles = s.filter(p -> p.getFileName().toString().equals("R.java")).sorted().collect(Collectors.toList());
      }
      for (Path r : rFiles) {
        entries.addAll(parseR(r));
      }
    }
    Map<String, String> names = valueResourceNames(resDirs); // "type/mangled" -> real name
    java.util.Set<String> defined = definedResources(resDirs, names); // "type/real name"

    int errors = 0;
    Map<String, Integer> typeIds = new TreeMap<>();
    Map<String, Entry> byKey = new HashMap<>(); // type/name -> entry
    Map<Integer, String> byId = new TreeMap<>(); // id -> type/name
    Map<Integer, String> lines = new TreeMap<>();
    Map<String, Integer> skipped = new TreeMap<>();
    Map<String, Integer> undefined = new TreeMap<>();
    for (Entry e : entries) {
      String name = names.getOrDefault(e.type + "/" + e.field, e.field);
      int typeId = (e.id >>> 16) & 0xff;
      // aapt1 aborts with "First type is not attr!" unless type 0x01 is attr (or empty), so
      // ids that put another type at 0x01 (aapt2 numbering: anim=0x01) cannot be reproduced.
      if ((typeId == 0x01) != e.type.equals("attr")) {
        skipped.merge(e.type, 1, Integer::sum);
        continue;
      }
      if (!e.type.equals("id") && !defined.contains(e.type + "/" + name)) {
        undefined.merge(e.type, 1, Integer::sum);
        continue;
      }
      Integer known = typeIds.putIfAbsent(e.type, typeId);
      if (known != null && known != typeId) {
        System.err.printf("error: %s: %s/%s has type id 0x%02x but type %s already uses 0x%02x%n",
            e.from, e.type, e.field, typeId, e.type, known);
        errors++;
      }
      String key = e.type + "/" + name;
      Entry prev = byKey.putIfAbsent(key, e);
      if (prev != null && prev.id != e.id) {
        System.err.printf("error: %s: %s = 0x%08x conflicts with 0x%08x from %s%n", e.from, key, e.id, prev.id, prev.from);
        errors++;
        continue;
      }
      String other = byId.putIfAbsent(e.id, key);
      if (other != null && !other.equals(key)) {
        System.err.printf("error: %s: id 0x%08x given to both %s and %s%n", e.from, e.id, other, key);
        errors++;
        continue;
      }
      String line = String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>", e.type, xml(name), e.id);
      if (e.type.equals("id")) {
        // aapt1 only sees ids declared in values when it applies <public>; "@+id/x" in a layout is
        // too late ("Public symbol id/x declared here is not defined"), so declare them here too.
        line += String.format("%n  <item type=\"id\" name=\"%s\"/>", xml(name));
      }
      lines.put(e.id, line);
    }
    Map<Integer, String> typeNames = new TreeMap<>();
    typeIds.forEach((t, id) -> {
      String clash = typeNames.putIfAbsent(id, t);
      if (clash != null) {
        System.err.printf("error: types %s and %s both use type id 0x%02x%n", clash, t, id);
      }
    });
    if (typeNames.size() != typeIds.size()) {
      errors++;
    }
    skipped.forEach((type, n) -> System.err.printf(
        "warning: NOT pinned: %d %s id(s) of the R.java files: aapt1 needs type id 0x01 for attr "
            + "(and only attr), so R.%s fields do not match the compiled table; reference them by name.%n",
        n, type, type));
    undefined.forEach((type, n) -> System.out.printf(
        "GenPublicXml: %d %s id(s) of the R.java files name no resource here: not pinned%n", n, type));
    if (errors > 0) {
      return 1;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    sb.append("<!-- generated by proto.build.GenPublicXml from the checked-in R.java files; do not edit -->\n");
    sb.append("<resources>\n");
    lines.values().forEach(l -> sb.append(l).append('\n'));
    sb.append("</resources>\n");
    Files.createDirectories(out.toAbsolutePath().getParent());
    Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
    System.out.printf("GenPublicXml: %d ids pinned in %s; type ids: %s%n", lines.size(), out,
        typeNames.entrySet().stream().map(en -> String.format("%s=0x%02x", en.getValue(), en.getKey()))
            .collect(Collectors.joining(" ")));
    return 0;
  }

  /** Fields of the nested classes of R (styleable is skipped: it is not a resource type). */
  static List<Entry> parseR(Path file) throws IOException {
    String text = Files.readString(file, StandardCharsets.UTF_8)
        .replaceAll("(?s)/\\*.*?\\*/", " ")
        .replaceAll("//[^\\n]*", " ");
    List<Entry> list = new ArrayList<>();
    // Walk the text keeping a stack of class names by brace depth.
    List<String> stack = new ArrayList<>();
    List<Integer> depthOf = new ArrayList<>();
    int depth = 0;
    Matcher cm = CLASS.matcher(text).useTransparentBounds(true);
    Matcher fm = FIELD.matcher(text).useTransparentBounds(true);
    int i = 0;
    String pendingClass = null;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (Character.isJavaIdentifierStart(c) && (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1)))) {
        cm.region(i, text.length());
        if (cm.lookingAt()) {
          pendingClass = cm.group(1);
          i = cm.end();
          continue;
        }
        fm.region(i, text.length());
        if (fm.lookingAt()) {
          // "static" is where the match starts
          if (stack.size() >= 2 && !stack.get(stack.size() - 1).equals("styleable")) {
            String type = stack.get(stack.size() - 1);
            String v = fm.group(2);
            int id = v.startsWith("0x") || v.startsWith("0X") ? (int) Long.parseLong(v.substring(2), 16) : (int) Long.parseLong(v);
            list.add(new Entry(type, fm.group(1), id, file));
          }
          i = fm.end();
          continue;
        }
      }
      if (c == '{') {
        depth++;
        if (pendingClass != null) {
          stack.add(pendingClass);
          depthOf.add(depth);
          pendingClass = null;
        }
      } else if (c == '}') {
        if (!depthOf.isEmpty() && depthOf.get(depthOf.size() - 1) == depth) {
          stack.remove(stack.size() - 1);
          depthOf.remove(depthOf.size() - 1);
        }
        depth--;
      }
      i++;
    }
    return list;
  }

  /** "type/name" of every file resource (res/drawable-hdpi/x.png is drawable/x) and value resource. */
  static java.util.Set<String> definedResources(List<Path> resDirs, Map<String, String> names) throws IOException {
    java.util.Set<String> set = new java.util.HashSet<>(names.values().size());
    names.forEach((key, name) -> set.add(key.substring(0, key.indexOf('/') + 1) + name));
    for (Path res : resDirs) {
      if (!Files.isDirectory(res)) {
        continue;
      }
      try (Stream<Path> s = Files.walk(res, 2)) {
        s.filter(Files::isRegularFile).forEach(f -> {
          String dir = f.getParent().getFileName().toString();
          if (!dir.startsWith("values")) {
            String file = f.getFileName().toString();
            int dot = file.indexOf('.');
            set.add(dir.split("-")[0] + "/" + (dot < 0 ? file : file.substring(0, dot)));
          }
        });
      }
    }
    return set;
  }

  /** Maps "type/R_field_name" to the real resource name for value resources (e.g. styles with dots). */
  static Map<String, String> valueResourceNames(List<Path> resDirs) throws IOException {
    Map<String, String> map = new LinkedHashMap<>();
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    for (Path res : resDirs) {
      if (!Files.isDirectory(res)) {
        continue;
      }
      List<Path> xmls;
      try (Stream<Path> s = Files.list(res)) {
        xmls = s.filter(d -> d.getFileName().toString().startsWith("values"))
            .flatMap(d -> {
              try {
                return Files.list(d);
              } catch (IOException e) {
                throw new RuntimeException(e);
              }
            })
            .filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
      }
      for (Path x : xmls) {
        NodeList kids;
        try {
          kids = f.newDocumentBuilder().parse(x.toFile()).getDocumentElement().getChildNodes();
        } catch (Exception e) {
          System.err.println("warning: cannot parse " + x + ": " + e.getMessage());
          continue;
        }
        for (int k = 0; k < kids.getLength(); k++) {
          Node n = kids.item(k);
          if (!(n instanceof Element el) || !el.hasAttribute("name")) {
            continue;
          }
          String type = switch (el.getTagName()) {
            case "string-array", "integer-array", "array" -> "array";
            case "item" -> el.getAttribute("type");
            case "declare-styleable", "public", "java-symbol", "eat-comment", "skip" -> null;
            default -> el.getTagName();
          };
          if (type == null || type.isEmpty()) {
            continue;
          }
          String name = el.getAttribute("name");
          map.putIfAbsent(type + "/" + name.replace('.', '_').replace('-', '_').replace(':', '_'), name);
        }
      }
    }
    return map;
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }

  private GenPublicXml() {}
}
