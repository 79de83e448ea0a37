// Stand-in for aSmack's org.jivesoftware.smack.AndroidConnectionConfiguration, on Smack 3.2.1's
// ConnectionConfiguration. On a JVM the defaults serve: the truststore is the JVM's cacerts, and with
// chain, root-CA, self-signed, expiry and domain checks all off (Smack 3.2.1's defaults) its
// ServerTrustManager accepts the server's self-signed certificate, so TLS starts.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port, String name) {
        super(host, port, name);
    }
}
