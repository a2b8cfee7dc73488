import com.rsa.cryptoj.signature.CryptoProvider;
import com.rsa.cryptoj.signature.FipsModule;

import java.security.Security;

/**
 * Registers the provider and uses it as any JCA provider.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    CryptoProvider provider = new CryptoProvider();
    Security.addProvider(provider);
    System.out.println("Provider " + provider.getName() + " over crypto module "
        + FipsModule.getModuleConfig().getVersionDouble());
  }
}
