/*
 * Declares the RSA signature variants as subclasses that differ only in the names they pass up to
 * JsafeSignature, plus a PSS family built on AbstractRsaPssSignature. Each PSS subclass sets
 * pssSpec right after its super call, giving the digest, MGF and MGF digest that later parameter
 * checks compare against. engineSetParameter stores salt length, salt and trailer field in an
 * AlgInputParams object and, for the generic RSASSA-PSS variant, may switch the whole instance to
 * a named variant through applyPssSpec. engineGetParameters reads the same object back through
 * createInputParams and reports the settings as a PSS AlgorithmParameters.
 */
package com.rsa.cryptoj.signature;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

/**
 * Defines RSA signing algorithms
 */
public abstract class RsaSignature extends JsafeSignature {

  /**
   * Returned by algorithmName for every subclass, the PSS ones included.
   */
  private static final String ALGORITHM_NAME = "RSA";

  /**
   * Also the switch label applyPssSpec matches for a SHA-1 digest with MGF1 over SHA-1, so a
   * generic instance given that spec is rebuilt from Sha1RsaPssDefault.
   */
  private static final String PSS_ALGORITHM_NAME = "SHA1/RSAPSS/MGF1/SHA1";

  /**
   * Java name of the generic variant; engineSetParameter tests getAlgorithm() for this substring
   * to tell the generic variant from the named ones.
   */
  private static final String PSS_ALGORITHM_TITLE = "RSASSA-PSS";

  public RsaSignature(String jsafeName, String javaName, CryptoProvider config, List<CryptoService> providers, CryptoModule module) {
    super(jsafeName, javaName, config, providers, module);
  }

  @Override
  String algorithmName() {
    return ALGORITHM_NAME;
  }

  /**
   * Subclasses whose constructor has no module parameter always pass a null module.
   */
  public static class Md2WithRsa extends RsaSignature {
    public Md2WithRsa(CryptoProvider config, List<CryptoService> providers) {
      super("MD2/RSA", "MD2withRSA", config, providers, null);
    }
  }

  public static class Sha384X931Rsa extends RsaSignature {
    public Sha384X931Rsa(CryptoProvider config, List<CryptoService> providers) {
      super("SHA384/X931RSA", "SHA384withX931RSA", config, providers, null);
    }
  }

  public static class Sha512224X931Rsa extends RsaSignature {
    public Sha512224X931Rsa(CryptoProvider config, List<CryptoService> providers) {
      super("SHA512-224/X931RSA", "SHA512-224withX931RSA", config, providers, null);
    }
  }

  public static class Sha512256X931Rsa extends RsaSignature {
    public Sha512256X931Rsa(CryptoProvider config, List<CryptoService> providers) {
      super("SHA512-256/X931RSA", "SHA512-256withX931RSA", config, providers, null);
    }
  }

  public static class Sha512224Rsa extends RsaSignature {
    public Sha512224Rsa(CryptoProvider config, List<CryptoService> providers, CryptoModule module) {
      super("SHA512-224/RSA", "SHA512-224withRSA", config, providers, module);
    }
  }

  public static class Sha512256Rsa extends RsaSignature {
    public Sha512256Rsa(CryptoProvider config, List<CryptoService> providers, CryptoModule module) {
      super("SHA512-256/RSA", "SHA512-256withRSA", config, providers, module);
    }
  }

  public static class Sha512Rsa extends RsaSignature {
    public Sha512Rsa(CryptoProvider config, List<CryptoService> providers, CryptoModule module) {
      super("SHA512/RSA", "SHA512withRSA", config, providers, module);
    }
  }

  public static class Sha512X931Rsa extends RsaSignature {
    public Sha512X931Rsa(CryptoProvider config, List<CryptoService> providers) {
      super("SHA512/X931RSA", "SHA512withX931RSA", config, providers, null);
    }
  }

  public static class Md5WithRsa extends RsaSignature {
    public Md5WithRsa(CryptoProvider config, List<CryptoService> providers, CryptoModule module) {
      super("MD5/RSA", "MD5withRSA", config, providers, module);
    }
  }

