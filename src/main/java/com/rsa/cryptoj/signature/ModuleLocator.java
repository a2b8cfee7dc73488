/*
 * Finds the jar file on disk that holds the module's ModuleLoader class, which FipsModule records
 * when it initializes. It takes the class's code-source location, or its class resource URL in a
 * JNLP environment, and turns that URL into a File. It handles jar: URLs, VFS URLs through
 * org.jboss.vfs.VFSUtils by reflection, and plain paths. A location that cannot be resolved makes
 * locateModuleJar throw SecurityException.
 */
package com.rsa.cryptoj.signature;

import com.rsa.crypto.jcm.ModuleLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.JarFile;

public class ModuleLocator
{
    private static Class<?> moduleLoaderClass = ModuleLoader.class;

    public static File locateModuleJar()
    {
        URL location = null;

        if (FipsModule.isJnlpEnvironment()) {
            location = moduleLoaderClass.getResource(toClassResourcePath(moduleLoaderClass.getName()));
        } else {
            // The protection domain is read in a privileged block. A SecurityException inside
            // yields a null location, which then leads to the not-found SecurityException below.
            location = ((URL)AccessController.doPrivileged(new PrivilegedAction()
            {
                public URL getModuleLocation()
                {
                    try {
                        return ModuleLocator.moduleLoaderClass
                               .getProtectionDomain().getCodeSource().getLocation();
                    }

                    catch(SecurityException e) {
                    }

                    return null;
                }

                @Override
                public Object run()
                {
                    return getModuleLocation();
                }
            }));
        }

        File file = resolveJarFile(location);

        if (file == null) {
            throw new SecurityException("Required jcm jar file not found.");
        }

        return file;
    }

    private static File resolveJarFile(URL location)
    {
        if (location == null) {
            return null;
        }

        JarFile jarToClose = null;

        File file = null;

        String protocol = location.getProtocol();

        // A jar: URL also goes through the else branch below. A JarFile opened here is kept when
        // that branch fails to open its own, because the exception skips the assignment.
        if (protocol.equals("jar")) {
            jarToClose = openJarConnection(location);
        }

        if (protocol.equals("vfs")) {
            jarToClose = findVfsJar(location);
        } else {
            try {
                String locationPath = location.getPath();

                // A jar: URL's path starts with the nested file: URL. Cutting five characters
                // keeps the leading slash, so "file:/opt/lib/mod.jar!/..." becomes
                // "/opt/lib/mod.jar!/...".
                if (locationPath.startsWith("file:/")) {
                    locationPath = locationPath.substring(5);
                }

                // URLDecoder turns "%20" into a space. It would also turn "+" into one, but a "+"
                // in a URL path is the plus sign itself, so it is escaped first.
                file = new File(URLDecoder.decode(locationPath.replace("+", "%2B"), "UTF-8"));
                jarToClose = new JarFile(file);

            } catch (IOException e) {
            }

        }

        // When a JarFile was opened, its own name replaces the decoded path; the File is built
        // before the jar is closed.
        if (jarToClose != null) {
            file = new File(jarToClose.getName());
            closeQuietly(jarToClose);
        }

        return file;
    }

    private static JarFile findVfsJar(URL location)
    {
        try {
            URLConnection connection = location.openConnection();

            Class<?> vfsUtils = Class.forName("org.jboss.vfs.VFSUtils");
            Method[] methods = vfsUtils.getDeclaredMethods();

            URL jarURL = null;

            // Calls the first declared method named getRootURL as a static method on the
            // connection's content. Any failure, including an absent VFS class, returns null.
            for (Method method : methods) {
                if (method.getName().equals("getRootURL")) {
                    jarURL = (URL)method.invoke(null, new Object[]{ connection.getContent() });
                    break;
                }

            }

            if (jarURL != null) {
                return openJarConnection(jarURL);
            }
        }

        catch (Throwable th) {
        }

        return null;
    }

    private static JarFile openJarConnection(URL jarURL)
    {
        try {

            // A URL whose connection is not a JarURLConnection fails the cast, which is caught and
            // returns null.
            return ((JarURLConnection)jarURL.openConnection()).getJarFile();
        }

        catch (Throwable th) {
        }

        return null;
    }

    private static String toClassResourcePath(String className)
    {
        // Example: com.rsa.crypto.jcm.ModuleLoader becomes /com/rsa/crypto/jcm/ModuleLoader.class.
        // The leading slash makes Class.getResource resolve from the root instead of from the
        // class's package.
        return "/" + className.replaceAll("\\.", "/") + ".class";
    }

    private static void closeQuietly(JarFile jar)
    {
        if (jar != null) {
            try {
                jar.close();
            }
            catch(IOException e) {
            }
        }
    }

    public static boolean isFIPS140Module()
    {
        return ModuleLoader.isFIPS140Module();
    }
}
