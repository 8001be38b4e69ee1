/*
 * Drives MxCertManagerService end to end: each test binds a fresh service through MxFrameworkHost,
 * sends wap-provisioningdoc requests through processXmlRequest as the framework caller, and checks
 * both the reply text and the installer's stores. A success echoes the request unchanged. A
 * failure turns the CertMgr characteristic into a characteristic-error with a desc and, where one
 * parm is to blame, turns that parm into a parm-error. The installer field reads the same stores
 * the service writes, so assertions on it show what a request actually installed or removed.
 */
package com.symbol.mxmf.csp.certmgr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.mxmf.MxFrameworkHost;
import com.symbol.osx.proxyframework.ICertInstallerService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class MxCertManagerServiceTest {
    /**
     * Passed with every request as the second argument to processXmlRequest.
     */
    private static final Map<String, String> CSP_INFO = Collections.singletonMap("RegisteredCsp", "1");
    private IMxFrameworkService framework;
    private ICertInstallerService installer;

    @Before
    public void bind() {
        framework = MxFrameworkHost.bind();
        installer = new ConnectToService(RuntimeEnvironment.getApplication()).getInstaller();
    }

    private static String path(String name) {
        // Relative to the working directory, so the tests must run from the project root.
        return new File("src/test/resources/certs/" + name).getAbsolutePath();
    }

    private static String request(String action, String... details) {
        // Values go in unescaped, so callers pass text without quotes or ampersands, or escape it
        // themselves. Example: request("2", "CertAlias", "ca") gives a CertMgr 4.2 characteristic
        // with CertAction 2 and a CertDetails characteristic holding one CertAlias parm.
        StringBuilder sb = new StringBuilder("<wap-provisioningdoc><characteristic type=\"CertMgr\" version=\"4.2\">"
                + "<parm name=\"CertAction\" value=\"" + action + "\"/><characteristic type=\"CertDetails\">");
        for (int i = 0; i < details.length; i += 2) {
            sb.append("<parm name=\"").append(details[i]).append("\" value=\"").append(details[i + 1]).append("\"/>");
        }
        return sb.append("</characteristic></characteristic></wap-provisioningdoc>").toString();
    }

    private String send(String request) throws Exception {
        return framework.processXmlRequest(request, CSP_INFO);
    }

    /** Sends the request and checks that it is answered with itself, as a success is. */
    private void succeeds(String action, String... details) throws Exception {
        String request = request(action, details);
        assertEquals(request, send(request));
    }

    private static String error(String desc) {
        // Only the opening tag, so contains() checks the desc whatever the body holds.
        return "<characteristic-error type=\"CertMgr\" version=\"4.2\" desc=\"" + desc + "\">";
    }

    private void installCa(String alias) throws Exception {
        // CertType 5 with CertMethod 2 reads the CA from the file path given in CertFileCA.
        succeeds("1", "CertAlias", alias, "CertType", "5", "CertMethod", "2", "CertFileCA", path("ca.pem"));
    }

    @Test
    public void callerOtherThanTheFrameworkIsRefused() throws Exception {
        // Uid 4242 maps to a package other than the framework's, so the request must be refused
        // and nothing may reach the KeyStore.
        ShadowBinder.setCallingUid(4242);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(4242, "com.example.other");
        String reply = send(request("1", "CertAlias", "myca", "CertType", "5", "CertMethod", "2", "CertFileCA", path("ca.pem")));
        assertTrue(reply, reply.contains(error("Caller is Unauthorized")));
        assertTrue(installer.getCACertificateList("KeyStore").isEmpty());
    }

    @Test
    public void versionQueryIsAnsweredWithTheVersionName() throws Exception {
        // The query carries no version, yet the answer adds version 4.2 and replaces the
        // parm-query with a parm holding the value.
        assertEquals("<wap-provisioningdoc><characteristic type=\"CertMgr\" version=\"4.2\"><parm name=\"Version\" value=\"1.0\"/>"
                + "</characteristic></wap-provisioningdoc>",
                send("<wap-provisioningdoc><characteristic type=\"CertMgr\"><parm-query name=\"Version\"/></characteristic></wap-provisioningdoc>"));
    }

    @Test
    public void newerDsdVersionIsRefused() throws Exception {
        // The same request at version 4.3 is refused with the desc. An unparsable 4.x gives a
        // characteristic-error with no desc, because startsWith requires > right after the
        // version.
        String reply = send(request("1").replace("4.2", "4.3"));
        assertTrue(reply, reply.contains("version=\"4.3\" desc=\"DSD Version is not correct\""));
        reply = send(request("1").replace("4.2", "4.x"));
        assertTrue(reply, reply.startsWith("<wap-provisioningdoc><characteristic-error type=\"CertMgr\" version=\"4.x\">"));
    }

    @Test
    public void initializeSetsTheKeystorePassword() throws Exception {
        // Action 4 with a KeystorePassword stores that password in the installer.
        succeeds("4", "KeystorePassword", "s3cret");
        assertEquals("s3cret", MxFrameworkHost.certInstaller.keystorePassword);
        // The action name Initialize with no KeystorePassword parm fails and leaves the earlier
        // password in place; an empty password fails as well.
        String reply = send(request("Initialize"));
        assertTrue(reply, reply.contains(error("Cannot Initialize Keystore")));
        assertEquals("s3cret", MxFrameworkHost.certInstaller.keystorePassword);
        reply = send(request("4", "KeystorePassword", ""));
        assertTrue(reply, reply.contains(error("Cannot Initialize Keystore")));
    }

    @Test
    public void installsCaCertificateFromFileAndInline() throws Exception {
        installCa("fromfile");
        String pem = new String(Files.readAllBytes(new File(path("ca.pem")).toPath()), UTF_8);
        // Install with no CertMethod takes the PEM text itself; its newlines are escaped by hand
        // because request does not escape.
        succeeds("Install", "CertAlias", "inline", "CertType", "5", "CertFileCA", pem.replace("\n", "&#10;"));
        // A CA install must land in both KeyStore and TrustedStore.
        for (String store : new String[] {"KeyStore", "TrustedStore"}) {
            assertTrue(installer.getCACertificateList(store).contains("fromfile"));
            assertTrue(installer.getCACertificateList(store).contains("inline"));
        }
    }

    @Test
    public void installsCertificateNotYetValidWithClockAdjusted() throws Exception {
        // With CertAdjustClock set to 1, the future.pem certificate installs into TrustedStore.
        succeeds("1", "CertAlias", "future", "CertType", "5", "CertMethod", "2", "CertFileCA", path("future.pem"), "CertAdjustClock", "1");
        assertTrue(installer.getCACertificateList("TrustedStore").contains("future"));
    }

    @Test
    public void installsClientCertificate() throws Exception {
        succeeds("1", "CertAlias", "client", "CertType", "6", "CertMethod", "2", "CertFileClient", path("client.pem"));
        assertTrue(installer.getClientCertificateList().contains("client"));
    }

    @Test
    public void installsPkcs12UnderTheRequestedAlias() throws Exception {
        // The client list must hold exactly the requested alias, and a private key must be stored
        // under that same alias.
        succeeds("1", "CertAlias", "mykey", "CertType", "9", "CertMethod", "2", "P12File", path("client.p12"), "PrivateKeyPassword", "secret");
        assertEquals(Collections.singletonList("mykey"), installer.getClientCertificateList());
        assertTrue(installer.removePrivateKey("mykey"));
        // CertType 10 with Pkcs12File and the wrong password reports the PKCS12 failure.
        String reply = send(request("1", "CertAlias", "other", "CertType", "10", "CertMethod", "2", "Pkcs12File", path("client.p12"),
                "PrivateKeyPassword", "wrong"));
        assertTrue(reply, reply.contains(error("Install PFX/P12/PKCS12 cert fail")));
    }

    @Test
    public void uninstallsByTypeAndFromEveryStore() throws Exception {
        installCa("ca");
        // Uninstall with CertType 5 removes the CA from both stores; types 6 and 8 then clear the
        // client certificates installed as those types.
        succeeds("2", "CertAlias", "ca", "CertType", "5");
        assertFalse(installer.getCACertificateList("KeyStore").contains("ca"));
        assertFalse(installer.getCACertificateList("TrustedStore").contains("ca"));
        succeeds("1", "CertAlias", "client", "CertType", "6", "CertMethod", "2", "CertFileClient", path("client.pem"));
        succeeds("2", "CertAlias", "client", "CertType", "6");
        succeeds("1", "CertAlias", "pfx", "CertType", "8", "CertMethod", "2", "PfxFile", path("client.p12"), "PrivateKeyPassword", "secret");
        succeeds("2", "CertAlias", "pfx", "CertType", "8");
        assertTrue(installer.getClientCertificateList().isEmpty());

        installCa("both");
        succeeds("1", "CertAlias", "both", "CertType", "9", "CertMethod", "2", "P12File", path("client.p12"), "PrivateKeyPassword", "secret");
        // With no CertType, the alias loses its CA, its client certificate and its private key all
        // at once.
        succeeds("2", "CertAlias", "both");
        assertTrue(installer.getCACertificateList("KeyStore").isEmpty());
        assertTrue(installer.getClientCertificateList().isEmpty());
        assertFalse(installer.removePrivateKey("both"));
    }

    @Test
    public void uninstallOfAnAliasMissingFromTheKeyStoreFails() throws Exception {
        // An alias absent from the KeyStore fails even when it sits in TrustedStore, yet that
        // TrustedStore entry is gone afterwards. With no CertType, the desc says alias instead of
        // certificate.
        String reply = send(request("2", "CertAlias", "none", "CertType", "5"));
        assertTrue(reply, reply.contains(error("Cannot uninstall certificate or certificate not exist")));
        installer.installCACertificate("trusted", Files.readAllBytes(new File(path("ca.pem")).toPath()), "TrustedStore");
        reply = send(request("2", "CertAlias", "trusted", "CertType", "5"));
        assertTrue(reply, reply.contains(error("Cannot uninstall certificate or certificate not exist")));
        assertFalse(installer.getCACertificateList("TrustedStore").contains("trusted"));
        reply = send(request("2", "CertAlias", "none"));
        assertTrue(reply, reply.contains(error("Cannot uninstall certificate or alias not exist")));
    }

    @Test
    public void errorsAreReportedOnTheParmAtFault() throws Exception {
        // Whole replies are compared here. An unsupported action 3 marks the CertAction parm,
        // CertType 7 marks CertType, and the alias MXMOTCA marks CertAlias, while every other parm
        // is written back as it was.
        assertEquals("<wap-provisioningdoc>" + error("Certificate error")
                + "<parm-error name=\"CertAction\" value=\"3\" desc=\"Action value is not supported\"/>"
                + "<characteristic type=\"CertDetails\"></characteristic></characteristic-error></wap-provisioningdoc>",
                send(request("3")));
        String reply = send(request("1", "CertAlias", "a", "CertType", "7", "CertFileCA", "x"));
        assertTrue(reply, reply.contains("<parm-error name=\"CertType\" value=\"7\" desc=\"CertType value is not supported\"/>"));
        assertEquals("<wap-provisioningdoc>" + error("Alias name Error") + "<parm name=\"CertAction\" value=\"1\"/>"
                + "<characteristic type=\"CertDetails\"><parm-error name=\"CertAlias\" value=\"MXMOTCA\" desc=\"Alias name is not allowed\"/>"
                + "<parm name=\"CertType\" value=\"5\"/><parm name=\"CertMethod\" value=\"2\"/><parm name=\"CertFileCA\" value=\"ca.pem\"/>"
                + "</characteristic></characteristic-error></wap-provisioningdoc>",
                send(request("1", "CertAlias", "MXMOTCA", "CertType", "5", "CertMethod", "2", "CertFileCA", "ca.pem")));
    }

    @Test
    public void certificateThatCannotBeReadOrInstalledFails() throws Exception {
        // A missing file, inline text that is not a certificate, and the same text sent as a
        // client certificate each give their own desc.
        String reply = send(request("1", "CertAlias", "a", "CertType", "5", "CertMethod", "2", "CertFileCA", path("missing.pem")));
        assertTrue(reply, reply.contains(error("Error reading certificate")));
        reply = send(request("1", "CertAlias", "a", "CertType", "5", "CertFileCA", "not a certificate"));
        assertTrue(reply, reply.contains(error("Cannot install CA cerificate in KeyStore or TrustedStore")));
        reply = send(request("1", "CertAlias", "a", "CertType", "6", "CertFileClient", "not a certificate"));
        assertTrue(reply, reply.contains(error("Installed Certificate not present in KeyStore")));
    }

    @Test
    public void droppedInstallerConnectionIsReported() throws Exception {
        // Calls onServiceDisconnected on every bound connection, so the next install must report
        // that the proxy is not ready.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName("com.symbol.osx.proxyframework", "CertInstallerService"));
        }
        String reply = send(request("1", "CertAlias", "a", "CertType", "5", "CertMethod", "2", "CertFileCA", path("ca.pem")));
        assertTrue(reply, reply.contains(error("Connect Proxy service is not ready")));
    }
}
