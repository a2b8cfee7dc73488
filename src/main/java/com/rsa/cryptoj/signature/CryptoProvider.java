/*
 * Builds a JCA Provider whose services are all registered in the constructor as class names in
 * this package, and creates each engine by reflection when the JCA asks for it. Engines that take
 * arguments receive this provider and its one CryptoService, which wraps the crypto module from
 * FipsModule's configuration. The provider also hands out one shared module SecureRandom, created
 * lazily.
 */
package com.rsa.cryptoj.signature;

import com.rsa.crypto.SecureRandom;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Collections;
import java.util.List;

/**
 * The JCA provider: RSA signatures, PSS parameters, the PKCS #12 key store and the TLS key
 * generators, all over the crypto module that FipsModule loads.
 */
public final class CryptoProvider extends Provider {

  private static final long serialVersionUID = 1L;

  /**
   * Prefix that turns the short class names below into fully qualified ones for Class.forName.
   */
  private static final String PACKAGE = "com.rsa.cryptoj.signature.";

  /**
   * A one-element list; transient, so a deserialized provider has none.
   */
  private final transient List<CryptoService> services;

  private transient SecureRandom moduleRandom;

  public CryptoProvider() {
    super("Security", 1.0, "RSA signatures, PKCS #12 key stores and TLS key generators");
    // FipsModule's module configuration is read here, once per provider instance.
    services = Collections.singletonList(
        new CryptoService(FipsModule.getModuleConfig().getCryptoModule()));

    // Each signature maps to a nested class of RsaSignature; for example SHA256withRSA is built
    // from com.rsa.cryptoj.signature.RsaSignature$Sha256Rsa.
    addSignature("MD2withRSA", "Md2WithRsa");
    addSignature("MD5withRSA", "Md5WithRsa");
    addSignature("SHA1withRSA", "Sha1Rsa");
    addSignature("SHA224withRSA", "Sha224Rsa");
    addSignature("SHA256withRSA", "Sha256Rsa");
    addSignature("SHA384withRSA", "Sha384Rsa");
    addSignature("SHA512withRSA", "Sha512Rsa");
    addSignature("SHA512-224withRSA", "Sha512224Rsa");
    addSignature("SHA512-256withRSA", "Sha512256Rsa");
    addSignature("NONEwithRSA", "NoDigestRsa");
    addSignature("SHA1withX931RSA", "Sha1X931Rsa");
    addSignature("SHA224withX931RSA", "Sha224X931Rsa");
    addSignature("SHA256withX931RSA", "Sha256X931Rsa");
    addSignature("SHA384withX931RSA", "Sha384X931Rsa");
    addSignature("SHA512withX931RSA", "Sha512X931Rsa");
    addSignature("SHA512-224withX931RSA", "Sha512224X931Rsa");
    addSignature("SHA512-256withX931RSA", "Sha512256X931Rsa");
    addSignature("NONEwithX931RSAwithSHA1", "NoObbsobA795VlvGsz6");
    addSignature("NONEwithX931RSAwithSHA224", "NoNvsjenE228YlkUro294");
    addSignature("NONEwithX931RSAwithSHA256", "NoIpfwnwN435JfoBjr743");
    addSignature("NONEwithX931RSAwithSHA384", "NoSertzpR564ZhgObg414");
    addSignature("NONEwithX931RSAwithSHA512", "NoMplfjfN225SfiGrk057");
    addSignature("SHA1withRSAandMGF1", "Sha1RsaPssMgf1");
    addSignature("SHA224withRSAandMGF1", "Shq711DdlDnrNpp6");
    addSignature("SHA256withRSAandMGF1", "Shk603AbtRbaGex1");
    addSignature("SHA384withRSAandMGF1", "Shu681YfnZheJoo4");
    addSignature("SHA512withRSAandMGF1", "Shu925HqkOxlRjk9");
    addSignature("SHA512-224withRSAandMGF1", "Sha512224RsaPssMgf1");
    addSignature("SHA512-256withRSAandMGF1", "Sha512256RsaPssMgf1");
    addSignature("NONEwithRSAPSSwithSHA1", "NoLemhanEsyNxxYml3");
    addSignature("NONEwithRSAPSSwithSHA224", "NoOigafaQfaShaPar113");
    addSignature("NONEwithRSAPSSwithSHA256", "NoQlogyjOsgEsoMiq993");
    addSignature("NONEwithRSAPSSwithSHA384", "NoNrdabdUhfDoaFtb222");
    addSignature("NONEwithRSAPSSwithSHA512", "NoHdahruWdtCshGnk863");
    addSignature("NONEwithRSAPSSwithSHA512-224", "NoHdahruWdtCshGnk863224");
    addSignature("NONEwithRSAPSSwithSHA512-256", "NoHdahruWdtCshGnk863256");
    addSignature("RSASSA-PSS", "RsaSsaPss");
    // The remaining services are top-level classes in this package.
    add("Signature", "MD5andSHA1withRSA", "Md5Sha1Signature");
    add("AlgorithmParameters", "PSS", "PssParameters");
    add("KeyStore", "PKCS12", "PKCS12KeyStore");
    add("KeyGenerator", "TlsRsaPremasterSecret", "TlsRsaPremasterSecretKeyGenerator");
    add("KeyGenerator", "TlsMasterSecret", "TlsMasterSecretKeyGenerator");
    add("KeyGenerator", "TlsPrf", "TlsPrfKeyGenerator");
  }

