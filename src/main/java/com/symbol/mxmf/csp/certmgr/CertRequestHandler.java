/*
 * Handles XML certificate-management requests by driving a remote certificate installer service.
 * handleRequest waits for the service from the proxy connector and stores it in a static field
 * shared by all instances. It then hands the XML to processRequest, which checks the version,
 * reads the action (install, uninstall or initialize) and pulls the alias, type, source and
 * passwords from the request. It then changes the service's KeyStore, TrustedStore or client
 * store. The outcome is kept in the success and error fields, which decide whether the reply is
 * the post-processed request or a copy carrying the error text. PKCS12 payloads are re-packed
 * under the requested alias before install, and certificate dates can move the device clock
 * through the AlarmManager.
 */
package com.symbol.mxmf.csp.certmgr;

import android.app.AlarmManager;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.osx.proxyframework.ICertInstallerService;
import com.symbol.xml.XmlDocument;
import com.symbol.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

public class CertRequestHandler {
    private static String logTag = "CertMgr";
    /**
     * Assigned by handleRequest just before processRequest runs; every installer call in
     * processRequest and initializeKeyStore depends on that assignment having happened first.
     */
    private static ICertInstallerService installer;
    CertProxyConnector proxyConnector;
    private String request;
    /**
     * Holds the last payload returned by loadCertBytes, so the PKCS12 branch can re-read it for
     * the date check after installing.
     */
    private byte[] certBytes;
    Context context ;
    boolean success = false;
    /**
     * errorField, errorValue and errorReason are used together: only when all three are non-null
     * does the reply carry the detailed error form; otherwise only errorMessage is used.
     */
    String errorCode = null;
    String errorMessage = null;
    String errorField = null;
    String errorValue = null;
    String errorReason = null;
    String response = null;
    boolean registeredCsp = false;
    /**
     * Static and overwritten by every constructor, so the most recently built instance's manager
     * serves all instances; when it is null, checkCertificateDate cannot move the clock.
     */
    static AlarmManager alarmManager = null;
    private static boolean debugEnabled = false;

    
    public CertRequestHandler(CertProxyConnector certProxyConnector,
	    Context appContext, AlarmManager alarmManager) {

	proxyConnector = certProxyConnector;
	context = appContext;
	CertRequestHandler.alarmManager = alarmManager;
    }



    /**
     * Reads the CertMgr text as a version number. A request with no version is accepted, and
     * otherwise the value must not exceed 4.2, so "4.2" passes and "4.3" is rejected.
     */
    private boolean isVersionSupported(XmlDocument document)
    {
	double version = 0.0;
	String stringVersion = XmlUtil.queryText(document, "CertMgr");
	if(null != stringVersion)
	{
	    // Non-numeric text makes Float.valueOf throw NumberFormatException, which leaves this
	    // method and is turned into a failed request by processRequest's catch.
	    version = Float.valueOf(stringVersion);
	}
	else{
	    return true;

	}

	if(version <= Float.valueOf("4.2"))
	    return true;
	else
	    return false;
    }

    /**
     * Accepts each action name in any case or its numeric code: 1 install, 2 uninstall, 4
     * initialize; any other value, including 3, is refused.
     */
    private boolean isValidAction(String action) {
	if (action == null){
	    return false;
	}
	if (action.equalsIgnoreCase("1") || action.equalsIgnoreCase("Install") ||
		action.equalsIgnoreCase("2") || action.equalsIgnoreCase("Uninstall") ||
		action.equals("4") || action.equalsIgnoreCase("Initialize")) {
	    return true;
	}
	else
	    return false;
    }

