/*
 * Extracts a native library bundled as a class-path resource into a temporary file and loads it
 * with System.load, choosing the platform file name from the os.name property.
 * loadEmbeddedJniLibrary calls getLibraryPathForResource, which calls getCurrentOS, and turns an
 * IOException into a logged error and a false result.
 */
package mono.android;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

class JniHelper {
    public enum OS {
        Windows,
        Mac,
        Linux
    }

    public static OS getCurrentOS() {
        String os = System.getProperty("os.name").toLowerCase();
        // Matching is by substring on the lower-cased name, and anything matching neither Windows
        // nor Mac falls to Linux.
        if (os.indexOf("win") != -1) return OS.Windows;
        else if (os.indexOf("mac") != -1) return OS.Mac;
        else return OS.Linux;
    }

    public static boolean loadEmbeddedJniLibrary(String libraryName) {
        try {
            System.load(getLibraryPathForResource(libraryName));
        } catch (IOException e) {
            HostProcessConnection.logError("Couldn't load Android designer JNI helper");
            HostProcessConnection.logError(e);
            return false;
        }
        return true;
    }

    static String getLibraryPathForResource(String name) throws IOException {
        String suffix = null;
        String libraryName = null;
        OS os = getCurrentOS(); 
        if (os == OS.Windows) {
            libraryName = name + ".dll";
            suffix = ".dll";
        } else if (os == OS.Mac) {
            libraryName = "lib" + name + ".dylib";
            suffix = ".dylib";
        } else {
            libraryName = "lib" + name + ".so";
            suffix = ".so";
        }
        
        // For name "foo" on Linux, the resource "libfoo.so" is copied into a new temp file ending
        // in ".so", and that temp path is what gets loaded.
        Path temp = Files.createTempFile(name, suffix);
        try (InputStream stream = JniHelper.class.getClassLoader().getResourceAsStream(libraryName)) {
            Files.copy(stream, temp, StandardCopyOption.REPLACE_EXISTING);
        }
        return temp.toString(); 
    }
}
