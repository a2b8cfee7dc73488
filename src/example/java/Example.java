/*
 * Registers CryptoProvider, then runs three checks through it and prints each result: an RSA
 * signature made and verified, a PKCS #12 key store written by keytool and round-tripped through
 * the provider's key store, and a TLS 1.2 master secret derived from a generated premaster secret.
 * The provider must be registered before the later getInstance calls, and keytool must finish
 * before its file is read.
 */
import com.rsa.cryptoj.signature.CryptoProvider;
import com.rsa.cryptoj.signature.FipsModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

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

    // Sign a message with a fresh RSA key and verify the signature.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // CryptoProvider registers no KeyPairGenerator, so the key pair comes from another registered
    // provider; only the Signature lookups name this provider explicitly.
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    byte[] message = "Hello, provider".getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA", provider);
    signer.initSign(keys.getPrivate());
    signer.update(message);
    byte[] signature = signer.sign();
    Signature verifier = Signature.getInstance("SHA256withRSA", provider);
    verifier.initVerify(keys.getPublic());
    verifier.update(message);
    System.out.println("SHA256withRSA signature verifies: " + verifier.verify(signature));

    // A key with its self-signed certificate, made by the JDK's keytool, stored in a PKCS #12
    // key store of the provider and loaded back.
    char[] password = "changeit".toCharArray();
    // createTempFile gives a unique path, and the empty file is deleted so that keytool creates
    // the key store there itself.
    File file = File.createTempFile("example", ".p12");
    file.delete();
    // waitFor blocks until keytool exits, so the file is written before it is opened; inheritIO
    // sends keytool's messages to this process's console.
    new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keyalg", "RSA", "-alias", "key", "-dname", "CN=Example", "-storepass", "changeit",
        "-keystore", file.getPath()).inheritIO().start().waitFor();
    KeyStore store = KeyStore.getInstance("PKCS12", provider);
    try (InputStream in = new FileInputStream(file)) {
      store.load(in, password);
    }
    file.delete();
    // Storing to memory and loading into a second instance checks that the provider can read back
    // what it writes itself, not only what keytool wrote.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, password);
    KeyStore loaded = KeyStore.getInstance("PKCS12", provider);
    loaded.load(new ByteArrayInputStream(out.toByteArray()), password);
    System.out.println("Key store: " + loaded.getKey("key", password).getAlgorithm()
        + " key with certificate "
        + ((X509Certificate) loaded.getCertificate("key")).getSubjectX500Principal());

    // A TLS 1.2 master secret from a fresh RSA premaster secret.
    KeyGenerator premasterGenerator = KeyGenerator.getInstance("TlsRsaPremasterSecret", provider);
    premasterGenerator.init(new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0303));
    SecretKey premaster = premasterGenerator.generateKey();
    KeyGenerator masterGenerator = KeyGenerator.getInstance("TlsMasterSecret", provider);
    // Version 3.3 means TLS 1.2; both randoms are 32 zero bytes, and the PRF uses SHA-256 with a
    // 32-byte hash length and a 64-byte block size.
    masterGenerator.init(new TlsMasterSecretParameterSpec(premaster, 3, 3, new byte[32],
        new byte[32], "SHA-256", 32, 64));
    System.out.println("TLS 1.2 master secret: "
        + masterGenerator.generateKey().getEncoded().length + " bytes");
  }
}