    /**
     * Opens the PKCS12 bytes with the given password, picks the certificate with the latest start
     * time among all aliases, and checks it against the current time, which may move the clock. A
     * wrong password, null password or non-X.509 entry ends in the catch and gives false.
     */
    private static boolean checkP12Validity(byte[] bytes, String pwd)
    {
	ByteArrayInputStream fin;
	Date oldCurrentTime = null;
	Certificate cert1 = null;
	try{
	    KeyStore keyStore = KeyStore.getInstance("pkcs12");
	    fin = new ByteArrayInputStream(bytes);
	    keyStore.load(fin,pwd.toCharArray());

	    Enumeration enumeration = keyStore.aliases();
	    int i=0;
	    // Keeps the certificate with the latest start date
	    while(enumeration.hasMoreElements()) {

		i++;
		String alias = (String) enumeration.nextElement();
		Certificate cert = keyStore.getCertificate(alias);
		Date currentTime = ((X509Certificate) cert).getNotBefore();
		Date endIime = ((X509Certificate) cert).getNotAfter();

		// The first alias seeds the candidate so the comparison below has a baseline.
		if(null == oldCurrentTime){
		    oldCurrentTime = currentTime;
		    cert1 = cert;
		}

	        // Only a strictly later start replaces the candidate, so on a tie the alias enumerated
	        // first is kept; start times of 100 and 200 ms keep the second.
	        if(currentTime.getTime() - oldCurrentTime.getTime() > 0){
		    oldCurrentTime = currentTime;
		    cert1 = cert;
		}
		if (debugEnabled) Log.d(logTag, i+" p12 read certificate file start date: "+(currentTime));
		if (debugEnabled) Log.d(logTag, i+" p12 read certificate file end date: "+endIime);
	    }
	    if(fin != null){
		fin.close();
		}

	    // If the store held no aliases, cert1 is still null here and checkCertificateDate's
	    // general catch returns false.
	    return checkCertificateDate(new Date(),cert1);
	}catch(Exception e){
	    if (debugEnabled) Log.d(logTag, "P12 exception ");
	    return false;
	}

    }

    /**
     * Returns true when the certificate is valid at the given date, and false when it has expired
     * or on any other exception, including a null certificate. A certificate that is not yet valid
     * returns true only when an AlarmManager is present, after the clock is moved to its start.
     */
    private static boolean checkCertificateDate(Date date, Certificate cert) {
	boolean out = true;
	if (debugEnabled) Log.d(logTag,"Verify date: "+ date);
	X509Certificate x509cert = (X509Certificate) cert;
	try {
	    x509cert.checkValidity(date);
	} catch (CertificateExpiredException cee) {
	    if (debugEnabled) Log.d(logTag,"Certificate expired on: "+ x509cert.getNotAfter());
	    out = false;
	} catch (CertificateNotYetValidException cnyve) {
	    Date certDate = x509cert.getNotBefore();
	    if (alarmManager != null) {
		if (debugEnabled) Log.d(logTag,"To Adjust clock Not yet Set to certificate date: "+ certDate);
		// The clock is set to the exact notBefore instant in milliseconds, so the certificate is
		// valid from that moment on.
		alarmManager.setTime(certDate.getTime());
		if (debugEnabled) Log.d(logTag,"Set to certificate date and time: "+ certDate);
	    } else
		out = false;
	} catch (Exception e) {
	    if (debugEnabled) Log.d(logTag,"exception "+ date);
	    out = false;
	}
	return out;
    }


    /**
     * A method value of 2 treats certFile as a file path and reads that file. Any other value,
     * including the default 0, treats the certFile text itself as the certificate content. Either
     * way the result is also kept in the certBytes field.
     */
    private byte[] loadCertBytes(String certFile,int certMethod){
	byte[] out = null;
	if (certMethod == 2) {
	    File file = new File(certFile);
	    int size = (int) file.length();
	    certBytes =  new byte[size];

	    // The error fields are preset before reading and cleared only after a successful read, so
	    // a failed read leaves them describing this file.
	    errorField = "CertFileClient";
	    errorValue = certFile;
	    errorReason = "Cannot read cert file";
	    errorMessage = "Error reading certificate";
	    try {
		BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
		try {
		    buf.read(certBytes, 0, certBytes.length);
		} finally {
		    buf.close();
		}
		for (int i=0; i<size; i++){
		}
		errorField =null;
		errorValue = null;
		errorReason = null;
		errorMessage = null;
	    } catch (Exception e) {

		Log.e(logTag, "Error reading certificate file: " + certFile);
		certBytes[0] = 0;
	    }    
	    out = certBytes;
	}else { 
	    // String.getBytes uses the platform default charset, so inline PEM text is passed on as
	    // its encoded characters.
	    certBytes = certFile.getBytes();

	    for (int i=0; i<certBytes.length; i++){
	    }
	    out = certBytes;
	}
	return out;
    }

