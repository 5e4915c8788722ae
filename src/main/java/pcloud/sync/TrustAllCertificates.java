/*
 * Implements X509TrustManager with client and server checks that return without throwing;
 * HttpFileClient.withTrustAllSsl registers it for https on port 443.
 */
package pcloud.sync;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Accepts every certificate without any check
final class TrustAllCertificates implements X509TrustManager {
	public final void checkClientTrusted(X509Certificate[] certs, String authType) {
		return;
	}
	public final void checkServerTrusted(X509Certificate[] certs, String authType) {
		return;
	}
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
