// Stand-in for the device's AndroidKeyStore AES KeyGenerator: a plain AES key, kept under the KeyGenParameterSpec's alias.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreKeyGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
        throw new IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }
        this.spec = (KeyGenParameterSpec) params;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        throw new IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null) {
            throw new IllegalStateException("not initialised");
        }
        byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
        random.nextBytes(bytes);
        // Unlike the device's keystore keys, this key's getEncoded gives its bytes, and the spec's
        // purposes and block modes never limit its use.
        SecretKey key = new SecretKeySpec(bytes, "AES");
        AndroidKeyStoreProvider.KEYS.put(spec.getKeystoreAlias(), key);
        return key;
    }
}
