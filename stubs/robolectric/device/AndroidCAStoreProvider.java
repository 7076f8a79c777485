/*
 * Stand-in for the device's system CA store, which the JVM under Robolectric lacks: a security
 * provider named AndroidCAStore whose KeyStore lists the CA certificates that this machine trusts
 * (those its default trust manager accepts), each under its own alias. It is read only. AppHost
 * installs it, as the device has it.
 */
package device;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class AndroidCAStoreProvider extends Provider {
  public static final String NAME = "AndroidCAStore";

  private AndroidCAStoreProvider() {
    super(NAME, "1.0", "Stand-in for the device's system CA store");
    putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Store();
      }
    });
  }

  public static void install() {
    Security.removeProvider(NAME);
    Security.addProvider(new AndroidCAStoreProvider());
  }

  private static final class Store extends KeyStoreSpi {
    private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();

    @Override
    public void engineLoad(InputStream stream, char[] password) {
      certificates.clear();
      try {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
          if (!(manager instanceof X509TrustManager)) continue;
          for (X509Certificate ca : ((X509TrustManager) manager).getAcceptedIssuers()) {
            // Aliases here are system:0, system:1 and so on, in the trust manager's order; the
            // device's store names each system CA after a hash of its subject and lists CAs the
            // user added under user:.
            certificates.put("system:" + certificates.size(), ca);
          }
        }
      } catch (Exception e) {
        throw new IllegalStateException("the machine's trusted certificates cannot be read", e);
      }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return certificates.get(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(certificates.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return certificates.size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return certificates.containsKey(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return false;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // The device's store gives the time the certificate's file was written; this stub always
      // gives null.
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      // The device's store returns the alias under which an equal certificate is kept; this stub
      // always gives null.
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException("the system CA store is read only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("the system CA store is read only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("the system CA store is read only");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      throw new UnsupportedOperationException("the system CA store is read only");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the system CA store lives on the device");
    }
  }
}
