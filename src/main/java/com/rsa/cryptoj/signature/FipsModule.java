/*
 * Static entry point for the FIPS140 module. It loads the module's ModuleConfig lazily by
 * reflection, rejects an unsupported version or a level-2 authentication setting on a non-FIPS140
 * module, and installs the entropy source before handing the config out. Class initialization
 * locates the module jar through ModuleLocator and caches whether the module is FIPS140, so a
 * missing jar makes this class fail to initialize. Most getters forward to values FipsSettings
 * read at startup. The config and the loader class are guarded by the class lock; the connect
 * timeout is cached without locking.
 */
package com.rsa.cryptoj.signature;

import com.rsa.crypto.ModuleConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class FipsModule
{
    private static final String LOAD_ERROR_MESSAGE = "Problem Loading Module.";
    public static final String AUTH_MODE_ERROR_MESSAGE =
                                     "Invalid FIPS140 authentication mode for requested operation.";

    private static final String CONNECT_TIMEOUT_KEY =
                                            "com.rsa.cryptoj.connect.timeout";
    private static final String USER_DIR_KEY = "user.dir";
    private static final String KAT_STATUS_FILE_NAME =
                                            ".com.rsa.cryptoj.fips140.katstatus.properties";

    /**
     * -1 means not yet read; getConnectTimeout replaces it with a value of 0 or more on first use.
     */
    private static int connectTimeout = -1;

    private static Boolean fipsModeCache;
    /**
     * Must stay declared above jcmJarFile: ModuleLocator.locateModuleJar calls isJnlpEnvironment
     * while this class is still initializing, and a field not yet initialized would read as false.
     */
    private static final boolean jnlpPresent = hasJnlpService();

    private static final ClassLoader moduleClassLoader = FipsModule.class.getClassLoader();
    /**
     * Computed once at class initialization. ModuleLocator throws SecurityException when it finds
     * no jar, and that makes initialization of this class fail.
     */
    private static final File jcmJarFile = ModuleLocator.locateModuleJar();
    private static Class<?> moduleLoaderClass = null;

    private static ModuleConfig moduleConfig;

    // Supported JCM module versions
    private static final double  JCM_VERSION_A = 6.3;
    private static final double  JCM_VERSION_B = 6.25;

    static
    {
        // Fills the cache eagerly, so isFips140Module normally returns the stored answer without
        // asking ModuleLocator again.
        fipsModeCache = detectFips140Module();
    }

    /**
     * Reached through getModuleConfig. If loadModuleConfig throws, moduleConfig stays null, the
     * entropy source is not set, and the next call tries the load again.
     */
    private synchronized static void initModule()
    {
        moduleConfig = loadModuleConfig();

        // Set our entropy source.
        moduleConfig.setEntropySource(EntropySources.getEntropySource());
    }

    /**
     * The first call triggers the reflective load under the class lock; later calls return the
     * same object.
     */
    public static synchronized ModuleConfig getModuleConfig()
    {
        if (moduleConfig == null) {
            initModule();
        }

        return moduleConfig;
    }

    public static boolean isModuleLoaded()
    {
        // The module is loaded on the first call, so a load failure surfaces here as one of the
        // Errors thrown by loadModuleConfig.
        return getModuleConfig() != null;
    }

    public static File getJcmJarFile()
    {
        return jcmJarFile;
    }

    private static Class<?> loadModuleLoaderClass()
    {
        try {
            // The true argument runs the loader class's static initializer now, using the class
            // loader that loaded FipsModule.
            return Class.forName("com.rsa.crypto.jcm.ModuleLoader", true, moduleClassLoader);
        }
        catch(ClassNotFoundException e) {
            throw new java.lang.Error("Required JCM jar not found.", e);
        }
    }
    
    public static synchronized Class<?> getModuleLoaderClass()
    {
        if (moduleLoaderClass == null) {
            moduleLoaderClass = loadModuleLoaderClass();            
        }

        return moduleLoaderClass;
    }

    private static boolean hasJnlpService()
    {
        try {
            Class.forName("javax.jnlp.ServiceManager"); //NON-NLS

            return true;
        }

        catch (ClassNotFoundException e) {
        }

        return false;
    }

    public static boolean isFips140Module()
    {
        if (fipsModeCache == null) {
            fipsModeCache = Boolean.valueOf(detectFips140Module());
        }

        return fipsModeCache.booleanValue();
    }

    public static boolean isJnlpEnvironment()
    {
        return jnlpPresent;
    }

    public static File getConfigFile()
    {
        return FipsSettings.getConfigFileValue();
    }

    public static int getFipsInitialMode()
    {
        return FipsSettings.getFipsInitialLevel(isFips140Module());
    }

    public static int getFipsAuthMode()
    {
        return FipsSettings.getFipsAuthLevel(isFips140Module());
    }

    public static String getEventHandler()
    {
        return FipsSettings.getEventHandlerValue();
    }

    public static boolean isAutoGenSerial()
    {
        return FipsSettings.isAutoGenSerialValue();
    }

    public static String getLoggerName()
    {
        return FipsSettings.getLoggerNameValue();
    }

    /** @deprecated */
    @Deprecated
    public static boolean isDeprecatedFlagSet()
    {
        return false;
    }

    public static void checkLevel1Mode()
    {
        // Both checks compare against getFipsAuthMode, which yields 1 whenever the module is not
        // FIPS140, so checkLevel2Mode throws there whatever the property says.
        if (getFipsAuthMode() != 1) {
            throw new SecurityException(AUTH_MODE_ERROR_MESSAGE);
        }
    }

    public static void checkLevel2Mode()
    {
        if (getFipsAuthMode() != 2) {
            throw new SecurityException(AUTH_MODE_ERROR_MESSAGE);
        }
    }

    public static String getRandomAlgorithmName()
    {
        return FipsSettings.getRandomAlgorithm();
    }

    public static String getDefaultRandom()
    {
        return FipsSettings.getDefaultRandomValue();
    }

    public static boolean isSupportedJcmVersion(double jcmVersion)
    {
        // Exact double comparison, so only 6.3 and 6.25 pass; loadModuleConfig rejects any other
        // version, such as 6.2, with an Error.
        return JCM_VERSION_A == jcmVersion || JCM_VERSION_B == jcmVersion;
    }

    public static int getReseedTimeout()
    {
        return FipsSettings.getReseedTimeoutValue();
    }

    public static boolean isCspReseedEnabled()
    {
        return FipsSettings.isCspReseedEnabledValue();
    }

    public static boolean isPersonalizationEnabled()
    {
        return FipsSettings.isPersonalizationEnabledValue();
    }

    public static boolean isSignCheckEnabled()
    {
        return FipsSettings.isSignCheckEnabledValue();
    }

    public static String getPkcs12DefaultPbe()
    {
        return FipsSettings.getPkcs12DefaultPbeValue();
    }

    /** @deprecated */
    @Deprecated
    public static boolean isPkcs12OutputMac()
    {
        return FipsSettings.isPkcs12OutputMacValue();
    }

    public static String getCertProtectionAlgorithm()
    {
        return FipsSettings.getCertProtectionAlgValue();
    }

    public static int getCertPbeIterations()
    {
        return FipsSettings.getCertPbeIterationsValue();
    }

    public static String getKeyProtectionAlgorithm()
    {
        return FipsSettings.getKeyProtectionAlgValue();
    }

    public static int getKeyPbeIterations()
    {
        return FipsSettings.getKeyPbeIterationsValue();
    }

    public static String getMacAlgorithm()
    {
        return FipsSettings.getMacAlgorithmValue();
    }

    public static int getMacIterations()
    {
        return FipsSettings.getMacIterationsValue();
    }

    public static boolean isNameConstraintEnabled()
    {
        return FipsSettings.isNameConstraintEnabledValue();
    }

    public static boolean isStrictCertEncoding()
    {
        return FipsSettings.isStrictEncodingValue();
    }

    static String lookupProperty(String key)
    {
        return FipsSettings.getProperty(key);
    }

    public static int getConnectTimeout()
    {
        // Example: a value of "-5" or "abc" stores 0, and "3000" stores 3000. Because 0 is not -1,
        // a stored 0 is also reused rather than looked up again.
        if (connectTimeout != -1) {
            return connectTimeout;
        }

        String value = lookupProperty(CONNECT_TIMEOUT_KEY);

        if (value == null) {
            connectTimeout = 0;
        } else {
            try {
                connectTimeout = Integer.parseInt(value);
                if (connectTimeout < 0) {
                    connectTimeout = 0;
                }

            } catch (Exception e) {
                connectTimeout = 0;
            }
        }

        return connectTimeout;
    }

    private static boolean detectFips140Module()
    {
        return ModuleLocator.isFIPS140Module();
    }

    private static ModuleConfig loadModuleConfig()
    {
        Class loaderClass = getModuleLoaderClass();

        try {
            // load is found by name and called as a static method with no arguments. Each
            // reflective failure becomes an Error whose message ends in a digit from 1 to 4, which
            // tells the four causes apart.
            Method m = loaderClass.getDeclaredMethod("load");
            ModuleConfig mc = (ModuleConfig) m.invoke(null);
            
            // The version is checked before the FIPS140 test, so an unsupported version fails
            // first even when the authentication level would also refuse the module.
            if (!isSupportedJcmVersion(mc.getVersionDouble())) {
                throw new java.lang.Error(LOAD_ERROR_MESSAGE + " JCM " + mc.getVersionDouble() + " is not a supported JCM version.");                
            }
            
            // A module that is not FIPS140 compliant is refused when the authentication level
            // reads 2.
            if (!(mc.isFIPS140Compliant()) && (getFipsAuthMode() == 2)) {
                throw new java.lang.Error("Invalid security level for non-FIPS140 toolkit.");                
            }
            
            return mc;
        }
        catch(NoSuchMethodException e) {
            throw new java.lang.Error(LOAD_ERROR_MESSAGE + "1", e);
        }
        catch(IllegalArgumentException e) {
            throw new java.lang.Error(LOAD_ERROR_MESSAGE + "2", e);
        }
        catch(IllegalAccessException e) {
            throw new java.lang.Error(LOAD_ERROR_MESSAGE + "3", e);
        }
        catch(InvocationTargetException e) {
            throw new java.lang.Error(LOAD_ERROR_MESSAGE + "4", e);
        }
    }
    
    public static File getConfigFileOverride()
        throws IOException
    {
        // An unset property selects the default file under the working directory. The value
        // DISABLED, in any letter case, returns null, and any other value is used as the path as
        // given.
        String configFile = FipsSettings.getKatStatusFile();
        
        File f = null;
        
        if (null == configFile) {
            f = getDefaultKatStatusFile();
        }
        else {
            if ("DISABLED".equalsIgnoreCase(configFile))
                return null;
            
            f = new File(configFile);
        }
        
        return f;
    }
    
    private static File getDefaultKatStatusFile()
        throws IOException
    {
        String userDir = System.getProperty(USER_DIR_KEY);
        
        // Canonicalizing can throw IOException, which reaches the caller of getConfigFileOverride;
        // the file name is then appended after a forward slash.
        String canonicalUserDir = new File(userDir).getCanonicalPath();
       
        return new File(canonicalUserDir + "/" + KAT_STATUS_FILE_NAME);
    }
}
