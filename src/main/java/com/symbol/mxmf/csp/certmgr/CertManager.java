/*
 * Handles certificate management requests given as XML. processXMLRequest waits for the installer
 * service from ConnectToService and stores it in a static field. postprocessXMLRequest then reads
 * the CertMgr section and installs certificates, removes them or initializes the keystore through
 * ICertInstallerService. While a request runs, its outcome builds up in instance fields (result,
 * last_error and the parm_error trio) and is written into the returned XML: the request with
 * Version filled in on success, or an error value with optional parameter detail on failure. When
 * CertAdjustClock is 1 or true, installed certificates are checked against the current time, and
 * the system clock is moved through the AlarmManager if they are outside their validity.
 */
package com.symbol.mxmf.csp.certmgr;

import android.app.AlarmManager;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.xml.XmlDocument;
import com.symbol.xml.XmlUtils;
import com.symbol.osx.proxyframework.ICertInstallerService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

/**
 * Instances share the static installer and AlarmManager, so all of them use the AlarmManager from
 * the most recently constructed instance and the installer from the most recent request.
 */
public class CertManager {
	/**
	 * Holds the bytes last produced by getCertificateBytes; each call overwrites it.
	 */
	private byte[] theCertificate;
	/**
	 * Compared against the parsed CertMethod; any other value, including the default 0, takes the
	 * inline branch of getCertificateBytes.
	 */
	private final static int REFERENCED = 2;
	public static final String X509 = "X.509";
	private static String TAG = "CertMgr";
	private static boolean bCertMgrDebug = false;
	/**
	 * result, last_error and the parm_error fields are written throughout postprocessXMLRequest
	 * and read at its end to build the response; the synchronized entry points let only one
	 * request per instance run at a time.
	 */
	boolean result = false;
	/**
	 * Stamped onto the request's CertMgr element and used by validateDsd as the highest accepted
	 * version.
	 */
	private static final String DSD_VERSION = "4.2";
	/**
	 * Static so the static verifyCertificate can set the clock; each constructor call replaces it,
	 * and a null value makes clock adjustment report failure.
	 */
	static AlarmManager am = null;

	String ErrorResultString = null;
	boolean trusted_user = false;
	/**
	 * Set by processXMLRequest before each request; every install, remove and keystore call goes
	 * through it, so postprocessXMLRequest depends on it being assigned first.
	 */
	private static ICertInstallerService mCertInstaller;
	private static final String MX_Cert_CSP_TLC = "CertMgr";

	String last_error = null;
	String parm_error_name = null;
	String parm_error_value = null;
	String parm_error = null;
	String ReturnString = null;
	ConnectToService mhelperConnection;
	Context contextManger;
	private String process_str;

	public CertManager(ConnectToService connectToService, Context context,
			AlarmManager ammanager) {
		mhelperConnection = connectToService;
		contextManger = context;
		am = ammanager;
	}

	/**
	 * Matching is mixed: the first two names ignore case, the MxFramework names match only
	 * exactly, so "mxframeworkwifi" is not treated as reserved.
	 */
	private boolean IsReservedName(String certAlias) {
		// return true if alias is reserved name
		if (certAlias.equalsIgnoreCase("MXMOTCA")
				|| certAlias.equalsIgnoreCase("MXFRAMEWORKCA")
				|| (certAlias.equals("MxFrameworkBuildin"))
				|| (certAlias.equals("MxFrameworkWiFi"))
				|| (certAlias.equals("MxFrameworkGprs"))
				|| (certAlias.equals("MxFrameworkDataWedge"))
				|| (certAlias.equals("MxFrameworkTouch")))
			return true;
		else
			return false;
	}

	/**
	 * Accepts install (1), uninstall (2) and initialize (4) in numeric or word form, with word
	 * forms ignoring case; a null action returns false so the caller records an unsupported-action
	 * error.
	 */
	private boolean checkAction(String Action) {
		if (Action == null)
			return false;
		if (Action.equalsIgnoreCase("1") || (Action.equalsIgnoreCase("Install"))
				|| (Action.equalsIgnoreCase("2"))
				|| (Action.equalsIgnoreCase("Uninstall")) || (Action.equals("4"))
				|| (Action.equalsIgnoreCase("Initialize")))
			return true;
		else
			return false;
	}