    /**
     * Reserved alias names that requests may not install or uninstall under. The first two match
     * in any case and the rest only with exact case.
     */
    private boolean isBuiltinCa(String alias) {
	if (alias.equalsIgnoreCase("MXMOTCA") || alias.equalsIgnoreCase("MXFRAMEWORKCA") || alias.equals("MxFrameworkBuildin")||
		alias.equals("MxFrameworkWiFi") || alias.equals("MxFrameworkGprs")||
		alias.equals("MxFrameworkDataWedge") || alias.equals("MxFrameworkTouch")){
	    return true;
	}
	else
	    return false;
    }

    /**
     * Synchronized, and reached only through handleRequest. Every path returns an XML string built
     * from either the original request or the version-stamped copy, and any exception inside the
     * try is turned into a failure reply.
     */
    private synchronized String processRequest(String load){

	XmlDocument src_doc = null;
	XmlDocument src_doc_1 = null;
	String strAction = null;
	String alias = null;
	boolean versionCheck = false;
	Log.i(logTag, "postprocessXMLRequest: "+"XmlParser version: "+XmlUtil.getVersion());


	if(debugEnabled)Log.d(logTag, "### processXMLRequest "+ load);
	src_doc = new XmlDocument(load);
	// A request that fails before it is post-processed is answered from the request itself.
	src_doc_1 = src_doc;
	try {
	    if(!isVersionSupported(src_doc))
	    {
		XmlUtil.queryValue(src_doc, "CertMgr", "The DSD version is higher than current supported DSD");
		errorMessage = "DSD Version is not correct";
		response = XmlUtil.queryValue(src_doc, "CertMgr", errorMessage);
		return response;

	    }
	    XmlDocument src_doc_temp1 = null;
	    // Later lookups work on the CertMgr child selected with the 4.2 filter, not on the whole
	    // request.
	    src_doc_temp1 = XmlUtil.selectChild(src_doc,"CertMgr", "4.2");
	    String[] pp_names = XmlUtil.listNames(src_doc_temp1);
	    // Default text for failures that set nothing more specific, such as exceptions caught at
	    // the end.
	    errorMessage = "certificate error";
	    strAction = XmlUtil.findValue(src_doc_temp1, "CertAction");

	    //Post process src_doc
	    src_doc_1 = XmlUtil.listNamesDocument(src_doc_temp1,
		    new String[] { "Version" },
		    new String[] { context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName });

	    // The copy has its Version filled with the app's version name; if that changed the
	    // document, the request is treated as a version query (see below).
	    if(! src_doc_1.toString().equals(src_doc_temp1.toString())){
		versionCheck=true;
	    }


	    if(isValidAction(strAction))
	    {
		if (strAction.equalsIgnoreCase("Initialize") || strAction.equalsIgnoreCase("4")) {
		    errorMessage = "Cannot Initialize Keystore";
		    String[] list_of;
		    String strpassword = null;
		    // Only the first CertMgr value is examined; it is parsed as its own document to find
		    // KeystorePassword.
		    list_of = XmlUtil.queryValues(src_doc_1, "CertMgr");
		    if (list_of!=null && list_of.length > 0) {
			XmlDocument src_doc23 = new XmlDocument(list_of[0]);

			if (debugEnabled) Log.d(logTag, "key store password name222"+ strpassword);  
			strpassword = XmlUtil.findValue(src_doc23, "KeystorePassword");
			if (debugEnabled) Log.d(logTag, "key store password name33"+(strpassword != null ? "****" : null));
			if (debugEnabled)  Log.d(logTag, "postprocessXMLRequest: KeystorePassword: strpassword="+(strpassword != null ? "****" : null));  
			if(strpassword!= null)
			{
			    // Entity references are decoded before use, so "a&amp;b" becomes the password
			    // "a&b".
			    strpassword = XmlUtil.unescapeXml(strpassword);
			}
			if (debugEnabled) Log.d(logTag, "postprocessXMLRequest: KeystorePassword: unEscape strpassword="+(strpassword != null ? "****" : null));  
		    }

		    if (debugEnabled) Log.d(logTag, "key store password name"+"****");

		    // A missing password fails the request without calling the installer.
		    success = strpassword != null && initializeKeyStore(strpassword);

		}
		else{																// for other actions

		    // If the name list is null, this throws and the catch reports failure.
		    if(pp_names[0].equalsIgnoreCase("CertMgr"))
		    {
			alias = null;
			String certMethod = null;
			String certFile = null;
			String certType = null;
			String adJustClock = null;
			String[] list_of1 = null;
			String priKeyPass = null;

			list_of1 = XmlUtil.queryValues(src_doc_1, "CertMgr");
			XmlDocument src_doc22 = new XmlDocument(list_of1[0]);

			alias = XmlUtil.findValue(src_doc22, "CertAlias");
			if (debugEnabled) Log.d(logTag, "postprocessXMLRequest: CertAlias="+alias);  
			if(alias!= null)
			{
			    alias = XmlUtil.unescapeXml(alias);
			}
			if (debugEnabled) Log.d(logTag, "postprocessXMLRequest: unEscape CertAlias="+alias);  
			certType = XmlUtil.findValue(src_doc22, "CertType");

			// When several source elements are present, the last one checked wins: CertFileClient
			// overrides CertFileCA, which overrides Pkcs12File, and so on; with PemFileCA and
			// PfxFile both given, PfxFile is used.
			if(XmlUtil.findValue(src_doc22, "PemFileCA")!= null){
			    certFile = XmlUtil.findValue(src_doc22, "PemFileCA");                               
			}   
			if(XmlUtil.findValue(src_doc22, "PemFileClient")!= null){
			    certFile = XmlUtil.findValue(src_doc22, "PemFileClient");
			}
			if(XmlUtil.findValue(src_doc22, "PfxFile")!= null){
			    certFile = XmlUtil.findValue(src_doc22, "PfxFile");
			}

			if(XmlUtil.findValue(src_doc22, "P12File")!= null){
			    certFile = XmlUtil.findValue(src_doc22, "P12File");
			}

			if(XmlUtil.findValue(src_doc22, "Pkcs12File")!= null){
			    certFile = XmlUtil.findValue(src_doc22, "Pkcs12File");
			}
			if(XmlUtil.findValue(src_doc22, "CertFileCA")!= null){
			    certFile = XmlUtil.findValue(src_doc22, "CertFileCA");
			}
			if(XmlUtil.findValue(src_doc22, "CertFileClient")!= null){
			    certFile = XmlUtil.findValue(src_doc22, "CertFileClient");
			}

			certMethod = XmlUtil.findValue(src_doc22, "CertMethod");
			priKeyPass = XmlUtil.findValue(src_doc22, "PrivateKeyPassword");
			if (debugEnabled) Log.d(logTag, "postprocessXMLRequest: PrivateKeyPassword="+(priKeyPass != null ? "****" : null));  
			if(priKeyPass!= null)
			{
			    priKeyPass = XmlUtil.unescapeXml(priKeyPass);
			}
			if (debugEnabled) Log.d(logTag, "postprocessXMLRequest: unEscape PrivateKeyPassword="+(priKeyPass != null ? "****" : null)); 

			adJustClock = XmlUtil.findValue(src_doc22, "CertAdjustClock");

			int certMethodValue;

			// Without CertMethod the value is 0, so loadCertBytes treats the text as inline
			// content.
			if (certMethod != null) {
			    certMethodValue = Integer.parseInt(certMethod );
			}
			else {
			    certMethodValue = 0;
			}

			// With no alias, a random decimal name from 1 to 9999899 is generated, since nextInt
			// yields 0 to 9999898.
			if(alias == null)
			    alias = "" + (new Random().nextInt(9999899)+1);

			if(isBuiltinCa( alias)){
			    errorMessage = "Alias name Error";
			    errorField = "CertAlias";
			    errorValue = alias;
			    errorReason = "Alias name is not allowed";

			    success = false;
			}
			else{
			    if (strAction.equalsIgnoreCase("Install") || strAction.equalsIgnoreCase("1"))
			    {

				// Install starts as successful, and each failing step below clears the flag.
				success = true;

				// A missing or non-numeric CertType throws NumberFormatException here and is
				// reported through the catch.
				switch (Integer.valueOf(certType)) {
				// Type 5 loads the bytes again for each store; the TrustedStore install is
				// attempted only if the KeyStore install succeeded.
				case 5:

				    if (!installer.installCertificate(alias, loadCertBytes(certFile,certMethodValue),"KeyStore") )  {
					errorMessage = "Error install CA cerificate in keystore"; 
					success = false;
				    }        
				    else if (!installer.installCertificate(alias, loadCertBytes(certFile,certMethodValue),"TrustedStore") ) {
					//Try for Trust Store
					errorMessage = "Error install CA cerificate in trustkeystore"; 
					success = false;
				    }
				    List list2,list1;

				    list1 = installer.getAliases("KeyStore");

				    list2 = installer.getAliases("TrustedStore");

				    // Success requires the alias to be listed in both stores whatever the install
				    // calls returned; the clock check reads the certificate back from
				    // TrustedStore.
				    if(list1.contains(alias) && list2.contains(alias)){
					if(adJustClock != null && (adJustClock.equalsIgnoreCase("1") || adJustClock.equalsIgnoreCase("true"))){

					    byte[] out = installer.getCertificate(alias, "TrustedStore");
					    ByteArrayInputStream stream = new ByteArrayInputStream(out);
					    CertificateFactory factory = CertificateFactory.getInstance("X.509");
					    java.security.cert.Certificate retCert = factory.generateCertificate(stream);

					    // The result is ignored; only the possible clock change matters.
					    checkCertificateDate(new Date(), retCert);                      

					}
				    }
				    else{
					Log.e(logTag, "Installed Certificate not present in KeyStore or TrustedStore");  
					errorMessage = "Cannot install CA cerificate in KeyStore or TrustedStore"; 
					success = false;
				    } 
				    break;

				// Type 6 installs into the client store, and the alias listing decides the outcome
				// even after a failed install.
				case 6:

				    if (!installer.installClientCertificate(alias, loadCertBytes(certFile,certMethodValue))) {
					Log.e(logTag, "Cannot install in Client KeyStore");  
					errorMessage = "Error install PEM Certificate"; 
					success = false;
				    }

				    List list3;
				    list3 = installer.getClientAliases();
				    if(list3.contains(alias)){
					if(adJustClock != null && (adJustClock.equalsIgnoreCase("1") || adJustClock.equalsIgnoreCase("true")))	{
					    byte[] out1 = installer.getClientCertificate(alias);
					    ByteArrayInputStream stream1 = new ByteArrayInputStream(out1);
					    CertificateFactory factory1 = CertificateFactory.getInstance("X.509");
					    java.security.cert.Certificate retCert1 = factory1.generateCertificate(stream1);
					    checkCertificateDate(new Date(), retCert1);  
					}
				    }

				    else{
					Log.e(logTag, "Installed Certificate not present in KeyStore");  
					errorMessage = "Installed Certificate not present in KeyStore";
					success = false;
				    }
				    break;
				// Types 8, 9 and 10 are PKCS12 payloads, re-packed first so the single key entry
				// carries the requested alias.
				case 8:
				case 9:
				case 10:
				    Log.e(logTag, "the .P12pfx alias name  "+ alias); 
				    byte[] certBytes = repackPkcs12(loadCertBytes(certFile,certMethodValue), alias, priKeyPass);
				    int result1 = installer.installPkcs12(certBytes, priKeyPass, "PKCS12");
				    // A zero result means failure; break skips the private key step and the clock
				    // check.
				    if (result1==0) {
					Log.e(logTag, "retsult1  "+ alias);
					errorMessage = "Install PFX/P12/PKCS12 cert fail";
					success = false;
					break;
				    }
				    // The same re-packed bytes and password are passed again for the private key.
				    int result2 = installer.installPrivateKey(certBytes, priKeyPass, "PKCS12");
				    if (result2==0) {
					Log.e(logTag, "retsult2  "+ alias);
					errorMessage = "Install private key fail";
					success = false;	
					break;
				    }

				    if(adJustClock != null && (adJustClock.equalsIgnoreCase("1") || adJustClock.equalsIgnoreCase("true"))){
					// Checks the bytes that loadCertBytes read, whether from a file or given inline.
					checkP12Validity(this.certBytes,priKeyPass);
				    }
				    break;
				default:
				    errorField = "CertType";
				    errorValue = certType;
				    errorReason = "CertType value is not supported";
				    errorMessage = "Certificate error";
				    success = false;
				    break;

				}
			    }
			    // A separate test rather than an else; since actions are exclusive, at most one of
			    // the install and uninstall blocks runs.
			    if (strAction.equalsIgnoreCase("Uninstall") || strAction.equalsIgnoreCase("2"))
			    {

				// With a type, removal targets that type's stores; without one, every store is
				// tried below.
				if (certType!=null) {
				    success = true;
				    errorMessage = "Cannot uninstall certificate or certificate not exist";
				    switch(Integer.valueOf(certType)) {
				    case 5:
					// TrustedStore removal is attempted here only when the KeyStore removal
					// succeeded.
					if(!installer.removeCertificate(alias,"KeyStore"))
					    success = false;
					else if(!installer.removeCertificate(alias,"TrustedStore"))
					    success = false;

					List list1, list2;

					list1 =  installer.getAliases("KeyStore");

					list2 =  installer.getAliases("TrustedStore");

					if(list1.contains(alias)){


					}
					else{
					    // Counts polling passes: each waits 250 ms, and polling stops after 8
					    // passes, about 2 s, or once the alias is gone.
					    int timeout = 0;
					    if(!installer.removeCertificate(alias, "KeyStore"))
					    {
						// Poll until the alias is gone, at most 8 times
						do {
						    Thread.sleep(250);
						} while (installer.getAliases("KeyStore").contains(alias) && ++timeout<8);	
					    }
					    else{
						errorMessage = "Error in removing cerificate in keystore"; 
						success = false;
					    }
					    Log.d(logTag, "timeout" +timeout);
					}

					// If the alias is still in TrustedStore it is removed again, then polled with
					// the same 8 × 250 ms bound.
					if(list2.contains(alias)){
					    Log.d(logTag, "Remove CA Cert Service Trust Store");  

					    if(installer.removeCertificate(alias, "TrustedStore")){
						int timeout = 0;
						do {
						    Thread.sleep(250);
						} while (installer.getAliases("TrustedStore").contains(alias) && ++timeout<8);
					    }else{
						errorMessage = "Error in removing cerificate in TrustedStore";
						success = false;}
					}
					break;
				    case 6:
					if (!installer.removeClientCertificate(alias)) {
					    success = false;
					}
					break;
				    // PKCS12 types are removed from the client store, just as type 6 is.
				    case 8:
				    case 9:
				    case 10:
					if (!installer.removeClientCertificate(alias)) {
					    success = false;
					}
					break;
				    default:
					errorField = "CertType";
					errorValue = certType;
					errorReason = "CertType value is not supported";
					errorMessage = "Certificate error";
					success = false;
					break;
				    }
				} else {
				    success = false;
				    errorField = "CertType";
				    errorValue = certType;
				    errorReason = "CertType value is not supported";
				    errorMessage = "Cannot uninstall certificate or alias not exist";

				    if(installer.removeCertificate(alias,"KeyStore")) {
					success = true;
				    }

				    if(installer.removeCertificate(alias,"TrustedStore")) {
					success = true;
				    }

				    if(installer.removeClientCertificate(alias)) {
					success = true;
				    }

				}
			    }           

			}
		    }
		    else {
			errorMessage = "Input xml error";
			success = false;
		    }
		}
	    }
	    else
	    {
		errorField = "CertAction";
		errorValue = strAction;
		errorReason = "Action value is not supported";
		errorMessage = "Certificate error";
		success = false;
	    }

	} catch (Exception e) {
	    success = false; 
	    Log.d(logTag, "Error in Cert Service" + e.getMessage());
	}

	// A request that only had its version stamped and carries no action counts as successful.
	if(versionCheck && strAction==null)
	    success = true;

	if(success)
	{
	    // On success the reply echoes the version-stamped request.
	    response = src_doc_1.toString();
	}
	else
	{
	    if(errorField != null && errorValue != null && errorReason != null)
	    {
		// The reply is built in two steps: first the error message is placed, then the field,
		// value and reason are added.
		XmlDocument errorDocument = XmlUtil.selectDocument(src_doc_1, "CertMgr", errorMessage);
		response = XmlUtil.queryValueWithFallback(errorDocument, "CertMgr", errorField, errorValue, errorReason);
	    }
	    else
		response = XmlUtil.queryValue(src_doc_1, "CertMgr", errorMessage);
	}
	return response;
    }

