/*
 * Writes one Java source under dir/src and compiles it with the platform compiler into
 * dir/classes. It then packs dir/app.jar with that class file and one text entry. Only the class
 * file named after className is copied, so a source that produces extra class files yields a jar
 * without them.
 */
package org.ixvivik;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/** Builds, in a temp folder, a jar holding one freshly compiled class and one text entry. */
public class TestJars {

    public static File build(File dir, String className, String source, String entry, String text)
            throws Exception {
        // The dotted name becomes a path, for example "demo.Hello" gives "demo/Hello", used both
        // for the source file and for the jar entry.
        String path = className.replace('.', '/');
        File src = new File(dir, "src/" + path + ".java");
        File classes = new File(dir, "classes");
        src.getParentFile().mkdirs();
        classes.mkdirs();
        Files.writeString(src.toPath(), source);
        // Null streams make the compiler use the standard input, output and error streams. Any
        // nonzero result means compilation failed.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()) != 0)
            throw new IllegalStateException("javac failed on " + src);
        File jar = new File(dir, "app.jar");
        // Closing the stream at the end of the try writes the jar's central directory, so the file
        // is complete when it is returned.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(path + ".class"));
            out.write(Files.readAllBytes(new File(classes, path + ".class").toPath()));
            out.putNextEntry(new JarEntry(entry));
            // getBytes uses the platform default charset.
            out.write(text.getBytes());
        }
        return jar;
    }
}
