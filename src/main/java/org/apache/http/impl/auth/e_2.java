package org.apache.http.impl.auth;

import d5.o_2;

import e5.j_2;

import org.apache.http.auth.AuthenticationException;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class e_2 extends a_2 {

    /**
     * Both flags are passed to the superclass unchanged.
     */
    public e_2(boolean stripPort, boolean useCanonicalHostname) {
        super(stripPort, useCanonicalHostname);
    }

    @Override
    public d5.d_2 a(
            final j_2 credentials,
            final o_2 request,
            final d6.e_2 context) throws AuthenticationException {
        return super.a(credentials, request, context);
    }

    @Override
    protected byte[] l(final byte[] input, final String authServer, final j_2 credentials) throws GSSException {
        // The Oid constructor throws GSSException for a malformed string, which this method
        // declares.
        return k(input, new Oid("1.3.6.1.5.5.2"), authServer, credentials);
    }

    @Override
    public String f() {
        return "Negotiate";
    }

    @Override
    public String c() {
        // Always null here.
        return null;
    }

    @Override
    public boolean d() {
        return true;
    }

}
