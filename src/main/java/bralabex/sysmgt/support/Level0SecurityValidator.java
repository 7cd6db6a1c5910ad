/*
 * Validator for passwords sent as plain text. It adds nothing to the request. The password is
 * MD5-hashed with the configured iteration count both when saved and when compared, so stored
 * values are unsalted hex hashes.
 */
package bralabex.sysmgt.support;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;

import bralabex.sysmgt.domain.IUser;

/**
 * 用户密码，明码传输，服务器端和数据库里，以分级MD5保存（依然属于明码保存），某些场景不适用（如网银等需要高安全性的场景）
 */
public class Level0SecurityValidator extends AbstractSecurityValidator{
	
	
	@Override
	public String getClientPasswordEncryptionMode() {
		// Reports no client-side encryption mode.
		return "";
	}
	
	@Override
	public void addPasswordDigest(HttpServletRequest request, boolean login) {
		
	}

	
	@Override
	public void preparePasswordToSave(IUser u) {
		u.setPassword(DefaultHash.hashAsPassword(u.getPlainPassword(), getHashIterations()));
	}
	
	@Override
	public boolean isPasswordMatch(String clientPassword, IUser u) {
		String hashedClientPwd = DefaultHash.hashAsPassword(clientPassword, getHashIterations());//创建出hash值
		return u.getPassword().equals(hashedClientPwd);//跟原来存储的密码hash值对比
	}

	
	@Override
	public CredentialsMatcher createCredentialsMatcher(){
		HashedCredentialsMatcher result = new HashedCredentialsMatcher(DefaultHash.HASH_ALGORITHM);
		// Stored passwords come from DefaultHash.toHex, so the matcher decodes hex, and its
		// iteration count must equal the one used when saving.
		result.setStoredCredentialsHexEncoded(true);
		result.setHashIterations(getHashIterations());
		
		return result;
	}

	
}
