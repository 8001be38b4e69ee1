/*
 * Binds to the certificate installer AIDL service through the given context and hands out the
 * proxy it gets back. The bind intent uses the interface's class name as its action and the
 * interface's package as its target package. The connection callbacks keep the proxy in a static
 * field: it is set on connect and cleared on disconnect, so getInstaller returns null until the
 * connection arrives and after it drops. bindProxyServices has to run before unbindProxyServices,
 * which unbinds only once bound is set.
 */
package com.symbol.mxmf.csp.certmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.symbol.osx.proxyframework.ICertInstallerService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectToService {

	private static String TAG = "CertMgr";
	/**
	 * Static, so every instance shares one proxy and sees the latest connection state.
	 */
	private static ICertInstallerService CertInstaller = null;
	BlockingQueue<Event> queue = new LinkedBlockingQueue<>();
	private boolean bound = false;

	/**
	 * Context of the framework
	 */
	private Context mContext;

	/**
	 * Constructor
	 */
	public ConnectToService(Context service) {

		this.mContext = service;


		Log.i(TAG, "MxFrameworkHelper:  mContextFrameworkService="+mContext);

	}

	/**
	 * Binding CSP services
	 */
	public void bindProxyServices() {
		try {
			Intent intent = new Intent(ICertInstallerService.class.getName());
			intent.setPackage(ICertInstallerService.class.getPackage().getName());
			// bindService is asynchronous, so the proxy shows up only when onServiceConnected runs
			// later.
			mContext.bindService(intent, mProxyCertInstallerConnection, Context.BIND_AUTO_CREATE);
			// Set only when bindService returns without throwing; a SecurityException leaves it
			// false, so unbinding is then skipped.
			bound = true;
		} catch (SecurityException se) {
			se.printStackTrace();
		}
	}

	/**
	 * bind definition of ICertInstallerService
	 */
	public ServiceConnection mProxyCertInstallerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// asInterface turns the raw binder into a typed proxy for calls on the installer
			// service.
			CertInstaller = ICertInstallerService.Stub.asInterface(binder);

		}

		public void onServiceDisconnected(ComponentName componentName) {
			CertInstaller = null;
		}

	};

	/**
	 * Returns null before the connection is made or after a disconnect.
	 */
	public ICertInstallerService getInstaller() {
		return CertInstaller;
	}

	/**
	 *  Unbinding CSP services
	 */
	public void unbindProxyServices() {
		// The binding is held from bindService on, connected or not, and also after a disconnect.
		if (bound) {
			mContext.unbindService(mProxyCertInstallerConnection);
		}
	}

	enum Event{
		Event,
		Stop,
	}

}