  /**
   * Md5Sha1Signature uses this variant to sign its precomputed MD5 and SHA-1 pair.
   */
  public static class NoDigestRsa extends RsaSignature {
    public NoDigestRsa(CryptoProvider config, List<CryptoService> providers, CryptoModule module) {
      super("NoDigest/RSA", "NONEwithRSA", config, providers, module);
    }
  }

  public static class NoDigestX931RsaSha1 extends RsaSignature {
    public NoDigestX931RsaSha1(CryptoProvider config, List<CryptoService> providers) {
      super("NoDigest/X931RSA/SHA1", "NONEwithX931RSAwithSHA1", config, providers, null);
    }
  }

  public static class NoDigestX931RsaSha224 extends RsaSignature {
    public NoDigestX931RsaSha224(CryptoProvider config, List<CryptoService> providers) {
      super("NoDigest/X931RSA/SHA224", "NONEwithX931RSAwithSHA224", config, providers, null);
    }
  }

  public static class NoDigestX931RsaSha256 extends RsaSignature {
    public NoDigestX931RsaSha256(CryptoProvider config, List<CryptoService> providers) {
      super("NoDigest/X931RSA/SHA256", "NONEwithX931RSAwithSHA256", config, providers, null);
    }
  }

  public static class NoDigestX931RsaSha384 extends RsaSignature {
    public NoDigestX931RsaSha384(CryptoProvider config, List<CryptoService> providers) {
      super("NoDigest/X931RSA/SHA384", "NONEwithX931RSAwithSHA384", config, providers, null);
    }
  }

  public static class NoDigestX931RsaSha512 extends RsaSignature {
    public NoDigestX931RsaSha512(CryptoProvider config, List<CryptoService> providers) {
      super("NoDigest/X931RSA/SHA512", "NONEwithX931RSAwithSHA512", config, providers, null);
    }
  }

  public static class Sha1Rsa extends RsaSignature {
    public Sha1Rsa(CryptoProvider config, List<CryptoService> providers, CryptoModule module) {
      super("SHA1/RSA", "SHA1withRSA", config, providers, module);
    }
  }

  public static class Sha1X931Rsa extends RsaSignature {
    public Sha1X931Rsa(CryptoProvider config, List<CryptoService> providers) {
      super("SHA1/X931RSA", "SHA1withX931RSA", config, providers, null);
    }
  }

  public static class Sha224Rsa extends RsaSignature {
    public Sha224Rsa(CryptoProvider config, List<CryptoService> providers) {
      super("SHA224/RSA", "SHA224withRSA", config, providers, null);
    }
  }

  public static class Sha224X931Rsa extends RsaSignature {
    public Sha224X931Rsa(CryptoProvider config, List<CryptoService> providers) {
      super("SHA224/X931RSA", "SHA224withX931RSA", config, providers, null);
    }
  }

  public static class Sha256Rsa extends RsaSignature {
    public Sha256Rsa(CryptoProvider config, List<CryptoService> providers, CryptoModule module) {
      super("SHA256/RSA", "SHA256withRSA", config, providers, module);
    }
  }

  public static class Sha256X931Rsa extends RsaSignature {
    public Sha256X931Rsa(CryptoProvider config, List<CryptoService> providers) {
      super("SHA256/X931RSA", "SHA256withX931RSA", config, providers, null);
    }
  }

  public static class Sha384Rsa extends RsaSignature {
    public Sha384Rsa(CryptoProvider config, List<CryptoService> providers, CryptoModule module) {
      super("SHA384/RSA", "SHA384withRSA", config, providers, module);
    }
  }