  List<CryptoService> getCryptoServices() {
    return services;
  }

  /** The module random of this provider, made on first use from the configured algorithm. */
  synchronized SecureRandom getModuleRandom() {
    // synchronized makes concurrent first calls share one generator instead of each creating its
    // own; it comes from the first service's module.
    if (moduleRandom == null) {
      moduleRandom = services.get(0).getModule()
          .newSecureRandom(FipsModule.getRandomAlgorithmName());
    }
    return moduleRandom;
  }

  private void addSignature(final String name, final String variant) {
    add("Signature", name, "RsaSignature$" + variant);
  }

  private void add(final String type, final String name, final String className) {
    putService(new CryptoProviderService(type, name, PACKAGE + className));
  }

  /**
   * Builds its class with (provider, services), (provider, services, null) or no arguments,
   * whichever constructor the class has.
   */
  private final class CryptoProviderService extends Service {

    CryptoProviderService(final String type, final String name, final String className) {
      // No aliases and no attributes are registered.
      super(CryptoProvider.this, type, name, className, null, null);
    }

    @Override
    public Object newInstance(final Object parameter) throws NoSuchAlgorithmException {
      try {
        // Takes the first public constructor that getConstructors returns, so each service class
        // is expected to have a single public one; its parameter count picks the arguments.
        final Constructor<?> constructor = Class.forName(getClassName()).getConstructors()[0];
        switch (constructor.getParameterTypes().length) {
          case 0:
            return constructor.newInstance();
          case 2:
            return constructor.newInstance(CryptoProvider.this, services);
          default:
            // Any count other than zero or two is given three arguments, the last one null.
            return constructor.newInstance(CryptoProvider.this, services, null);
        }
      } catch (InvocationTargetException e) {
        // The constructor itself threw; the cause's message is reported and the cause kept, so the
        // caller sees why the engine could not be made.
        throw new NoSuchAlgorithmException("Cannot make " + getAlgorithm() + ": "
            + e.getCause().getMessage(), e.getCause());
      } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
        // Covers a missing class, an argument mismatch and class loading errors, all reported as
        // NoSuchAlgorithmException as JCA callers expect.
        throw new NoSuchAlgorithmException("Cannot make " + getAlgorithm() + ": " + e, e);
      }
    }
  }
}
