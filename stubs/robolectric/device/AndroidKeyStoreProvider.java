/*
 * Stand-in for the device's Android Keystore, which the JVM under Robolectric lacks: a security
 * provider named AndroidKeyStore with what the app calls of it. Its KeyPairGenerator makes an EC
 * pair for a KeyGenParameterSpec and keeps it under the spec's alias; a StrongBox request fails as
 * on a device without StrongBox. Its KeyStore gives the kept pair's certificate and private-key
 * entry. AppHost installs it, as the device has it.
 */
package device;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  private final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

  private AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Stand-in for the device's Android Keystore");
    putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Store(keys);
      }
    });
    // Only EC pairs can be made here; the device's AndroidKeyStore also generates RSA pairs.
    putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Generator(keys);
      }
    });
  }

  /** Installs an empty keystore, as on a device where the app has made no key yet. */
  public static void install() {
    Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  private static final class Generator extends KeyPairGeneratorSpi {
    private final Map<String, KeyPair> keys;
    private KeyGenParameterSpec spec;

    Generator(Map<String, KeyPair> keys) {
      this.keys = keys;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public KeyPair generateKeyPair() {
      if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("no StrongBox on this device");
      try {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        // The pair is made in software by the JVM's EC provider, so its private key can be
        // exported, unlike the device's hardware-kept key; a spec without an algorithm parameter
        // spec fails here, where the device picks a default curve.
        ec.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = ec.generateKeyPair();
        keys.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static final class Store extends KeyStoreSpi {
    private final Map<String, KeyPair> keys;

    Store(Map<String, KeyPair> keys) {
      this.keys = keys;
    }

    /**
     * Any stream is accepted here; the device's keystore refuses a non-null one.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = keys.get(alias);
      return pair == null ? null : new KeyCertificate(pair.getPublic());
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      KeyPair pair = keys.get(alias);
      if (pair == null) return null;
      return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {new KeyCertificate(pair.getPublic())});
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = keys.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // The device's keystore also imports keys given with setEntry; this stub refuses every
      // import.
      throw new UnsupportedOperationException("keys are only generated");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are only generated");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("keys are only generated");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      keys.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the keystore lives on the device");
    }
  }

  /** The certificate the keystore keeps for a key: here it only carries the public key. */
  private static final class KeyCertificate extends Certificate {
    private final PublicKey publicKey;

    KeyCertificate(PublicKey publicKey) {
      super("X.509");
      this.publicKey = publicKey;
    }

    @Override
    public byte[] getEncoded() {
      // getEncoded gives the bare public key rather than a certificate's DER, and verify always
      // throws, whereas the device keeps a self-signed X.509 certificate for each generated key.
      return publicKey.getEncoded();
    }

    @Override
    public void verify(PublicKey key) {
      throw new UnsupportedOperationException("not signed");
    }

    @Override
    public void verify(PublicKey key, String sigProvider) {
      throw new UnsupportedOperationException("not signed");
    }

    @Override
    public String toString() {
      return "certificate of " + publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
      return publicKey;
    }
  }
}
