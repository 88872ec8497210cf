/*
 * Wraps the platform's default TLS socket factory so that every SSLSocket it hands out has only
 * TLSv1.2 enabled. The constructor builds the inner factory once, and each createSocket overload
 * delegates to it before passing the result through enableTLSOnSocket. Cipher suites come
 * unchanged from the inner factory.
 */
package com.example.printer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the signing request: a TLS context with the platform's trust, whose sockets
 * all have TLSv1.2 enabled.
 */
public class TLSSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory internalSSLSocketFactory;

	/**
	 * Passing null key managers, trust managers and random source to init makes the context use
	 * the platform defaults; getInstance throws NoSuchAlgorithmException when no TLS provider
	 * exists.
	 */
	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		internalSSLSocketFactory = context.getSocketFactory();
	}

	/**
	 * Only the enabled protocols are narrowed; cipher suite lists are the inner factory's own.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return internalSSLSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return internalSSLSocketFactory.getSupportedCipherSuites();
	}

	/**
	 * Layers TLS over the already connected socket s; autoClose decides whether closing the TLS
	 * socket also closes s.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * A socket that is not an SSLSocket is returned untouched; for an SSLSocket, a peer that
	 * offers no TLSv1.2 fails the handshake.
	 */
	private Socket enableTLSOnSocket(Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
		}
		return socket;
	}
}