    /**
     * A RemoteException from the service propagates to processRequest's catch and becomes a failed
     * request.
     */
    private boolean initializeKeyStore(String strpassword) throws RemoteException {

	boolean ret = true;
	if( !installer.initializeKeyStore(strpassword)){

	    Log.e(logTag, "Error Initializing KeyStore");
	    ret = false;
	}                            
	return ret;                   
    }

    /**
     * Waits up to 10 × 100 ms for the service. If it is still missing, the reply says the proxy is
     * not ready and is built from the request itself; otherwise the service is stored for
     * processRequest.
     */
    public synchronized String handleRequest(String reqString, boolean isRegistered) {


	this.request = reqString;
	int i = 0;
	// The loop stops as soon as the service appears; an interruption is only printed and waiting
	// continues.
	for(; proxyConnector.getService() == null && i<10;){
	    /* Waiting for the service to be connected, waiting time is limited to 1000 ms*/
	    i++;
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}

	if (proxyConnector.getService() == null) {

	    XmlDocument src_doc1 = null;
	    src_doc1 = new XmlDocument(request);
	    Log.e(logTag, "### Cert Connect service is not ready");
	    return XmlUtil.queryValue(src_doc1, "CertMgr", "Connect Proxy service is not ready");
	}
	installer = proxyConnector.getService();
	registeredCsp = isRegistered;
	return processRequest(request);
    }