  /**
   * Same names and spec as Sha1RsaPssDefault, which is the class applyPssSpec builds for this
   * digest combination.
   */
  public static class Sha1RsaPssMgf1 extends AbstractRsaPssSignature {
    public Sha1RsaPssMgf1(CryptoProvider config, List<CryptoService> providers) {
      super("SHA1/RSAPSS/MGF1/SHA1", "SHA1withRSAandMGF1", "SHA1", config, providers);
      pssSpec = new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  /**
   * The generic RSASSA-PSS: starts as SHA-1 with MGF1 SHA-1; a PSSParameterSpec switches it to
   * another digest through applyPssSpec.
   */
  public static class RsaSsaPss extends AbstractRsaPssSignature {
    public RsaSsaPss(CryptoProvider config, List<CryptoService> providers) {
      super(PSS_ALGORITHM_NAME, PSS_ALGORITHM_TITLE, "SHA1", config, providers);
      pssSpec = new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  /**
   * Instance created by applyPssSpec when a generic RSASSA-PSS object is given a SHA-1 digest with
   * MGF1 over SHA-1.
   */
  public static class Sha1RsaPssDefault extends AbstractRsaPssSignature {
    public Sha1RsaPssDefault(CryptoProvider config, List<CryptoService> providers) {
      super("SHA1/RSAPSS/MGF1/SHA1", "SHA1withRSAandMGF1", "SHA1", config, providers);
      pssSpec = new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class Sha224RsaPssMgf1 extends AbstractRsaPssSignature {
    public Sha224RsaPssMgf1(CryptoProvider config, List<CryptoService> providers) {
      // Each named PSS class passes its digest as hash, used for the default salt length, and sets
      // pssSpec to that same digest for both the message and MGF1.
      super("SHA224/RSAPSS/MGF1/SHA224", "SHA224withRSAandMGF1", "SHA224", config, providers);
      pssSpec = new PSSParameterSpec("SHA-224", "MGF1", new MGF1ParameterSpec("SHA-224"),
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class Sha256RsaPssMgf1 extends AbstractRsaPssSignature {
    public Sha256RsaPssMgf1(CryptoProvider config, List<CryptoService> providers) {
      super("SHA256/RSAPSS/MGF1/SHA256", "SHA256withRSAandMGF1", "SHA256", config, providers);
      pssSpec = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class Sha384RsaPssMgf1 extends AbstractRsaPssSignature {
    public Sha384RsaPssMgf1(CryptoProvider config, List<CryptoService> providers) {
      super("SHA384/RSAPSS/MGF1/SHA384", "SHA384withRSAandMGF1", "SHA384", config, providers);
      pssSpec = new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class Sha512RsaPssMgf1 extends AbstractRsaPssSignature {
    public Sha512RsaPssMgf1(CryptoProvider config, List<CryptoService> providers) {
      super("SHA512/RSAPSS/MGF1/SHA512", "SHA512withRSAandMGF1", "SHA512", config, providers);
      pssSpec = new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class Sha512224RsaPssMgf1 extends AbstractRsaPssSignature {
    public Sha512224RsaPssMgf1(CryptoProvider config, List<CryptoService> providers) {
      super("SHA512-224/RSAPSS/MGF1/SHA512-224", "SHA512-224withRSAandMGF1",
              "SHA512-224", config, providers);
      // sameParams removes hyphens from message digest names, so this spec's digest compares as
      // SHA512224.
      pssSpec = new PSSParameterSpec("SHA512-224", "MGF1", new MGF1ParameterSpec("SHA512-224"),
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class Sha512256RsaPssMgf1 extends AbstractRsaPssSignature {
    public Sha512256RsaPssMgf1(CryptoProvider config, List<CryptoService> providers) {
      super("SHA512-256/RSAPSS/MGF1/SHA512-256", "SHA512-256withRSAandMGF1",
              "SHA512-256", config, providers);
      pssSpec = new PSSParameterSpec("SHA512-256", "MGF1", new MGF1ParameterSpec("SHA512-256"),
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class NoDigestRsaPssSha1 extends AbstractRsaPssSignature {
    public NoDigestRsaPssSha1(CryptoProvider config, List<CryptoService> providers) {
      // NoDigest variants pass NONE as hash and None as message digest, so only the MGF1 digest
      // tells them apart.
      super("NODIGEST/RSAPSS/MGF1/SHA1", "NONEwithRSAPSSwithSHA1", "NONE", config, providers);
      pssSpec = new PSSParameterSpec("None", "MGF1", MGF1ParameterSpec.SHA1,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class NoDigestRsaPssSha224 extends AbstractRsaPssSignature {
    public NoDigestRsaPssSha224(CryptoProvider config, List<CryptoService> providers) {
      super("NODIGEST/RSAPSS/MGF1/SHA224", "NONEwithRSAPSSwithSHA224", "NONE", config, providers);
      pssSpec = new PSSParameterSpec("None", "MGF1", new MGF1ParameterSpec("SHA-224"),
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class NoDigestRsaPssSha256 extends AbstractRsaPssSignature {
    public NoDigestRsaPssSha256(CryptoProvider config, List<CryptoService> providers) {
      super("NODIGEST/RSAPSS/MGF1/SHA256", "NONEwithRSAPSSwithSHA256", "NONE", config, providers);
      pssSpec = new PSSParameterSpec("None", "MGF1", MGF1ParameterSpec.SHA256,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class NoDigestRsaPssSha384 extends AbstractRsaPssSignature {
    public NoDigestRsaPssSha384(CryptoProvider config, List<CryptoService> providers) {
      super("NODIGEST/RSAPSS/MGF1/SHA384", "NONEwithRSAPSSwithSHA384", "NONE", config, providers);
      pssSpec = new PSSParameterSpec("None", "MGF1", MGF1ParameterSpec.SHA384,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class NoDigestRsaPssSha512 extends AbstractRsaPssSignature {
    public NoDigestRsaPssSha512(CryptoProvider config, List<CryptoService> providers) {
      super("NODIGEST/RSAPSS/MGF1/SHA512", "NONEwithRSAPSSwithSHA512", "NONE", config, providers);
      pssSpec = new PSSParameterSpec("None", "MGF1", MGF1ParameterSpec.SHA512,
              PSSParameterSpec.DEFAULT.getSaltLength(),
              PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class NoDigestRsaPssSha512224 extends AbstractRsaPssSignature {
    public NoDigestRsaPssSha512224(CryptoProvider config, List<CryptoService> providers) {
      super("NODIGEST/RSAPSS/MGF1/SHA512-224", "NONEwithRSAPSSwithSHA512-224", "NONE", config, providers);
      pssSpec = new PSSParameterSpec("None", "MGF1", new MGF1ParameterSpec("SHA512-224"),
              PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  public static class NoDigestRsaPssSha512256 extends AbstractRsaPssSignature {
    public NoDigestRsaPssSha512256(CryptoProvider config, List<CryptoService> providers) {
      super("NODIGEST/RSAPSS/MGF1/SHA512-256", "NONEwithRSAPSSwithSHA512-256", "NONE", config, providers);
      pssSpec = new PSSParameterSpec("None", "MGF1", new MGF1ParameterSpec("SHA512-256"),
              PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
    }
  }

  /**
   * Shared base of the PSS variants: holds the current PSSParameterSpec and the pending
   * AlgInputParams, checks or adopts incoming specs, and reports them back.
   */
  public abstract static class AbstractRsaPssSignature extends RsaSignature {
    /**
     * Set by every subclass constructor right after super; replaced by engineSetParameter,
     * applyPssSpec and a successful engineGetParameters.
     */
    PSSParameterSpec pssSpec;
    /**
     * Digest label passed to SaltLengths.forDigest when no salt length was stored; copied from the
     * replacement in applyPssSpec.
     */
    String hashName;
    /**
     * Created lazily by createInputParams and replaced by a fresh object at each
     * engineSetParameter call that gets past the null and TlsSpecMarker checks, so earlier
     * settings are dropped.
     */
    private AlgInputParams inputParams;
    /**
     * Kept so applyPssSpec can construct a replacement variant with the same provider list.
     */
    private List<CryptoService> providers;

    public AbstractRsaPssSignature(String jsafeName, String javaName, String hash, CryptoProvider config, List<CryptoService> providers) {
      super(jsafeName, javaName, config, providers, null);
      hashName = hash;
      this.providers = providers;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
      AlgorithmParameters pss = null;
      // Any exception in this block, including a ClassCastException from the casts or a missing
      // PSS provider, makes the method return null instead of throwing.
      try {
        // The provider is chosen by ProviderSelector.select from config and the providers of this
        // module.
        List allProviders = DigestFactory.providersOf(module);
        pss = AlgorithmParameters.getInstance("PSS",
                com.rsa.jsafe.provider.ProviderSelector.select(config, allProviders));
        // Reads what engineSetParameter stored; if it never ran, this is a new object from the
        // module.
        AlgInputParams inputParams = createInputParams();
        byte[] salt = (byte[]) inputParams.get("salt");
        // The trailer field defaults to TRAILER_FIELD_BC (1) unless a tfOption was stored.
        int trailerField = PSSParameterSpec.TRAILER_FIELD_BC;
        Integer field = (Integer) inputParams.get("tfOption");
        if (field != null) {
          trailerField = field.intValue();
        }
        int saltLen;
        Integer len = (Integer) inputParams.get("saltLen");
        if (len != null) {
          saltLen = len.intValue();
        } else {
          // Fallback when no saltLen was stored, for example when only an explicit salt came in
          // through the jsafe spec.
          saltLen = SaltLengths.forDigest(this.hashName);
        }
        com.rsa.jsafe.provider.PSSParameterSpec paramSpec;
        // An explicit salt takes precedence over a length when building the jsafe spec.
        if (salt != null) {
          paramSpec = new com.rsa.jsafe.provider.PSSParameterSpec(salt, trailerField);
        } else {
          paramSpec = new com.rsa.jsafe.provider.PSSParameterSpec(saltLen, trailerField);
        }
        // The stored pssSpec is rebuilt with the current digest and MGF settings but the resolved
        // salt length and trailer field, so reading the parameters also updates this field.
        String da = pssSpec.getDigestAlgorithm();
        String ma = pssSpec.getMGFAlgorithm();
        AlgorithmParameterSpec mgfParams = pssSpec.getMGFParameters();
        pssSpec = new PSSParameterSpec(da, ma, mgfParams, saltLen, trailerField);

        // The rebuilt JCE spec is attached to the jsafe spec before the AlgorithmParameters object
        // is initialized from it.
        paramSpec.setJCEParameters(pssSpec);
        pss.init(paramSpec);
      } catch (Exception e) {
        return null;
      }
      return pss;
    }

    /**
     * Switches this instance to the named variant whose digest, MGF and MGF digest match the spec;
     * returns false without change when the spec already matches the current one, true after
     * switching.
     */
    private boolean applyPssSpec(PSSParameterSpec pssSpec) throws InvalidAlgorithmParameterException {
      if (matchesCurrent(pssSpec)) {
        return false;
      }

      // Builds the lookup key by removing hyphens and then turning slashes into hyphens in both
      // digest names: SHA-256 with MGF1 over SHA-256 gives SHA256/RSAPSS/MGF1/SHA256, and
      // SHA-512/224 becomes SHA512-224. The MGF parameters must be an MGF1ParameterSpec or the
      // cast throws.
      final String name = pssSpec.getDigestAlgorithm().replace("-", "").replace("/", "-") + "/RSAPSS" + "/" + pssSpec.getMGFAlgorithm() + "/" + ((MGF1ParameterSpec)pssSpec.getMGFParameters()).getDigestAlgorithm().replace("-", "").replace("/", "-");
      AbstractRsaPssSignature sigSpi;

      switch (name) {
        case PSS_ALGORITHM_NAME:
          sigSpi = new Sha1RsaPssDefault(config, providers);
          break;
        case "SHA224/RSAPSS/MGF1/SHA224":
          sigSpi = new Sha224RsaPssMgf1(config, providers);
          break;
        case "SHA256/RSAPSS/MGF1/SHA256":
          sigSpi = new Sha256RsaPssMgf1(config, providers);
          break;
        case "SHA384/RSAPSS/MGF1/SHA384":
          sigSpi = new Sha384RsaPssMgf1(config, providers);
          break;
        case "SHA512/RSAPSS/MGF1/SHA512":
          sigSpi = new Sha512RsaPssMgf1(config, providers);
          break;
        case "SHA512-224/RSAPSS/MGF1/SHA512-224":
          sigSpi = new Sha512224RsaPssMgf1(config, providers);
          break;
        case "SHA512-256/RSAPSS/MGF1/SHA512-256":
          sigSpi = new Sha512256RsaPssMgf1(config, providers);
          break;
        default:
          // Any other combination is rejected, the None digest of the NoDigest variants included.
          throw new InvalidAlgorithmParameterException("Unsupported " + PSS_ALGORITHM_TITLE + " signature algorithm: " + name);
      }

      // This object takes over the temporary instance's signature object, hash label, spec and
      // algorithm, and its state is set to UNINITIALIZED because the signature object it held
      // before has been replaced.
      signature = sigSpi.signature;
      hashName = sigSpi.hashName;
      this.pssSpec = sigSpi.pssSpec;
      algorithm = sigSpi.algorithm;
      state = UNINITIALIZED;

      return true;
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
      // A null spec leaves every setting as it was.
      if (params == null) {
        return;
      }

      // A TlsSpecMarker only resets state; the stored inputParams object is kept.
      if(params instanceof TlsSpecMarker) {
        resetState();
        return;
      }

      inputParams = module.newAlgInputParams();
      // test that it is a PSSParameterSpec
      if (params instanceof PSSParameterSpec) {
        PSSParameterSpec p = (PSSParameterSpec) params;
        // For the generic variant, a spec that differs from the current one switches the instance,
        // and an unsupported digest combination throws from applyPssSpec.
        if (getAlgorithm().contains(PSS_ALGORITHM_TITLE)) {
          applyPssSpec(p);
        } else {
          // A named variant accepts only the default spec (SHA-1 digest with MGF1 over SHA-1) or
          // the one it already uses. Salt length and trailer field are not part of this check.
          // In the VERIFY state the check is skipped.
          if (state != VERIFY && !matchesDefault(p) && !matchesCurrent(p)) {
            throw new InvalidAlgorithmParameterException(describeMismatch(p));
          }
        }
        // A negative salt length leaves saltLen unset, so engineGetParameters falls back to the
        // digest's default.
        if (p.getSaltLength() >= 0) {
          inputParams.set("saltLen", p.getSaltLength());
          inputParams.set("userSpecified", Boolean.TRUE);
        }
        inputParams.set("tfOption", p.getTrailerField());
        // A named variant keeps its own digests when it takes the default spec.
        if (getAlgorithm().contains(PSS_ALGORITHM_TITLE) || matchesCurrent(p)) {
          pssSpec = p;
        }
        // The generic variant returns here, before reInit; named variants go on to pass the new
        // values to the signature object.
        if(getAlgorithm().contains(PSS_ALGORITHM_TITLE)) {
          return;
        }
      } else if (params instanceof com.rsa.jsafe.provider.PSSParameterSpec) {
        com.rsa.jsafe.provider.PSSParameterSpec p = (com.rsa.jsafe.provider.PSSParameterSpec) params;
        // The trailer field is always stored; an explicit salt wins over a salt length, and a
        // negative length with no salt stores neither.
        byte[] salt = p.getSalt();
        int saltLength = p.getSaltLength();
        int tf = p.getTrailerField();
        inputParams.set("tfOption", tf);
        if (salt != null) {
          inputParams.set("salt", salt);
          inputParams.set("userSpecified", Boolean.TRUE);
        } else if (saltLength >= 0) {
          inputParams.set("saltLen", saltLength);
          inputParams.set("userSpecified", Boolean.TRUE);
        }
        if(getAlgorithm().contains(PSS_ALGORITHM_TITLE)) {
          // For the generic variant the embedded JCE spec picks the digests: if it causes a
          // switch, that spec is adopted and reInit is skipped; otherwise execution falls through
          // to reInit.
          if(applyPssSpec(p.getJCEParameters())) {
            pssSpec = p.getJCEParameters();
            return;
          }
        }
      } else {
        throw new InvalidAlgorithmParameterException("Invalid parameters for RSA PSS.");
      }
      try {
        // Passes the stored values to the signature object; an IllegalStateException is swallowed,
        // which leaves them only in inputParams, where engineGetParameters can still read them.
        signature.reInit(inputParams);
      } catch (IllegalStateException e) {
        // ignored
      }
    }

    /**
     * Builds the message for a named variant that rejects a spec, listing the current and
     * requested digest, MGF and MGF digest on separate lines; the casts assume MGF1 parameters on
     * both specs.
     */
    private String describeMismatch(PSSParameterSpec spec) {
      final String curDigest = pssSpec.getDigestAlgorithm();
      final String digest = spec.getDigestAlgorithm();
      final String curMgf = pssSpec.getMGFAlgorithm();
      final String mgf = spec.getMGFAlgorithm();
      final String curMgfDigest = ((MGF1ParameterSpec) pssSpec.getMGFParameters()).getDigestAlgorithm();
      final String mgfDigest = ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm();
      return String.format("Invalid parameters: Inconsistent digest or MGF specified.\n" +
              "\tCurrent Digest: %s Specified: %s.\n" +
              "\tCurrent MGF: %s Specified: %s.\n" +
              "\tCurrent MGF Digest: %s Specified: %s",
              curDigest, digest, curMgf, mgf, curMgfDigest, mgfDigest);
    }

    /**
     * True when the spec uses the same digests as PSSParameterSpec.DEFAULT (SHA-1, and MGF1 over
     * SHA-1), whatever its salt length or trailer field.
     */
    private boolean matchesDefault(PSSParameterSpec pssSpec) {
      return sameParams(PSSParameterSpec.DEFAULT, pssSpec);
    }

    /**
     * Compares against this instance's current pssSpec, using the same rules as matchesDefault.
     */
    private boolean matchesCurrent(PSSParameterSpec pssSpec) {
      return sameParams(this.pssSpec, pssSpec);
    }

    /**
     * Message digest names compare ignoring case and hyphens, so SHA-256 equals sha256. The MGF
     * name ignores case only. The MGF1 digest names ignore case but not hyphens, so SHA-256 and
     * SHA256 differ there. Salt length and trailer field are not compared.
     */
    private boolean sameParams(PSSParameterSpec defaultPss, PSSParameterSpec pssSpec) {
      boolean sameDigests, sameMgfs, sameDigestings;

      sameDigests = defaultPss.getDigestAlgorithm().replace("-", "").equalsIgnoreCase(pssSpec.getDigestAlgorithm().replace("-", ""));
      sameMgfs = defaultPss.getMGFAlgorithm().equalsIgnoreCase(pssSpec.getMGFAlgorithm());
      MGF1ParameterSpec mgf1ParameterSpec = (MGF1ParameterSpec)defaultPss.getMGFParameters();
      MGF1ParameterSpec mgf1ParameterSpec2 = (MGF1ParameterSpec)pssSpec.getMGFParameters();
      sameDigestings = mgf1ParameterSpec.getDigestAlgorithm().equalsIgnoreCase(mgf1ParameterSpec2.getDigestAlgorithm());

      return sameDigests & sameMgfs & sameDigestings;
    }

    @Override
    AlgInputParams createInputParams() {
      if (inputParams == null) {
        inputParams = module.newAlgInputParams();
      }
      return inputParams;
    }
  }
}
