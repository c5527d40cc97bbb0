/*
 * Copies a jar entry by entry and rewrites only the registrar class, deleting each
 * reportRemovedError call in registerProjectComponents along with the two instructions that push
 * its receiver and argument. The number of removals decides the result: zero gives a plain copy,
 * one gives a patched copy, and more deletes the output and fails.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.*;

/**
 * Only needed for Kotlin >= 1.8 (e.g. 1.9.25): from 1.8.0 on, kotlin-android-extensions'
 * AndroidComponentRegistrar.registerProjectComponents first calls Companion.reportRemovedError(configuration),
 * which reports a compiler ERROR ("... is no longer supported"), and then registers the synthetic-view
 * extensions as before. This copies the plugin jar and removes that one call (plain copy for older plugins).
 * Run: java -cp asm.jar:asm-tree.jar tools/PatchSynthetic.java in.jar out.jar
 */
public class PatchSynthetic {
  static final String REGISTRAR = "org/jetbrains/kotlin/android/synthetic/AndroidComponentRegistrar.class";

  public static void main(String[] args) throws IOException {
    Path in = Paths.get(args[0]), out = Paths.get(args[1]);
    // Skips all work when the output is at least as new as the input, so repeated builds are cheap
    // and touching the input forces a redo.
    if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(in)) >= 0) return;
    Files.createDirectories(out.toAbsolutePath().getParent());
    int removed = 0;
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
         ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        // Each entry is read fully because the registrar must be parsed, while every other entry
        // is written back byte for byte.
        byte[] bytes = zin.readAllBytes();
        if (e.getName().equals(REGISTRAR)) {
          ClassNode cn = new ClassNode();
          new ClassReader(bytes).accept(cn, 0);
          for (MethodNode m : cn.methods) {
            if (!m.name.equals("registerProjectComponents")) continue;
            // toArray takes a snapshot, so removing nodes inside the loop does not disturb the
            // iteration.
            for (AbstractInsnNode insn : m.instructions.toArray()) {
              if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("reportRemovedError")) {
                // getstatic Companion ; aload_2 (configuration) ; invokevirtual reportRemovedError
                AbstractInsnNode arg = insn.getPrevious(), owner = arg.getPrevious();
                // Removing anything other than the expected push pair would unbalance the stack,
                // so an unexpected shape aborts the run.
                if (owner.getOpcode() != Opcodes.GETSTATIC || arg.getOpcode() != Opcodes.ALOAD)
                  throw new IllegalStateException("unexpected bytecode around reportRemovedError");
                m.instructions.remove(owner);
                m.instructions.remove(arg);
                m.instructions.remove(insn);
                removed++;
              }
            }
          }
          // COMPUTE_MAXS recomputes max stack and locals for the shortened method.
          ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
          cn.accept(cw);
          bytes = cw.toByteArray();
        }
        // Only the name is carried over, so the output stream sets fresh sizes and a fresh CRC for
        // the patched class.
        zout.putNextEntry(new ZipEntry(e.getName()));
        zout.write(bytes);
        zout.closeEntry();
      }
    } catch (IOException | RuntimeException x) {
      // Deleting the partial jar keeps the timestamp check from later treating it as up to date.
      Files.deleteIfExists(out);
      throw x;
    }
    if (removed > 1) {
      Files.delete(out);
      throw new IllegalStateException("expected at most one reportRemovedError call in " + REGISTRAR + ", found " + removed);
    }
    System.out.println("[patch-synthetic] " + out + (removed == 1
        ? ": removed the 'no longer supported' error (Kotlin >= 1.8 plugin)" : ": unchanged copy (plugin < 1.8 has no such error)"));
  }
}
