package bralabex.sysmgt;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.credential.CredentialsMatcher;

import bralabex.sysmgt.domain.IUser;

/**
 * Password handling used both for client-side encryption and for stored passwords.
 */
public interface SecurityValidator
{
    String getClientPasswordEncryptionMode();

    /**
     * login tells whether the digest is for a login form; its effect depends on the implementation.
     */
    void addPasswordDigest(HttpServletRequest request, boolean login);

    void preparePasswordToSave(IUser user);

    boolean isPasswordMatch(String clientPassword, IUser user);

    /**
     * DefaultAuthorizingRealm installs the returned matcher as its own.
     */
    CredentialsMatcher createCredentialsMatcher();
}
