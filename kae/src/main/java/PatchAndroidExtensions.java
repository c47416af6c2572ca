import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Copies the Kotlin Android Extensions plugin jar, built for the shaded (embeddable) compiler, so that it
 * loads in the unshaded one: org/jetbrains/kotlin/com/intellij/ becomes com/intellij/, and the
 * "no longer supported" error that AndroidComponentRegistrar reports since Kotlin 1.8 returns at once.
 * Usage: PatchAndroidExtensions <in.jar> <out.jar>
 */
public class PatchAndroidExtensions {
    private static final String SHADED = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws Exception {
        Remapper unshade = new Remapper() {
            @Override
            public String map(String name) {
                return name.startsWith(SHADED) ? "com/intellij/" + name.substring(SHADED.length()) : name;
            }
        };
        try (ZipFile in = new ZipFile(args[0]); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] bytes;
                try (InputStream stream = in.getInputStream(entry)) {
                    bytes = stream.readAllBytes();
                }
                if (entry.getName().endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(0);
                    ClassVisitor visitor = new ClassRemapper(writer, unshade);
                    if (entry.getName().endsWith("AndroidComponentRegistrar$Companion.class")) {
                        visitor = new SkipRemovedError(visitor);
                    }
                    new ClassReader(bytes).accept(visitor, 0);
                    bytes = writer.toByteArray();
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
    }

    /** Makes reportRemovedError(CompilerConfiguration) a method that only returns. */
    private static class SkipRemovedError extends ClassVisitor {
        SkipRemovedError(ClassVisitor next) {
            super(Opcodes.ASM9, next);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
            if (!name.equals("reportRemovedError")) {
                return method;
            }
            method.visitCode();
            method.visitInsn(Opcodes.RETURN);
            method.visitMaxs(0, 2);
            method.visitEnd();
            return null;
        }
    }
}
