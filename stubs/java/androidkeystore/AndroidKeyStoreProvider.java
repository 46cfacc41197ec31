// Stand-in for the device's "AndroidKeyStore" JCA provider (which Robolectric lacks): AES keys made and kept by alias, in memory.
package androidkeystore;

import java.security.Provider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * Register it as the device has it: Security.addProvider(new AndroidKeyStoreProvider()). Its
 * KeyStore type "AndroidKeyStore" holds the keys that its KeyGenerator "AES" makes from a
 * KeyGenParameterSpec, under the spec's alias, for the life of the process.
 */
public class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", AndroidKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", AndroidKeyStoreKeyGenerator.class.getName());
    }
}
