/*
 * Reads every tuning setting once, when the class initializes, and keeps the results in static
 * finals that the getters return unchanged. Each lookup tries the java.security Security property
 * first, then the system property of the same name, and then applies a default or checks the value
 * against a fixed list. The initial mode is the exception: three Security property names must
 * agree, and only the first name is tried as a system property. Property changes made after
 * initialization are never seen, and a non-numeric iteration count makes initialization fail.
 */
package com.rsa.cryptoj.signature;

import java.io.File;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public final class FipsSettings {
    private static final String LEVEL_ERROR_MESSAGE = "Invalid use of the FIPS140 security level APIs";

    // Property names
    private static final String jceInitialModeKey  = "com.rsa.cryptoj.jce.fips140initialmode";
    private static final String jsafeInitialModeKey  = "com.rsa.cryptoj.jsafe.fips140initialmode";
    private static final String initialModeKey     = "com.rsa.cryptoj.fips140initialmode";
    private static final String eventHandlerKey    = "com.rsa.cryptoj.eventhandler";
    private static final String loggerKey          = "com.rsa.crypto.logger";
    private static final String fipsAuthKey        = "com.rsa.cryptoj.fips140auth";
    private static final String autoGenSerialKey   = "com.rsa.cryptoj.autogenserialnum";
    private static final String reseedTimeoutKey   = "com.rsa.cryptoj.random.reseedtimeout";
    private static final String disableCspReseedKey = "com.rsa.cryptoj.random.disablecspreseed";
    private static final String disablePersonalKey = "com.rsa.cryptoj.random.disablepersonal";
    private static final String disableSignCheckKey = "com.rsa.cryptoj.signature.rsa.disablesigncheck";
    private static final String pkcs12DefaultPbeKey = "com.rsa.cryptoj.pkcs12.defaultpbe";
    /** @deprecated */
    @Deprecated
    private static final String pkcs12OutputMacKey = "com.rsa.cryptoj.pkcs12.outputmac";
    private static final String certProtectionAlgKey = "keystore.pkcs12.certProtectionAlgorithm";
    private static final String certPbeIterationKey = "keystore.pkcs12.certPbeIterationCount";
    private static final String keyProtectionAlgKey = "keystore.pkcs12.keyProtectionAlgorithm";
    private static final String keyPbeIterationKey = "keystore.pkcs12.keyPbeIterationCount";
    private static final String macAlgKey          = "keystore.pkcs12.macAlgorithm";
    private static final String macIterationKey    = "keystore.pkcs12.macIterationCount";
    private static final String configFileKey      = "com.rsa.cryptoj.configfile";
    private static final String strictEncodingKey  = "com.rsa.cryptoj.cert.strictencoding";
    private static final String defaultRandomKey = "com.rsa.crypto.default.random";
    private static final String katStatusFileKey = "com.rsa.cryptoj.fips140.katstatus.file";
    private static final String nameConstraintKey = "com.rsa.cryptoj.process.nameconstraint.extn";
    private static final String disableBlindingKey = "com.rsa.cryptoj.disable.blinding";
    private static final String explicitEccParamsKey = "com.rsa.cryptoj.enable.explicit.ecc.params";

    // Settings read from security or system properties
    private static final boolean nameConstraintEnabled;
    private static final String eventHandler;
    private static final String loggerName;

    /**
     * Value set for <code>com.rsa.cryptoj.fips140initialmode</code> or one of its alternative names
     */
    public static final String fipsInitialMode;
    public static final String fipsAuthMode;
    public static final String configFile;
    private static final boolean autoGenSerial;
    private static final int reseedTimeout;
    /**
     * Used when the reseed timeout property is unset or is not a whole number.
     */
    private static final int DEFAULT_RESEED_TIMEOUT = 300000;
    private static final boolean cspReseedEnabled;
    private static final boolean personalizationEnabled;
    private static final boolean signCheckEnabled;
    private static final String pkcs12DefaultPbe;
    private static final String PBES2_DEFAULT = "PBES2";
    /** @deprecated */
    private static final boolean pkcs12OutputMac;
    private static final String certProtectionAlg;
    private static final int certPbeIterations;
    private static final String keyProtectionAlg;
    private static final int keyPbeIterations;
    private static final String macAlgorithm;
    private static final int macIterations;
    private static final boolean strictEncoding;
    private static final String katStatusFile;

    public static final String defaultRandom;
    private static final boolean blindingDisabled;

    private static final boolean explicitEccParams;
    /**
     * Must be initialized before the static block below, which reaches this map through
     * getDefaultRandomName and isUnknownRandom. Static initializers run in textual order, so
     * moving this line after the block would leave the map null when it is read.
     */
    private static final Map<String, String> randomAlgorithms = buildRandomAlgorithms();

    /**
     * Shared default for certificate and key protection, used when the property is unset or names
     * an algorithm outside resolvePbeAlgorithm's list.
     */
    public static final String defaultPbeAlgorithm = "PBEWithHmacSHA256AndAES_256";
    public static final String defaultIterationCount = "10000";
    private static final String hmacPbeSha1 = "HmacPBESHA1";

    private static final String hmacPbeSha224 = "HmacPBESHA224";
    private static final String hmacPbeSha256 = "HmacPBESHA256";
    private static final String hmacPbeSha384 = "HmacPBESHA384";

    private static final String hmacPbeSha512 = "HmacPBESHA512";
    private static final String hmacPbeSha512_224 = "HmacPBESHA512/224";
    private static final String hmacPbeSha512_256 = "HmacPBESHA512/256";

    private static final String noneMac = "NONE";

    static {
        // The fourth argument appears only in the conflict error message.
        fipsInitialMode = getResolvedProperty(initialModeKey, jsafeInitialModeKey, jceInitialModeKey, "fips140initialmode");
        eventHandler = getProperty(eventHandlerKey);
        fipsAuthMode = getProperty(fipsAuthKey);
        configFile = getProperty(configFileKey);
        defaultRandom = getDefaultRandomName();
        loggerName = getProperty(loggerKey);
        katStatusFile = getProperty(katStatusFileKey);
        autoGenSerial = Boolean.parseBoolean(getProperty(autoGenSerialKey));
        // A value such as "5m" is not an int, so the default of 300000 is kept.
        reseedTimeout = getIntProperty(reseedTimeoutKey, DEFAULT_RESEED_TIMEOUT);
        // Note change in open sense vs negative (disable) sense
        cspReseedEnabled = !Boolean.parseBoolean(getProperty(disableCspReseedKey));
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a disable flag
        // of "yes" leaves the feature enabled.
        personalizationEnabled = !Boolean.parseBoolean(getProperty(disablePersonalKey));
        signCheckEnabled = !Boolean.parseBoolean(getProperty(disableSignCheckKey));
        // Kept exactly as set, with no check against a list, unlike the protection and MAC
        // algorithms below.
        pkcs12DefaultPbe = getPropertyOrDefault(pkcs12DefaultPbeKey, PBES2_DEFAULT);

        // Defaults to true, but any set value other than "true" in some letter case turns it off.
        pkcs12OutputMac = Boolean.parseBoolean(getPropertyOrDefault(pkcs12OutputMacKey, "true"));

        certProtectionAlg = resolvePbeAlgorithm(certProtectionAlgKey, defaultPbeAlgorithm);
        // Integer.parseInt is not guarded here, so a non-numeric iteration count throws
        // NumberFormatException during class initialization and the class cannot be used.
        certPbeIterations = Integer.parseInt(getPropertyOrDefault(certPbeIterationKey, defaultIterationCount));

        keyProtectionAlg = resolvePbeAlgorithm(keyProtectionAlgKey, defaultPbeAlgorithm);
        keyPbeIterations = Integer.parseInt(getPropertyOrDefault(keyPbeIterationKey, defaultIterationCount));

        // The MAC defaults to HmacPBESHA256, and the certificate, key and MAC iteration counts
        // each default to 10000.
        macAlgorithm = resolveMacAlgorithm(macAlgKey, hmacPbeSha256);
        macIterations = Integer.parseInt(getPropertyOrDefault(macIterationKey, defaultIterationCount));

        // Name-constraint processing and strict encoding default to on; the blinding-disable flag
        // and explicit ECC parameters default to off.
        nameConstraintEnabled = Boolean.parseBoolean(getPropertyOrDefault(nameConstraintKey, "true"));
        strictEncoding = Boolean.parseBoolean(getPropertyOrDefault(strictEncodingKey, "true"));
        blindingDisabled = Boolean.parseBoolean(getPropertyOrDefault(disableBlindingKey, "false"));

       explicitEccParams = Boolean.parseBoolean(getPropertyOrDefault(explicitEccParamsKey, "false"));
    }

    /**
     * Example: "ctrdrbg" is not a key because the lookup is case-sensitive, so it falls back to
     * CTRDRBG128, which getRandomAlgorithm then maps to CTRDRBG/128.
     */
    private static String getDefaultRandomName()
    {
        String temp = getProperty(defaultRandomKey);

        if (isUnknownRandom(temp))
            return "CTRDRBG128";
        else
            return temp;
    }

    /**
     * Maps each accepted short name to a full DRBG description. Several names share one target,
     * such as HMACDRBG and HMACDRBG128, and FIPS186PRNG is an alias of FIPS186Random.
     */
    private static Map<String, String> buildRandomAlgorithms()
    {
        Map<String, String> rv = new HashMap<String, String>();

        rv.put("HMACDRBG256", "HMACDRBG/256/SHA256");
        rv.put("HMACDRBG", "HMACDRBG/128/SHA1");
        rv.put("HMACDRBG128", "HMACDRBG/128/SHA1");
        rv.put("HMACDRBG192", "HMACDRBG/192/SHA224");
        rv.put("HASHDRBG256", "HASHDRBG/256/SHA256");
        rv.put("HASHDRBG", "HASHDRBG/128/SHA1");
        rv.put("HASHDRBG128", "HASHDRBG/128/SHA1");
        rv.put("HASHDRBG192", "HASHDRBG/192/SHA224");
        rv.put("CTRDRBG256", "CTRDRBG/256");
        rv.put("CTRDRBG", "CTRDRBG/128");
        rv.put("CTRDRBG128", "CTRDRBG/128");
        rv.put("CTRDRBG192", "CTRDRBG/192");
        rv.put("FIPS186Random", "FIPS186Random");
        rv.put("FIPS186PRNG", "FIPS186Random");

        return rv;
    }

    private static boolean isUnknownRandom(String defaultRandom)
    {
        return defaultRandom == null || !randomAlgorithms.containsKey(defaultRandom);
    }

    /**
     * Reads Security properties only. Unset values are ignored, and all the values that are set
     * must be equal. For example, A, unset, A gives A; three unset values give null; an A and a B
     * in any two places throw SecurityException.
     */
    private static String resolveConflictingProperty(String property1, String property2,
                                                    String property3, String errorName)
    {
        String value1 = Security.getProperty(property1);
        String value2 = Security.getProperty(property2);
        String value3 = Security.getProperty(property3);

        if (value1 == null) {
            if (value2 == null) {
                return value3;

            } else if (value3 == null) {
                return value2;

            } else if (value2.equals(value3)) {
                return value3;
            }

        } else if (value2 == null) {
            if (value3 == null) {
                return value1;

            } else if (value1.equals(value3)) {
                return value3;
            }

        } else if (value3 == null) {
            if (value1.equals(value2)) {
                return value1;
            }

        } else if (value1.equals(value2) && value1.equals(value3)) {
            return value3;
        }

        throw new SecurityException("Conflicting " + errorName + " security properties are set.");
    }

    /**
     * The comparison is case-sensitive against the ten names listed; any other value, such as a
     * lower-case spelling, silently becomes defaultAlg.
     */
    private static String resolvePbeAlgorithm(String property, String defaultAlg)
    {
        String tempAlg = getPropertyOrDefault(property, defaultAlg);

        if (tempAlg.equals("PBEWithHmacSHA256AndAES_256")
            || tempAlg.equals("PBEWithHmacSHA256AndAES_192")
            || tempAlg.equals("PBEWithHmacSHA256AndAES_128")
            || tempAlg.equals("PBEWithHmacSHA256AndDES_EDE")
            || tempAlg.equals("PBEWithHmacSHA224AndAES_128")
            || tempAlg.equals("PBEWithHmacSHA384AndAES_128")
            || tempAlg.equals("PBEWithHmacSHA512AndAES_128")
            || tempAlg.equals("PBEWithHmacSHA224AndAES_256")
            || tempAlg.equals("PBEWithHmacSHA384AndAES_256")
            || tempAlg.equals("PBEWithHmacSHA512AndAES_256")) {

            return tempAlg;
        }
        return defaultAlg;
    }

    /**
     * Accepts the seven HmacPBE names and NONE with exact case; anything else returns defaultAlg.
     */
    private static String resolveMacAlgorithm(String property, String defaultAlg)
    {
        String tempAlg = getPropertyOrDefault(property, defaultAlg);

        if (tempAlg.equals(hmacPbeSha1)
            || tempAlg.equals(hmacPbeSha224)
            || tempAlg.equals(hmacPbeSha256)
            || tempAlg.equals(hmacPbeSha384)
            || tempAlg.equals(hmacPbeSha512)
            || tempAlg.equals(hmacPbeSha512_224)
            || tempAlg.equals(hmacPbeSha512_256)
            || tempAlg.equals(noneMac)) {

            return tempAlg;
        }
        return defaultAlg;
    }

    /**
     * An unset or empty configfile property throws FipsException instead of returning a File.
     */
    static File getConfigFileValue()
    {
        if ((configFile == null) || (configFile.length() == 0))
            throw new FipsException(LEVEL_ERROR_MESSAGE);

        return new File(configFile);
    }

    /**
     * A false argument forces level 1 regardless of the property. Otherwise an unset value or
     * LEVEL1 gives 1 and LEVEL2 gives 2, both in any letter case, and anything else, such as
     * LEVEL3, throws SecurityException.
     */
    public static int getFipsAuthLevel(boolean getAuthDefault)
    {
        if (!getAuthDefault) {
            return 1;
        }

        if ((fipsAuthMode == null) || fipsAuthMode.equalsIgnoreCase("LEVEL1")) {
            return 1;
        }

        if (fipsAuthMode.equalsIgnoreCase("LEVEL2")) {
            return 2;
        } else {
            throw new SecurityException("Unsupported FIPS140 authentication mode: "
                                        + fipsAuthMode);
        }
    }

    /**
     * Matches the resolved initial-mode names without regard to case. The two plain FIPS140 names
     * give 0, NON_FIPS140_MODE gives 1, and the two SSL names give 2. An unset or unrecognized
     * value gives 0 when fipsDefault is true and 1 otherwise.
     */
    static int getFipsInitialLevel(boolean fipsDefault)
    {
        if ("FIPS140_MODE".equalsIgnoreCase(fipsInitialMode)) {
            return 0;
        }

        if ("FIPS140_ECC_MODE".equalsIgnoreCase(fipsInitialMode)) {
            return 0;
        }

        if ("NON_FIPS140_MODE".equalsIgnoreCase(fipsInitialMode)) {
            return 1;
        }

        if ("FIPS140_SSL_MODE".equalsIgnoreCase(fipsInitialMode)) {
            return 2;
        }

        if ("FIPS140_SSL_ECC_MODE".equalsIgnoreCase(fipsInitialMode)) {
            return 2;
        }

        return (fipsDefault) ? 0 : 1;
    }

    static String getEventHandlerValue()
    {
        return eventHandler;
    }

    static boolean isAutoGenSerialValue()
    {
        return autoGenSerial;
    }

    static String getLoggerNameValue()
    {
        return loggerName;
    }

    /**
     * Always finds a mapping: getDefaultRandomName keeps a name only if it is a key, and otherwise
     * uses CTRDRBG128, which is also a key.
     */
    static String getRandomAlgorithm()
    {
        return randomAlgorithms.get(defaultRandom);
    }

    static String getDefaultRandomValue()
    {
        return defaultRandom;
    }

    static String getKatStatusFile()
    {
        return katStatusFile;
    }

    static int getReseedTimeoutValue()
    {
        return reseedTimeout;
    }

    static boolean isCspReseedEnabledValue()
    {
        return cspReseedEnabled;
    }

    static boolean isPersonalizationEnabledValue()
    {
        return personalizationEnabled;
    }

    static boolean isSignCheckEnabledValue()
    {
        return signCheckEnabled;
    }

    static String getPkcs12DefaultPbeValue()
    {
        return pkcs12DefaultPbe;
    }

    /** @deprecated */
    @Deprecated
    static boolean isPkcs12OutputMacValue()
    {
        return pkcs12OutputMac;
    }

    static String getCertProtectionAlgValue()
    {
        return certProtectionAlg;
    }

    static int getCertPbeIterationsValue()
    {
        return certPbeIterations;
    }

    static String getKeyProtectionAlgValue()
    {
        return keyProtectionAlg;
    }

    static int getKeyPbeIterationsValue()
    {
        return keyPbeIterations;
    }

    static String getMacAlgorithmValue()
    {
        return macAlgorithm;
    }

    static int getMacIterationsValue()
    {
        return macIterations;
    }

    static boolean isNameConstraintEnabledValue()
    {
        return nameConstraintEnabled;
    }

    static boolean isStrictEncodingValue()
    {
        return strictEncoding;
    }

    public static boolean isBlindingDisabledValue()
    {
        return blindingDisabled;
    }

    static boolean isExplicitEccParamsValue()
    {
        return explicitEccParams;
    }

    static String getProperty(String property)
    {
        // Security properties win over system properties; an empty string counts as set and is
        // returned unchanged.
        String rv = Security.getProperty(property);

        if (rv != null) {
            return rv;
        }

        return System.getProperty(property);
    }

    static String getPropertyOrDefault(String property, String defValue)
    {
        // Same lookup order as getProperty, with defValue used only when neither source has the
        // key.
        String rv = Security.getProperty(property);

        if (rv == null) {
            rv = System.getProperty(property);

        }

        return (rv == null) ? defValue : rv;
    }

    static int getIntProperty(String property, int defaultValue)
    {
        // Falls back to defaultValue both when the property is unset and when Integer.parseInt
        // rejects the text, for example "300s".
        String val = getProperty(property);

        if (val == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static String getResolvedProperty(String property1, String property2,
                                     String property3, String errorName)
    {
        String result = resolveConflictingProperty(property1, property2, property3, errorName);

        // When no Security property is set, only property1 is tried as a system property; the two
        // alternative names are not.
        if (result == null) {
            result = System.getProperty(property1);
        }

        return result;
    }
}
