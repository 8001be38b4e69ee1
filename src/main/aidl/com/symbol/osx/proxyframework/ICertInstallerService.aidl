package com.symbol.osx.proxyframework;

/** The device's certificate installer, in the form CertManager calls it. */
interface ICertInstallerService {
    boolean setAndroidKeyStorePassword(String password);
    boolean installCACertificate(String alias, in byte[] cert, String store);
    List<String> getCACertificateList(String store);
    byte[] getCACertificateInfo(String alias, String store);
    boolean installClientCertificate(String alias, in byte[] cert);
    List<String> getClientCertificateList();
    byte[] getClientCertificateInfo(String alias);
    int installClientCertificatesFromKeyStore(in byte[] keystore, String password, String type);
    int installPrivateKeysFromKeyStore(in byte[] keystore, String password, String type);
    boolean removeCACertificate(String alias, String store);
    boolean removeClientCertificate(String alias);
    boolean removePrivateKey(String alias);
}
