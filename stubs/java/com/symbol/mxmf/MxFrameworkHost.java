/*
 * Stand-in for the MX framework, the host program that binds CSP services and sends them
 * provisioning requests; Robolectric stands in for the device. It starts MxCertManagerService,
 * connects its certificate installer binding to the CertInstallerService stand-in, calls as the
 * MX framework's package, and sends each file named by -Drequests=a.xml,b.xml, printing each
 * reply:  mvn -B -q test -Dtest=MxFrameworkHost -Drequests=request.xml
 */
package com.symbol.mxmf;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.symbol.mxmf.csp.certmgr.MxCertManagerService;
import com.symbol.osx.proxyframework.CertInstallerService;
import com.symbol.osx.proxyframework.ICertInstallerService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class MxFrameworkHost {
    public static final int FRAMEWORK_UID = 10123;
    /** The installer that the last bind() connected. */
    public static CertInstallerService certInstaller;

    /**
     * Starts the service with a new installer connected, makes the caller the MX framework and
     * returns the service's IMxFrameworkService.
     */
    public static IMxFrameworkService bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent installerIntent = new Intent(ICertInstallerService.class.getName());
        installerIntent.setPackage(ICertInstallerService.class.getPackage().getName());
        certInstaller = Robolectric.setupService(CertInstallerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(installerIntent,
                new ComponentName(installerIntent.getPackage(), CertInstallerService.class.getName()),
                certInstaller.onBind(installerIntent));
        MxCertManagerService service = Robolectric.setupService(MxCertManagerService.class);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBinder.setCallingUid(FRAMEWORK_UID);
        shadowOf(app.getPackageManager()).setNameForUid(FRAMEWORK_UID, "com.symbol.mxmf");
        return IMxFrameworkService.Stub.asInterface(service.onBind(new Intent(app, MxCertManagerService.class)));
    }

    @Test
    public void sendRequests() throws Exception {
        IMxFrameworkService framework = bind();
        Map<String, String> cspInfo = new HashMap<>();
        cspInfo.put("RegisteredCsp", "1");
        for (String file : System.getProperty("requests", "").split(",")) {
            if (!file.isEmpty()) {
                System.out.println(framework.processXmlRequest(new String(Files.readAllBytes(Paths.get(file)), UTF_8), cspInfo));
            }
        }
    }
}
