/*
 * Bound service that takes XML certificate requests from the MX framework over an AIDL binder.
 * onCreate keeps the service as a static context and binds the installer helper, and onDestroy
 * unbinds it. Each processXmlRequest call first checks the package name of the calling UID. If the
 * caller is authorized, the request goes to a new CertManager built from the shared helper, the
 * context and the alarm manager; if not, the top-level node is replaced with an error message.
 */
package com.symbol.mxmf.csp.certmgr;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.symbol.xml.XmlDocument;
import com.symbol.xml.XmlUtils;
import com.symbol.mxmf.IMxFrameworkService;

import java.util.Map;

public class MxCertManagerService extends Service
{
	private static ConnectToService helperConnection;

	private static final String MX_FRAMEWORK_PKG = "com.symbol.mxmf";
	private static String TAG="CertMgr";
	private static final String MX_Cert_CSP_TLC = "CertMgr";
	private static Context mContext;
	private AlarmManager alarm_manager = null;

	/**
	 * Handler for remote calls to service
	 * via AIDL interface
	 */
	private final IMxFrameworkService.Stub mCSPCertBinder = new IMxFrameworkService.Stub() {
		@Override
		public String processXML(String XMLdata) throws RemoteException {
			// processXML always returns null; only processXmlRequest does any work.
			return null;
		}

		@Override
		public String processXmlRequest(String XMLdata, Map cspInfoReq)
				throws RemoteException {
			return processXMLRequest(XMLdata, cspInfoReq);
		}

	};

	@Override
	public IBinder onBind(Intent arg0) {
		return mCSPCertBinder;
	}

	/**
	 * Synchronized on the service, so binder threads handle one request at a time.
	 */
	private synchronized String processXMLRequest(String XMLdata, Map<?, ?> cspInfoReq) {
				String result = "";
				XmlDocument bXMLdata = new XmlDocument(XMLdata);
				// Has to run inside the binder call, because validateCaller reads the calling UID.
				if (!validateCaller()) {
					result = XmlUtils.replaceNode(bXMLdata, MX_Cert_CSP_TLC,"Caller is Unauthorized" ).toString();
				} else {
					
					alarm_manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					// True only when the key exists and its value's string is "1", ignoring case;
					// "0" or a missing key gives false.
					boolean RegisteredCsp = cspInfoReq
							.containsKey("RegisteredCsp") ? (cspInfoReq.get("RegisteredCsp")
							.toString().equalsIgnoreCase("1")) : false;
					// Each request gets its own CertManager, while the static helper connection is
					// shared by all of them.
					CertManager dmCertManager = new CertManager(helperConnection, mContext, alarm_manager);
					result = dmCertManager.processXMLRequest(XMLdata, RegisteredCsp);
				}
				return result;

	}

	private boolean validateCaller() {
		boolean CallerStateFlag = false;
		int uid = IMxFrameworkService.Stub.getCallingUid();
		PackageManager pm = getPackageManager();
		String packagename = pm.getNameForUid(uid);


		// The match ignores case; any other package name fails validation.
		if (packagename.equalsIgnoreCase(MX_FRAMEWORK_PKG)) {

			CallerStateFlag = true;
		} else {
			CallerStateFlag = false;
		}
		return CallerStateFlag;

	}
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		helperConnection = new ConnectToService(mContext);
		helperConnection.bindProxyServices();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		helperConnection.unbindProxyServices();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY stops the system from restarting the service on its own after it has
		// been killed.
		return START_NOT_STICKY;
	}
}
