// Stand-in for strongSwan's "LocalCertificateStore" key store: CA certificates kept as files in the app's files dir.
package org.strongswan.android.security;

import org.strongswan.android.logic.StrongSwanApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Every certificate is stored under "local:" + the hex SHA-1 of its encoding, whatever alias the
 * caller passes, so the same certificate always gets the same alias.
 */
public class LocalCertificateStore extends KeyStoreSpi {
    private static final String ALIAS_PREFIX = "local:";

    private static File getDir() {
        File dir = new File(StrongSwanApplication.getContext().getFilesDir(), "local_certificates");
        dir.mkdirs();
        return dir;
    }

    private static String aliasOf(Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder(ALIAS_PREFIX);
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static File fileOf(String alias) {
        if (alias == null || !alias.startsWith(ALIAS_PREFIX)) {
            return null;
        }
        return new File(getDir(), alias.substring(ALIAS_PREFIX.length()));
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        getDir();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try (OutputStream out = new FileOutputStream(fileOf(aliasOf(cert)))) {
            out.write(cert.getEncoded());
        } catch (IOException | CertificateEncodingException | NoSuchAlgorithmException e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            String alias = aliasOf(cert);
            return engineContainsAlias(alias) ? alias : null;
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        File file = fileOf(alias);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        } catch (IOException | CertificateException e) {
            return null;
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        List<String> aliases = new ArrayList<>();
        String[] names = getDir().list();
        if (names != null) {
            for (String name : names) {
                aliases.add(ALIAS_PREFIX + name);
            }
        }
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        File file = fileOf(alias);
        return file != null && file.isFile();
    }

    @Override
    public int engineSize() {
        return Collections.list(engineAliases()).size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        File file = fileOf(alias);
        if (file != null) {
            file.delete();
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        File file = fileOf(alias);
        return file != null && file.isFile() ? new Date(file.lastModified()) : null;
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
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("LocalCertificateStore holds certificates only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("LocalCertificateStore holds certificates only");
    }
}
