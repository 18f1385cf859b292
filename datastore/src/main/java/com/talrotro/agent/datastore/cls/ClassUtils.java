/*
 * Lists the class files under the application's package folder on the classpath entry that holds
 * this class, and loads each one without running its static initialisers. A second helper streams
 * the public methods of a class that carry a given annotation, so callers can scan the loaded
 * classes for annotated methods. I/O, URI and lookup failures are all rethrown as
 * InitializationException.
 */
package com.talrotro.agent.datastore.cls;

import com.talrotro.agent.datastore.DataStoreAgentApplication;
import com.talrotro.agent.datastore.cli.InitializationException;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ClassUtils {

    private static final String CLASS_SUFFIX = ".class";

    /**
     * Finds the classes of the application's package on the application's own classpath entry, which is either a
     * classes folder or the packaged jar.
     *
     * @return The classes found, loaded but not initialised
     */
    public static List<Class> getPackageClasses() {
        // Turns the package name into a folder with a trailing slash, e.g.
        // com.talrotro.agent.datastore becomes com/talrotro/agent/datastore/, the form that jar
        // entry names and the relativised paths below use; the slash stops a sibling package whose
        // name only starts with this one from matching.
        String packageFolder = DataStoreAgentApplication.class.getPackageName().replace('.', '/') + '/';
        try {
            // The code source location is a file URL; going through a URI turns escapes such as
            // %20 back into a usable path, and a malformed URL surfaces as URISyntaxException.
            Path location = Paths.get(ClassUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<String> entries;
            if (Files.isDirectory(location)) {
                // Walking from the package folder limits the scan; the stream holds open directory
                // handles, so it needs try-with-resources.
                try (Stream<Path> files = Files.walk(location.resolve(packageFolder))) {
                    // Separators are normalised to '/' so that the prefix filter also matches on
                    // Windows.
                    entries = files.map(file -> location.relativize(file).toString().replace(File.separatorChar, '/'))
                            .collect(Collectors.toList());
                }
            } else {
                try (JarFile jarFile = new JarFile(location.toFile())) {
                    // Every jar entry is listed, including folders and other packages; the filter
                    // below narrows them.
                    entries = jarFile.stream().map(JarEntry::getName).collect(Collectors.toList());
                }
            }
            // Nested and anonymous classes such as Outer$Inner.class also end in .class, so they
            // are loaded too.
            return entries.stream()
                    .filter(entry -> entry.startsWith(packageFolder) && entry.endsWith(CLASS_SUFFIX))
                    .map(ClassUtils::loadClass)
                    .collect(Collectors.toList());
        } catch (IOException | URISyntaxException e) {
            throw new InitializationException(e);
        }
    }

    private static Class loadClass(String entry) {
        // Strips the suffix and turns slashes into dots, e.g. com/x/Foo.class becomes com.x.Foo.
        String className = entry.substring(0, entry.length() - CLASS_SUFFIX.length()).replace('/', '.');
        try {
            // With initialize set to false the class is loaded but its static initialisers do not
            // run.
            return Class.forName(className, false, ClassUtils.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new InitializationException(e);
        }
    }

    /**
     * getMethods returns public methods only, inherited ones included, and in no fixed order.
     */
    public static Stream<Method> getMethodsAnnotatedWith(Class cls, Class<? extends Annotation> annotation) {
        return Arrays.stream(cls.getMethods()).filter(method -> method.isAnnotationPresent(annotation));
    }
}