    /**
     * Opens the PKCS12 with pwd and finds the first alias that has both a certificate and a
     * private key. It writes a new PKCS12 holding only that key and its one certificate under the
     * given alias, protected by the same password. It returns null if no such entry exists, the
     * alias is null or empty, or anything throws.
     */
    public byte[] repackPkcs12(byte[] bytes, String alias, String pwd) {
	ByteArrayInputStream ksis = new ByteArrayInputStream(bytes);
	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	java.security.cert.Certificate[] cert1 = new Certificate[1];

	try {
	    KeyStore srcKS = KeyStore.getInstance("PKCS12");
	    KeyStore distKS = KeyStore.getInstance("PKCS12");
	    srcKS.load(ksis, pwd.toCharArray());
	    // Loading with null creates an empty store, which must happen before setKeyEntry can be
	    // used.
	    distKS.load(null, null);

	    Enumeration<String> enumer = srcKS.aliases();

	    while (enumer.hasMoreElements()) {
		String getAlias = enumer.nextElement();
		X509Certificate certificateForGivenAlias = (X509Certificate) srcKS.getCertificate(getAlias);
		Log.d(logTag, "certificateForGivenAlias: "+ certificateForGivenAlias);

		if ((certificateForGivenAlias != null) && (getAlias != null)) {
		    Key privateKeyForGivenAlias = srcKS.getKey(getAlias,
			    pwd.toCharArray());
		    if(debugEnabled)Log.d(logTag, "privateKeyForGivenAlias: "+ (privateKeyForGivenAlias != null ? privateKeyForGivenAlias.getAlgorithm() : null));
		    // With a null or empty alias no entry is written, every alias is skipped and null is
		    // returned.
		    if ((privateKeyForGivenAlias != null) && (alias !=null) && (!alias.equals(""))) {
			cert1[0] = certificateForGivenAlias;
			distKS.setKeyEntry(alias,
				privateKeyForGivenAlias, pwd.toCharArray(), cert1);
			// Stops at the first matching entry, so later keys in the source are dropped.
			distKS.store(stream, pwd.toCharArray());
			return stream.toByteArray();
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }
}
