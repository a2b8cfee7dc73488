import com.rsa.cryptoj.signature.CryptoProvider;
import com.rsa.cryptoj.signature.FipsModule;

import java.security.Security;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import sun.security.internal.spec.TlsMasterSecretParameterSpec;
import sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

/**
 * Registers the provider and uses it as any JCA provider.
 */
public class Example {

  @SuppressWarnings("deprecation")
  public static void main(String[] args) throws Exception {
    CryptoProvider provider = new CryptoProvider();
    Security.addProvider(provider);
    System.out.println("Provider " + provider.getName() + " over crypto module "
        + FipsModule.getModuleConfig().getVersionDouble());

    // A TLS 1.2 master secret from a fresh RSA premaster secret.
    KeyGenerator premasterGenerator = KeyGenerator.getInstance("TlsRsaPremasterSecret", provider);
    premasterGenerator.init(new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0303));
    SecretKey premaster = premasterGenerator.generateKey();
    KeyGenerator masterGenerator = KeyGenerator.getInstance("TlsMasterSecret", provider);
    masterGenerator.init(new TlsMasterSecretParameterSpec(premaster, 3, 3, new byte[32],
        new byte[32], "SHA-256", 32, 64));
    System.out.println("TLS 1.2 master secret: "
        + masterGenerator.generateKey().getEncoded().length + " bytes");
  }
}
