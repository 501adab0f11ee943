/*
 * HTTP authentication scheme named "Kerberos" on top of GGSSchemeBase. Its own work is
 * generateToken, which hands the incoming token, the target server and the credentials to the
 * inherited generateGSSToken along with this scheme's mechanism Oid. It reports no realm and
 * declares itself connection based.
 */
package org.apache.http.impl.auth;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.protocol.HttpContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class KerberosScheme extends GGSSchemeBase {

    /**
     * stripPort and useCanonicalHostname go to GGSSchemeBase unchanged; this class reads neither.
     */
    public KerberosScheme(boolean stripPort, boolean useCanonicalHostname) {
        super(stripPort, useCanonicalHostname);
    }

    @Override
    public Header authenticate(
            final Credentials credentials,
            final HttpRequest request,
            final HttpContext context) throws AuthenticationException {
        // Delegates to the superclass unchanged.
        return super.authenticate(credentials, request, context);
    }

    /**
     * A new Oid is parsed on every call; the Oid and the scheme name are all that differ from
     * SPNegoScheme.
     */
    @Override
    protected byte[] generateToken(final byte[] input, final String authServer, final Credentials credentials) throws GSSException {
        // The Oid constructor throws GSSException for a malformed string, which this method
        // declares.
        return generateGSSToken(input, new Oid("1.2.840.113554.1.2.2"), authServer, credentials);
    }

    @Override
    public String getSchemeName() {
        return "Kerberos";
    }

    @Override
    public String getRealm() {
        // Always null here.
        return null;
    }

    @Override
    public boolean isConnectionBased() {
        // A connection-based scheme's authorization holds for one connection rather than for each
        // request.
        return true;
    }

}
