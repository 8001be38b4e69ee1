/*
 * Stand-in for the device's certificate installer service, which is part of the device and can't
 * be had here. It keeps everything in memory: CA certificates per named store, client
 * certificates, private keys and the keystore password.
 */
package com.symbol.osx.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertInstallerService extends Service {
    /** The keystore password last accepted; null until one is. */
    public String keystorePassword;
    private final Map<String, Map<String, Certificate>> caStores = new HashMap<>();
    private final Map<String, Certificate> clientCertificates = new HashMap<>();
    private final Map<String, Key> privateKeys = new HashMap<>();

    private final ICertInstallerService.Stub binder = new ICertInstallerService.Stub() {
        @Override
        public boolean setAndroidKeyStorePassword(String password) {
            if (password == null || password.isEmpty()) {
                return false;
            }
            keystorePassword = password;
            return true;
        }

        @Override
        public boolean installCACertificate(String alias, byte[] cert, String store) {
            return put(caStore(store), alias, cert);
        }

        @Override
        public List<String> getCACertificateList(String store) {
            return new ArrayList<>(caStore(store).keySet());
        }

        @Override
        public byte[] getCACertificateInfo(String alias, String store) {
            return encoded(caStore(store).get(alias));
        }

        @Override
        public boolean installClientCertificate(String alias, byte[] cert) {
            return put(clientCertificates, alias, cert);
        }

        @Override
        public List<String> getClientCertificateList() {
            return new ArrayList<>(clientCertificates.keySet());
        }

        @Override
        public byte[] getClientCertificateInfo(String alias) {
            return encoded(clientCertificates.get(alias));
        }

        @Override
        public int installClientCertificatesFromKeyStore(byte[] keystore, String password, String type) {
            return installFromKeyStore(keystore, password, type, false);
        }

        @Override
        public int installPrivateKeysFromKeyStore(byte[] keystore, String password, String type) {
            return installFromKeyStore(keystore, password, type, true);
        }

        @Override
        public boolean removeCACertificate(String alias, String store) {
            return caStore(store).remove(alias) != null;
        }

        @Override
        public boolean removeClientCertificate(String alias) {
            return clientCertificates.remove(alias) != null;
        }

        @Override
        public boolean removePrivateKey(String alias) {
            return privateKeys.remove(alias) != null;
        }
    };

    private Map<String, Certificate> caStore(String store) {
        return caStores.computeIfAbsent(store, s -> new HashMap<>());
    }

    /**
     * Installs the keystore's private keys, or else its certificates, under its aliases and
     * answers how many; 0 when it doesn't load.
     */
    private int installFromKeyStore(byte[] bytes, String password, String type, boolean keys) {
        int count = 0;
        try {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(new ByteArrayInputStream(bytes), password.toCharArray());
            for (String alias : Collections.list(ks.aliases())) {
                if (keys && ks.isKeyEntry(alias)) {
                    privateKeys.put(alias, ks.getKey(alias, password.toCharArray()));
                    count++;
                } else if (!keys && ks.getCertificate(alias) != null) {
                    clientCertificates.put(alias, ks.getCertificate(alias));
                    count++;
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return count;
    }

    /** Parses the bytes as an X.509 certificate, PEM or DER; false when they don't parse. */
    private static boolean put(Map<String, Certificate> store, String alias, byte[] bytes) {
        try {
            store.put(alias, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] encoded(Certificate cert) {
        try {
            return cert == null ? null : cert.getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