	/**
	 * Parses the first X.509 certificate in the file; the stream is closed in finally even when
	 * parsing throws, and both checked exceptions reach the caller.
	 */
	private static Certificate getCertificate(String certificateFileName)
			throws IOException, CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance(X509);
		FileInputStream fileIn = new FileInputStream(certificateFileName);
		try {
			return cf.generateCertificate(fileIn);
		} finally {
			fileIn.close();
		}
	}

	/**
	 * Before reading, the parm_error fields are loaded with a file-read error so a failed read
	 * leaves them set for the error response; a successful read clears them.
	 */
	private byte[] getCertificateBytes(String CertName, int CertMethod) {
		// REFERENCED: CertName is a file path whose content is read;
		// otherwise the bytes of CertName itself are used

		if (CertMethod == REFERENCED) {
			File file = new File(CertName);
			int size = (int) file.length();
			theCertificate = new byte[size];
			parm_error_name = "CertFileClient";
			parm_error_value = CertName;
			parm_error = "Cannot read cert file";
			last_error = "Error reading certificate";
			try {
				BufferedInputStream buf = new BufferedInputStream(
						new FileInputStream(file));
				try {
					buf.read(theCertificate, 0, theCertificate.length);
				} finally {
					buf.close();
				}
				// no error
				parm_error_name = null;
				parm_error_value = null;
				parm_error = null;
				last_error = null;
			} catch (Exception e) {
				Log.e(TAG, "Error reading certificate file: " + CertName);
				theCertificate[0] = 0;
			}
			return theCertificate;
		} else {
			// The value is used as inline certificate text, encoded with the platform default
			// charset.
			theCertificate = CertName.getBytes();
			return theCertificate;
		}
	}

	/**
	 * Delegates to the installer service; a RemoteException propagates to postprocessXMLRequest,
	 * whose catch turns it into a failed result.
	 */
	private boolean performInitializeKeystore(String strpassword)
			throws RemoteException {
		boolean setpassword = mCertInstaller
				.setAndroidKeyStorePassword(strpassword);
		if (setpassword) {
			return true;
		} else {
			Log.e(TAG, "Error Initializing KeyStore");
			return false;
		}

	}

	/**
	 * Runs the whole request: validate the DSD version, stamp the version attribute, fill Version,
	 * dispatch on CertAction, then build the response from result and the error fields.
	 */
	private synchronized String postprocessXMLRequest(String process_str) {
		Log.i(TAG, "postprocessXMLRequest: XmlParser version: " + XmlUtils.getVersion());
		XmlDocument iparser = new XmlDocument(process_str);
		// oparser starts as the input, so the error response at the end still has a document if an
		// exception is thrown before the Version replacement.
		XmlDocument oparser = iparser;
		int versionChange =0;
		String CertAction = null;
		if (bCertMgrDebug) {
			Log.d(TAG, "### processXMLRequest " + process_str);
		}
		try {
			// A non-numeric DSD version makes Float.valueOf throw inside validateDsd, and the
			// outer catch then reports failure.
			boolean validationResult = validateDsd(iparser);
			if (!validationResult) {
				XmlUtils.updateValue(iparser, MX_Cert_CSP_TLC, "The DSD version is higher than current supported DSD");
				last_error = "DSD Version is not correct";
				ReturnString = XmlUtils.updateValue(iparser,
		                MX_Cert_CSP_TLC,last_error);
				// Returns early with last_error written into the CertMgr value, skipping all
				// certificate work.
				return ReturnString;
			}
			XmlDocument tempparser = XmlUtils.setAttribute(iparser,
					"CertMgr",DSD_VERSION);
			// Install and uninstall need the first child name to be CertMgr; initialize skips this
			// check.
			String[] xml_items = XmlUtils.getChildNames(tempparser);
			// This generic message remains the error if an exception escapes before a more
			// specific one is set.
			last_error = "certificate error";
			CertAction = XmlUtils.findValue(tempparser,
					"CertAction");
			//Add version

			oparser = XmlUtils.replaceMany(tempparser, new String[] {"Version" },new String[] {contextManger.getPackageManager().getPackageInfo(contextManger.getPackageName(),0).versionName});
			String oparsertag = oparser.toString();
			String tempparserTag = tempparser.toString();
			if(!oparsertag.equals(tempparserTag)){
				versionChange =1;
			}
			
			// check if action is supported
			if (checkAction(CertAction) == false) {
				parm_error_name = "CertAction";
				parm_error_value = CertAction;
				parm_error = "Action value is not supported";
				last_error = "Certificate error";
				result = false;
			} else {
				// Initialize takes the keystore password from the first CertMgr value and needs no
				// CertAlias or CertType.
				if (CertAction.equalsIgnoreCase("4")
						|| (CertAction.equalsIgnoreCase("Initialize"))) {
					last_error = "Cannot Initialize Keystore";
					String strpassword = null;
					String[] FieldValues = XmlUtils.getValuesByName(
							oparser, "CertMgr");
					// read the keystore password from the request
					if (FieldValues != null && FieldValues.length > 0) {
						XmlDocument configXml = new XmlDocument(
								FieldValues[0]);
						if (bCertMgrDebug) {
							Log.d(TAG, "key store password name222"
									+ strpassword);
						}
						strpassword = XmlUtils.findValue(
								configXml, "KeystorePassword");
						if (bCertMgrDebug) {
							Log.d(TAG, "key store password name33"
									+ (strpassword != null ? "****" : null));
						}
						if (bCertMgrDebug) {
							Log.d(TAG, "postprocessXMLRequest: KeystorePassword: strpassword=" + (strpassword != null ? "****" : null));
						}
						if (strpassword != null)
							strpassword = XmlUtils.unescapeXml(
									strpassword);
						if (bCertMgrDebug) {
							Log.d(TAG, "postprocessXMLRequest: KeystorePassword: unEscape strpassword=" + (strpassword != null ? "****" : null));
						}
					}
					if (bCertMgrDebug) {
						Log.d(TAG, "key store password name" + "****");
					}
					// A missing password fails without calling the service; the short-circuit
					// keeps null from reaching performInitializeKeystore.
					result = strpassword != null && performInitializeKeystore(strpassword);
				} else {
					// Install and uninstall read all their parameters from the first CertMgr
					// value, parsed as its own document.
					if (xml_items[0].equalsIgnoreCase("CertMgr")) {
						String[] FieldValues = XmlUtils.getValuesByName(
								oparser, "CertMgr");
						XmlDocument configXml = new XmlDocument(
								FieldValues[0]);
						// Get data from config section
						String CertAlias = XmlUtils.findValue(
								configXml, "CertAlias");
						if (bCertMgrDebug) {
							Log.d(TAG, "postprocessXMLRequest: CertAlias="
									+ CertAlias);
						}
						if (CertAlias != null)
							CertAlias = XmlUtils.unescapeXml(CertAlias);
						if (bCertMgrDebug) {
							Log.d(TAG, "postprocessXMLRequest: unEscape CertAlias="
									+ CertAlias);
						}
						String type = XmlUtils.findValue(
								configXml, "CertType"); // CERT_TYPE
						String Certificate = null;
						// Each later source element overwrites Certificate, so the last one
						// present in this order wins: with both PemFileCA and CertFileClient
						// given, CertFileClient is used.
						if (XmlUtils.findValue(configXml,
								"PemFileCA") != null) {
							Certificate = XmlUtils.findValue(
									configXml, "PemFileCA");
						}
						if (XmlUtils.findValue(configXml,
								"PemFileClient") != null) {
							Certificate = XmlUtils.findValue(
									configXml,
									"PemFileClient");
						}
						if (XmlUtils.findValue(configXml,
								"PfxFile") != null) {
							Certificate = XmlUtils.findValue(configXml,
									"PfxFile");
						}
						if (XmlUtils.findValue(configXml,
								"P12File") != null) {
							Certificate = XmlUtils.findValue(configXml,
									"P12File");
						}
						if (XmlUtils.findValue(configXml,
								"Pkcs12File") != null) {
							Certificate = XmlUtils.findValue(configXml,
									"Pkcs12File");
						}

						if (XmlUtils.findValue(configXml,
								"CertFileCA") != null) {
							Certificate = XmlUtils.findValue(
									configXml,
									"CertFileCA");
						}
						if (XmlUtils.findValue(configXml,
								"CertFileClient") != null) {
							Certificate = XmlUtils.findValue(
									configXml,
									"CertFileClient");
						}

						String method = XmlUtils.findValue(
								configXml, "CertMethod"); // CERT_METHOD
						String passwordXML = XmlUtils.findValue(
								configXml, "PrivateKeyPassword"); // Private
																	// KeyPassword
						if (bCertMgrDebug) {
							Log.d(TAG, "postprocessXMLRequest: PrivateKeyPassword=" + (passwordXML != null ? "****" : null));
						}
						if (passwordXML != null)
							passwordXML = XmlUtils.unescapeXml(passwordXML);
						if (bCertMgrDebug) {
							Log.d(TAG, "postprocessXMLRequest: unEscape PrivateKeyPassword=" + (passwordXML != null ? "****" : null));
						}
						
						String aadjustclock = XmlUtils.findValue(
								configXml, "CertAdjustClock");
						String Cert = Certificate;

						// A missing CertMethod becomes 0, meaning inline text; a non-numeric value
						// throws NumberFormatException and ends in the generic failure.
						int CertMethod = 0;
						if (method != null) {
							CertMethod = Integer.parseInt(method);
						} else {
							CertMethod = 0;
						}
						if (CertAlias == null) {
							// nextInt(9999899) yields 0 to 9999898, so generated aliases range
							// from 1 to 9999899.
							CertAlias = ((new Random()).nextInt(9999899) + 1) + "";
						}
						if (IsReservedName(CertAlias) == false) {
							byte[] certificateBytes;

							// Install and uninstall are separate if blocks, and CertAction can
							// match only one of them.
							if (CertAction.equalsIgnoreCase("1")
									|| (CertAction.equalsIgnoreCase("Install"))) {
								// result starts true and each failing step clears it; a null or
								// non-numeric CertType makes Integer.valueOf throw, and the
								// request fails through the outer catch.
								result = true;
								int ValueType = Integer.valueOf(type);
								switch (ValueType) {
								// The certificate goes into KeyStore first and into TrustedStore
								// only if that succeeds; the bytes are fetched again for the
								// second call, so a referenced file is read twice.
								case 5:
									if (!mCertInstaller.installCACertificate(
											CertAlias,
											getCertificateBytes(Cert,
													CertMethod), "KeyStore")) {
										last_error = "Error install CA cerificate in keystore";
										result = false;
									} else if (!mCertInstaller.installCACertificate(
											CertAlias,
											getCertificateBytes(Cert,
													CertMethod),
											"TrustedStore")) {
										last_error = "Error install CA cerificate in trustkeystore";
										result = false;
									}
									// Presence in both store lists is the final success test, and
									// it is checked even after a reported install failure.
									List<String> modCertAliases = mCertInstaller
											.getCACertificateList("KeyStore");
									List<String> modCertAliases1 = mCertInstaller
											.getCACertificateList("TrustedStore");
									if (modCertAliases.contains(CertAlias)
											&& modCertAliases1
													.contains(CertAlias)) {
										// The clock check runs on the copy read back from
										// TrustedStore; its return value is ignored, so a failed
										// clock adjustment does not fail the install.
										if (aadjustclock != null
												&& (aadjustclock
														.equalsIgnoreCase("1") || aadjustclock
														.equalsIgnoreCase("true"))) {
											certificateBytes = mCertInstaller
													.getCACertificateInfo(
															CertAlias,
															"TrustedStore");
											ByteArrayInputStream bIn = new ByteArrayInputStream(
													certificateBytes);
											CertificateFactory cf = CertificateFactory
													.getInstance(X509);
											Certificate cert = cf
													.generateCertificate(bIn);
											verifyCertificate(new Date(), cert);
										}
									} else {
										Log.e(TAG,
												"Installed Certificate not present in KeyStore or TrustedStore");
										last_error = "Cannot install CA cerificate in KeyStore or TrustedStore";
										result = false;
									}
									break;
								// Client certificates use a single store; the alias list is
								// checked afterward, as for CA certificates.
								case 6:
									if (!mCertInstaller.installClientCertificate(
											CertAlias,
											getCertificateBytes(Cert,
													CertMethod))) {
										Log.e(TAG,
												"Cannot install in Client KeyStore");

										last_error = "Error install PEM Certificate";
										result = false;
									}
									List<String> modCertAliases2 = mCertInstaller
											.getClientCertificateList();
									if (modCertAliases2.contains(CertAlias)) {
										if (aadjustclock != null
												&& (aadjustclock
														.equalsIgnoreCase("1") || aadjustclock
														.equalsIgnoreCase("true"))) {
											certificateBytes = mCertInstaller
													.getClientCertificateInfo(CertAlias);
											ByteArrayInputStream bIn = new ByteArrayInputStream(
													certificateBytes);
											CertificateFactory cf = CertificateFactory
													.getInstance(X509);
											Certificate cert = cf
													.generateCertificate(bIn);
											verifyCertificate(new Date(), cert);
										}
									} else {
										Log.e(TAG,
												"Installed Certificate not present in KeyStore");
										last_error = "Installed Certificate not present in KeyStore";
										result = false;
									}

									break;
								case 8:
								case 9:
								case 10:

									// P12 certificate is passed here.

									Log.e(TAG, "the .P12pfx alias name  "
											+ CertAlias);

									// setcertAlias copies the first entry that has both a
									// certificate and a key into a new PKCS12 under CertAlias, and
									// the service is given those rewrapped bytes.
									byte[] FrameworkCertbytes = getCertificateBytes(
											Cert, CertMethod);
									byte[] Newbytes = setcertAlias(
											FrameworkCertbytes, CertAlias,
											passwordXML);
									// A return of 0 from the service means failure; the break
									// skips the private key install and the clock check.
									int result1 = mCertInstaller
											.installClientCertificatesFromKeyStore(
													Newbytes, passwordXML,
													"PKCS12");
									if (result1 == 0) {
										Log.e(TAG, "retsult1  " + CertAlias);
										last_error = "Install PFX/P12/PKCS12 cert fail";
										result = false;
										break;
									}

									int result2 = mCertInstaller
											.installPrivateKeysFromKeyStore(
													Newbytes, passwordXML,
													"PKCS12");
									if (result2 == 0) {
										Log.e(TAG, "retsult2  " + CertAlias);
										last_error = "Install private key fail";
										result = false;
										break;
									}

									// verify p12 certificate
									if (aadjustclock != null
											&& (aadjustclock
													.equalsIgnoreCase("1") || aadjustclock
													.equalsIgnoreCase("true"))) {
										// Uses the original PFX bytes, so every certificate in the
										// file, not just the rewrapped entry, is considered when
										// choosing the one to check.
										verifyP12(FrameworkCertbytes, passwordXML);
									}
									break;

								default:
									parm_error_name = "CertType";
									parm_error_value = type;
									parm_error = "CertType value is not supported";
									last_error = "Certificate error";
									result = false;
									break;
								}
							}
							if (CertAction.equalsIgnoreCase("2")
									|| (CertAction.equalsIgnoreCase("Uninstall"))) {
								if (type != null) {
									result = true;
									// This message stays as the error when a removal call returns
									// false; the parm fields are not set on these paths.
									last_error = "Cannot uninstall certificate or certificate not exist";
									int ValueType = Integer.valueOf(type);
									switch (ValueType) {
									case 5:
										if (!mCertInstaller
												.removeCACertificate(CertAlias,
														"KeyStore")) {
											result = false;
										} else if (!mCertInstaller
												.removeCACertificate(CertAlias,
														"TrustedStore")) {
											result = false;
										}
										// These lists are read after the first removal attempts
										// above, so they show what is still present.
										List<String> oldCertAliases = mCertInstaller
												.getCACertificateList("KeyStore");
										List<String> oldCertAliases1 = mCertInstaller
												.getCACertificateList("TrustedStore");
										if (!oldCertAliases.contains(CertAlias)) {
											int counter = 0;
											if (!mCertInstaller
													.removeCACertificate(
															CertAlias,
															"KeyStore")) {
												// The loop ends once the alias leaves the list or
												// after eight 250 ms sleeps, about two seconds; a
												// timeout does not change result.
												do {
													Thread.sleep(250);
												} while (mCertInstaller
														.getCACertificateList(
																"KeyStore")
														.contains(CertAlias)
														&& ++counter < 8); // For
																			// 2
																			// seconds
											} else {
												last_error = "Error in removing cerificate in keystore";
												result = false;
											}
											Log.d(TAG, "timeout" + counter);
										}
										// If TrustedStore still lists the alias, removal is
										// retried and the list is polled the same way until the
										// alias disappears.
										if (oldCertAliases1.contains(CertAlias)) {
											Log.d(TAG,
													"Remove CA Cert Service Trust Store");
											int counter1 = 0;
											if (mCertInstaller
													.removeCACertificate(
															CertAlias,
															"TrustedStore")) {
												do {
													Thread.sleep(250);
												} while (mCertInstaller
														.getCACertificateList(
																"TrustedStore")
														.contains(CertAlias)
														&& ++counter1 < 8);
											} else {
												last_error = "Error in removing cerificate in TrustedStore";
												result = false;
											}
										}

										break;
									case 6:
										if (!mCertInstaller
												.removeClientCertificate(CertAlias)) {
											result = false;
										}
										break;
									// PKCS12 types are removed like plain client certificates, by
									// alias from the client store.
									case 8:
									case 9:
									case 10:
										if (!mCertInstaller
												.removeClientCertificate(CertAlias)) {
											result = false;
										}
										break;
									default:
										parm_error_name = "CertType";
										parm_error_value = type;
										parm_error = "CertType value is not supported";
										last_error = "Certificate error";
										result = false;
										break;
									}
								} else
								// if CertType is not given
								{
									// Without CertType every store is tried, and any single
									// success makes the request succeed; the error fields set here
									// are used only if all attempts fail.
									result = false;
									parm_error_name = "CertType";
									parm_error_value = type;
									parm_error = "CertType value is not supported";
									last_error = "Cannot uninstall certificate or alias not exist";
									if (mCertInstaller.removeCACertificate(
											CertAlias, "KeyStore")) {
										result = true;
									}
									if (mCertInstaller.removeCACertificate(
											CertAlias, "TrustedStore")) {
										result = true;
									}
									if (mCertInstaller
											.removeClientCertificate(CertAlias)) {
										result = true;
										// The private key is removed only after a client
										// certificate with the same alias was removed.
										mCertInstaller.removePrivateKey(CertAlias);
									}
								}
							}
						}
						else // reserved name error
						{
							last_error = "Alias name Error";
							parm_error_name = "CertAlias";
							parm_error_value = CertAlias;
							parm_error = "Alias name is not allowed";
							result = false;
						}
					} else // if Xml Tags imporper
					{
						last_error = "Input xml error";
						result = false;
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including a RemoteException from the service, ends as failure with
			// whatever last_error was set last.
			result = false;
			Log.d(TAG, "Error in Cert Service" + e.getMessage());
		}
		// A request with a Version element but no CertAction succeeds as a version query,
		// overriding the unsupported-action error set earlier.
		if((versionChange ==1)&&(CertAction ==null)){
			//return true
			result = true;
		}

		if (result) {
			ReturnString = oparser.toString();
		} else {
			// Parameter detail is added only when all three parm fields are set; otherwise only
			// last_error is written into CertMgr.
			if (((parm_error_name != null) && (parm_error_value != null) && (parm_error != null)))
			{
				ReturnString = XmlUtils.updateNested(
						XmlUtils.replaceNode(oparser, MX_Cert_CSP_TLC,
								last_error), MX_Cert_CSP_TLC, parm_error_name,
						parm_error_value, parm_error);
			} else {
				//return the last error
				ReturnString = XmlUtils.updateValue(oparser, MX_Cert_CSP_TLC,
						last_error);
			}
		}
		return ReturnString;
	}

	/**
	 * Reads the CertMgr text as the request's DSD version, and an absent version counts as
	 * compatible. For example, 4.0 and 4.2 pass and 5.0 returns false.
	 */
	private boolean validateDsd(XmlDocument root) {
		//assume this service is compatible with all earlier DSDs
		String dsdVersion = XmlUtils.getText(root, "CertMgr" );
		if (dsdVersion == null) {
			return true;
		}
		Float dsdVersionFloat = Float.valueOf(dsdVersion);
		Float checkDsdFloat = Float.valueOf(DSD_VERSION);
		if (dsdVersionFloat <= checkDsdFloat) {
			return true;
		}
	    

		return false;
	}
	

	/**
	 * Verifies certficate date.
	 * 
	 * @param cert
	 *            The certificate path.
	 */
	public static void verifyCertificate(String cert) {
		// The verification result is discarded, so only the clock side effect remains.
		verifyCertificate(new Date(), cert);
	}
	/**
	 * Verifies certficate date in specific date.
	 * 
	 * @param date
	 *            The date to verify.
	 * @param cert
	 *            The certificate path.
	 */
	public static boolean verifyCertificate(Date date, String cert) {
		boolean result = false;
		try {
			// Any failure reading, parsing or checking the file yields false.
			result = verifyCertificate(date, getCertificate(cert));
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Verify certificate date in specific date, and set system date to
	 * certificate start date otherwise.
	 * 
	 * @param date
	 *            The date to verify.
	 * @param cert
	 *            The certificate.
	 * @return true if the certificate is valid or the clock was adjusted.
	 */
	private static boolean verifyCertificate(Date date, Certificate cert) {
		boolean result = true;
		if (bCertMgrDebug) {
			Log.d(TAG, "Verify date: " + date);
		}
		// The cast is outside the try, so a certificate that is not X.509 throws to the caller
		// instead of returning false.
		X509Certificate x509cert = (X509Certificate) cert;
		try {
			// uses X509Certificate
			x509cert.checkValidity(date);
		} catch (CertificateExpiredException e) {
			// Both out-of-range cases set the clock to notBefore and still return true; without an
			// AlarmManager they return false.
			Date notbeforedata = x509cert.getNotBefore();
			if (am != null) {
				if (bCertMgrDebug) {
					Log.d(TAG, "Expired Set to certificate date: "
							+ notbeforedata);
				}
				am.setTime(notbeforedata.getTime());
			} else
				result = false;
		}
		/*
		 * The certificate to be used is not within its validity period. This
		 * exception should be used to signal that this problem has occured.
		 */
		catch (CertificateNotYetValidException e) {
			Date notbeforedata = x509cert.getNotBefore();
			if (am != null) {
				if (bCertMgrDebug) {
					Log.d(TAG, "To Adjust clock Not yet Set to certificate date: "
							+ notbeforedata);
				}
				am.setTime(notbeforedata.getTime());
				if (bCertMgrDebug) {
					Log.d(TAG, "Set to certificate date and time: "
							+ notbeforedata);
				}
			} else
				result = false;
		} catch (Exception e) {
			// Any other exception, such as one from a null certificate, returns false without
			// touching the clock.
			if (bCertMgrDebug) {
				Log.d(TAG, "exception " + date);
			}
			result = false;
		}
		return result;
	}
	/**
	 * verify p12 certificate date.
	 */
	private static boolean verifyP12(byte[] cert, String password) {
		// Loads the PKCS12 with the password, keeps the certificate with the latest notBefore and
		// checks it against the current time; a null or wrong password, or an alias without a
		// certificate, ends in false.
		ByteArrayInputStream fin = null;
		boolean result = false;
		try {
			KeyStore p12 = KeyStore.getInstance("pkcs12");
			/*
			 * Content of the PFX file.
			 */
			fin = new ByteArrayInputStream(cert);
			/*
			 * Password for the PFX file.
			 */
			p12.load(fin, password.toCharArray());
			Enumeration<String> e = p12.aliases();
			/* stores the latter */
			X509Certificate data = null;
			Date notbeforedate = null;
			Date notbeforedate_copy = null;
			Date notafterdate = null;
			X509Certificate replica = null;
			int loopCounter = 0;
			while (e.hasMoreElements()) {
				loopCounter++;
				String alias = e.nextElement();
				data = (X509Certificate) p12.getCertificate(alias);
				notbeforedate_copy = data.getNotBefore();
				notafterdate = data.getNotAfter();
				/* checks for the first dat */
				if (notbeforedate == null) {
					notbeforedate = notbeforedate_copy;
					replica = data;
				}
				// Only a strictly later notBefore replaces the kept date, otherwise data is reset
				// to the kept certificate; with notBefore values 100 then 200, replica ends at the
				// 200 one, and on ties the first seen is kept.
				if ((notbeforedate_copy.getTime() - notbeforedate.getTime()) > 0) {
					notbeforedate = notbeforedate_copy;
				} else {
					data = replica;
				}
				if (bCertMgrDebug) {
					Log.d(TAG, loopCounter
							+ " p12 read certificate file start date: "
							+ notbeforedate_copy);
				}
				if (bCertMgrDebug) {
					Log.d(TAG, loopCounter
							+ " p12 read certificate file end date: "
							+ notafterdate);
				}
				replica = data;
			}
			if (fin != null) {
				fin.close();
			}
			result = verifyCertificate(new Date(), replica);
		} catch (Exception e) {
			if (bCertMgrDebug) {
				Log.d(TAG, "P12 exception ");
			}
		}
		return result;
	}

	/**
	 * Wraps the given bytes in a stream, reads it once and closes it.
	 */
	public InputStream byteToInputstream(byte[] bytes) {
		// A null array throws NullPointerException, because only IOException is caught.
		InputStream stream = null;
		try {
			byte[] input = new byte[bytes.length];
			stream = new ByteArrayInputStream(bytes);
			stream.read(input);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
				}
			}
		}
		return stream;
	}

	/**
	 * Public entry point: polls up to ten times with 100 ms sleeps, about one second, for the
	 * installer service, and answers with an error value instead of throwing if it never arrives.
	 */
	public synchronized String processXMLRequest(String parm, boolean trust) {
		process_str = parm;
		int i = 0;
		while ((mhelperConnection.getInstaller() == null) && (i < 10)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			i++;
		}
		// respond with a failure instead of throwing when the service is not ready
		if ((mhelperConnection.getInstaller() == null)) {
			XmlDocument iparser = new XmlDocument(process_str);
			Log.e(TAG, "### Cert Connect service is not ready");
			return XmlUtils.updateValue(iparser, MX_Cert_CSP_TLC,
					"Connect Proxy service is not ready");
		}
		// Taken again on every request, so the current service connection is used; the field is
		// static and therefore shared with other instances.
		mCertInstaller = mhelperConnection.getInstaller();
		trusted_user = trust;
		return postprocessXMLRequest(process_str);
	}

	/**
	 * Rewrites a PKCS12 blob so its key entry is stored under Certalias. It loads the source with
	 * PrivateKeyPassword and takes the first alias that has both a certificate and a key. That key
	 * is stored, with a one-element chain, in a new PKCS12 protected by the same password. Returns
	 * null when no such entry exists, when Certalias is null or empty, or when any step throws.
	 */
	public byte[] setcertAlias(byte[] FrameworkCertBytes, String Certalias,
			String PrivateKeyPassword) {

		X509Certificate certificateForGivenAlias;
		Key privateKeyForGivenAlias;

		ByteArrayInputStream fin = new ByteArrayInputStream(FrameworkCertBytes);

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// Only the entry's own certificate goes into the new chain; other certificates in the
		// original chain are not copied.
		Certificate[] chain = { null };

		try {
			KeyStore keyStorePKCS12 = KeyStore.getInstance("PKCS12");
			KeyStore keyStorePKCS12Java = KeyStore.getInstance("PKCS12");
			keyStorePKCS12.load(fin, PrivateKeyPassword
					.toCharArray());
			// load(null, null) creates an empty keystore so that entries can be added before store
			// is called.
			keyStorePKCS12Java.load(null, null);

			Enumeration<String> names = keyStorePKCS12.aliases();

			while (names.hasMoreElements()) {
				String aliasName = names.nextElement();

				// this is your x509 certificate from the p12 file
				certificateForGivenAlias = (X509Certificate) keyStorePKCS12
						.getCertificate(aliasName);
				Log.d(TAG, "certificateForGivenAlias: "
						+ certificateForGivenAlias);

				if ((certificateForGivenAlias != null) && (aliasName != null)) {
					privateKeyForGivenAlias = keyStorePKCS12.getKey(aliasName,
							PrivateKeyPassword.toCharArray());
					if (bCertMgrDebug) {
						Log.d(TAG, "privateKeyForGivenAlias: "
								+ privateKeyForGivenAlias);
					}
					if ((privateKeyForGivenAlias == null) || (Certalias == null)
							|| (Certalias.equals(""))) {
						// no key or no alias: try the next entry
					} else {

						chain[0] = certificateForGivenAlias;
						keyStorePKCS12Java.setKeyEntry(Certalias,
								privateKeyForGivenAlias, PrivateKeyPassword
										.toCharArray(), chain);
						keyStorePKCS12Java.store(os, PrivateKeyPassword
								.toCharArray());

						// Returns after the first usable entry, so a file with several keys yields
						// only the first in alias order.
						return os.toByteArray();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
