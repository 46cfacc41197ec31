// Stand-in for the device's AndroidKeyStore KeyStore: the secret keys its KeyGenerator made, by alias.
package androidkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;

public class AndroidKeyStoreSpi extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
        return AndroidKeyStoreProvider.KEYS.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // Always null here, while the device's keystore gives the date each entry was made.
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof SecretKey)) {
            throw new KeyStoreException("only secret keys are kept here");
        }
        AndroidKeyStoreProvider.KEYS.put(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("encoded keys are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("certificates are not supported");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        AndroidKeyStoreProvider.KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(AndroidKeyStoreProvider.KEYS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return AndroidKeyStoreProvider.KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return AndroidKeyStoreProvider.KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return AndroidKeyStoreProvider.KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    /**
     * Writes nothing and returns, where the device's AndroidKeyStore throws
     * UnsupportedOperationException because it cannot be saved to a stream.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
}
