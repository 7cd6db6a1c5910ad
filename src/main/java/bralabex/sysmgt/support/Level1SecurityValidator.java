/*
 * Validator for passwords the client sends encrypted. addPasswordDigest must run first: it puts a
 * fresh one-time salt, and in aes mode an IV, into both the request and the Shiro session. In aes
 * mode, later calls read those session values, derive an AES key with PBKDF2, and decrypt the
 * Base64 ciphertext before hashing it with DefaultHash. In md5 mode the client sends a hash, which
 * is saved as it is; at login, the stored hash plus the session salt is hashed again and compared.
 */
package bralabex.sysmgt.support;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SaltedAuthenticationInfo;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authc.credential.SimpleCredentialsMatcher;
import org.apache.shiro.crypto.hash.Hash;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ByteSource;
import org.springframework.util.Assert;

import bralabex.core.util.ZStringUtils;
import bralabex.sysmgt.BadFormatPasswordException;
import bralabex.sysmgt.domain.IUser;
import bralabex.sysmgt.util.ZSecurityUtils;

/**
 * 用户密码，密文传输，解密后匹配，服务器端和数据库里以分级MD5保存
 */
public class Level1SecurityValidator extends AbstractSecurityValidator {
	/**
	 * Keys under which salt and IV go into request and session; decryptClientPassword and
	 * getOneShotSalt read them back from the session.
	 */
	public static final String PARAM_SALT = "_salt";
	public static final String PARAM_IV = "_iv";
	
	/**
	 * Fixed PBKDF2 password input; the per-session salt is what varies the derived key.
	 */
	protected static final char[] PBEKEYSPEC_PWD = "something".toCharArray();
	
	
	/**
	 * 必须与前端一致。<br>
	 * 只允许使用 aes 或者 md5
	 */
	protected String passwordEncryptionMode = "aes";

	
	@Override
	public String getClientPasswordEncryptionMode() {
		return passwordEncryptionMode;
	}

	public void setPasswordEncryptionMode(String passwordEncryptionMode) {
		// Accepts only aes or md5 in any letter case, so "des" throws; null fails both checks and
		// throws too.
		if(!"aes".equalsIgnoreCase(passwordEncryptionMode)
				&& !"md5".equalsIgnoreCase(passwordEncryptionMode)){
			throw new IllegalArgumentException("only [aes] or [md5] are acceptable");
		}
		
		// Lower-cased so isClientPasswordHashed's exact "md5" test holds for input such as "MD5".
		this.passwordEncryptionMode = passwordEncryptionMode.toLowerCase();
	}
	
	/**
	 * 客户端密码是否为MD5密文？
	 */
	protected boolean isClientPasswordHashed(){
		return "md5".equals(passwordEncryptionMode);
	}

	
	@Override
	public void addPasswordDigest(HttpServletRequest request, boolean login) {
		Session session = ZSecurityUtils.getSession();
		
		if(isClientPasswordHashed()){
			// In md5 mode only login needs a fresh salt; otherwise an empty salt is stored,
			// replacing any earlier one.
			addParameter(request, session, PARAM_SALT, login?ZStringUtils.createIdString(): "");
		}else{
			// aes mode needs both a salt for the PBKDF2 key and an IV for CBC; each call replaces
			// the previous pair, so the client must encrypt with the latest values.
			addParameter(request, session, PARAM_SALT, ZStringUtils.createIdString());
			addParameter(request, session, PARAM_IV, ZStringUtils.createIdString());
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("put salt[{}] and iv into session[{}]", request.getAttribute(PARAM_SALT), session.getId());
		}
	}
	
	protected void addParameter(HttpServletRequest request, Session session, String key, String value){
		request.setAttribute(key, value);
		// The request copy serves the current request; the session copy lasts until the later
		// request that decrypts.
		session.setAttribute(key, value);//存入session
	}
	
	/**
	 * 用session里的salt及密钥,对客户端密码密文进行解密成真文
	 */
	protected String decryptClientPassword(String encryptedClientPassword){
		Assert.notNull(encryptedClientPassword, "[clientPassword] is required");
		
		if(isClientPasswordHashed()){
			return encryptedClientPassword;//已经是hash值，不能再解密啊
		}
		
		Subject currentUser = SecurityUtils.getSubject();
		Session session = currentUser.getSession();
		//恢复session的超时时间
		ZSecurityUtils.restoreSessionTimeout(session);

		//从session里拿salt和iv值
		String salt = (String) session.getAttribute(PARAM_SALT);
		String iv = (String) session.getAttribute(PARAM_IV);
		if(logger.isDebugEnabled()){
			logger.debug("got salt[{}] from session[{}]", salt, session.getId());
		}
		
		// An empty salt or IV means the session never got them or lost them, so the key cannot be
		// rebuilt.
		if(ZStringUtils.isEmpty(salt) || ZStringUtils.isEmpty(iv)){
			throw new ExpiredEncryptionKeyException();
		}
		
		SecretKey secretKey = null;
		try{
			// Salt and IV are hex strings; PBKDF2 with 3 iterations and 128 bits of output gives a
			// 16-byte AES-128 key, which the client must derive the same way.
			KeySpec keySpec = new PBEKeySpec(PBEKEYSPEC_PWD, DatatypeConverter.parseHexBinary(salt), 3, 128/*hashSizeInBits*/);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			secretKey = factory.generateSecret(keySpec);
		}catch(Exception ex){
			throw new IllegalStateException("failed to generate SecretKey", ex);
		}
	
		SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
		//init the symmetric cipher for decryption
		Cipher cipher = null;
		try{
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//使用分组块密码
			// The IV must decode to 16 bytes, the AES block size, or init fails and raises the
			// exception below.
			IvParameterSpec ivParameterSpec = new IvParameterSpec(DatatypeConverter.parseHexBinary(iv));
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		}catch(Exception ex){
			throw new UnsupportedOperationException("failed to init javax.crypto.Cipher", ex);
		}
		
		byte[] cipherText = ZStringUtils.decodeBase64ToBytes(encryptedClientPassword);
		
		byte[] plainTextBytes = cipherText;
		try{
			// A key, IV or ciphertext that doesn't match typically fails the PKCS5 padding check
			// here.
			plainTextBytes = cipher.doFinal(cipherText);
		}catch(Exception ex){
			throw new BadFormatPasswordException("无法用 session里的 salt["+salt+"] 去解密客户端的数据。请确认前端加密所使用的 salt与 session里的一致", ex);			
		}
		
		return new String(plainTextBytes, StandardCharsets.UTF_8);
	}

	
	@Override
	public void preparePasswordToSave(IUser u) {
		if(isClientPasswordHashed()){//前端传过来就是密文，那不用解密直接保存
			u.setPassword(u.getPlainPassword());
			return;
		}
		
		//客户端传过来是密文，得先解密，再进行hash加密
		String plainPwd = decryptClientPassword(u.getPlainPassword());
		// Once decrypted, the password is hashed just as Level0SecurityValidator does it.
		u.setPassword(DefaultHash.hashAsPassword(plainPwd, getHashIterations()));
	}

	/**
	 * 获取客户端加密时，所用的一次性盐
	 */
	protected String getOneShotSalt(){
		String result = null;
		Subject currentUser = SecurityUtils.getSubject();
		Session session = currentUser.getSession();
		result	= (String)session.getAttribute(PARAM_SALT);
		// Empty covers both a missing attribute and the empty salt that md5 mode stores outside
		// login.
		if(ZStringUtils.isEmpty(result)){
			throw new ExpiredEncryptionKeyException();
		}
		
		return result;
	}
	
	@Override
	public boolean isPasswordMatch(final String clientPassword, final IUser u) {
		// false selects the non-login matcher, so in md5 mode the client hash is compared with the
		// stored hash without any session salt.
		final CredentialsMatcher matcher = createCredentialsMatcher(false);
		
		AuthenticationToken clientToken = new AuthenticationToken(){//由前端传过来的
			@Override
			public Object getPrincipal() {
				return null;
			}
			@Override
			public Object getCredentials() {
				return clientPassword;
			}
		};
		
		AuthenticationInfo infoFromServer = new SaltedAuthenticationInfo(){//由后端提供的
			@Override
			public PrincipalCollection getPrincipals() {
				return null;
			}
			@Override
			public Object getCredentials() {
				return u.getPassword();
			}
			@Override
			public ByteSource getCredentialsSalt() {
				// A null salt makes HashedCredentialsMatcher hash without salt, matching how
				// DefaultHash stored it.
				return null;
			}
		};
		
		return matcher.doCredentialsMatch(clientToken, infoFromServer);
	}
	
	/**
	 * 用于登录验证的
	 */
	@Override
	public CredentialsMatcher createCredentialsMatcher() {
		return createCredentialsMatcher(true);
	}
	
	
	protected CredentialsMatcher createCredentialsMatcher(final boolean forLogin){
		if(isClientPasswordHashed()){
			return new SimpleCredentialsMatcher(){
				@Override
				public boolean doCredentialsMatch(AuthenticationToken clientToken, AuthenticationInfo infoFromServer) {
					Object clientPwd = clientToken.getCredentials();

					Object serverPwd = null;
					if(forLogin){
						// For example, stored hash H and session salt S give hashAsPassword(H +
						// S); the client must send that same value.
						String salt = getOneShotSalt();
						serverPwd = DefaultHash.hashAsPassword(infoFromServer.getCredentials().toString() + salt, getHashIterations());
					}else{
						serverPwd = infoFromServer.getCredentials().toString();
					}
	
					// Shiro's equals compares byte content when both values convert, so a char[]
					// token can match a String.
					return super.equals(clientPwd, serverPwd);
				}
			};
		}else{
			HashedCredentialsMatcher result = new HashedCredentialsMatcher(DefaultHash.HASH_ALGORITHM){
				@Override
				protected Hash hashProvidedCredentials(Object credentials, Object salt, int hashIterations) {
					String encrypted = null;
					if(credentials instanceof char[]){//由 Shiro生成的 UsernamePasswordToken在这里 
						encrypted = new String((char[])credentials);
					}else if(credentials instanceof String){
						encrypted = (String)credentials;
					}else{
						throw new BadFormatPasswordException("acceptable credential type is char[] or String, but the given is : "+credentials.getClass());
					}
					// Decrypting first means Shiro hashes the real password before comparing it
					// with the stored hex hash.
					String plainPwd = decryptClientPassword(encrypted);
					
					return super.hashProvidedCredentials(plainPwd, salt, hashIterations);
				}
			};
			result.setStoredCredentialsHexEncoded(true);
			// Must equal the count used by preparePasswordToSave, or no stored hash will match.
			result.setHashIterations(getHashIterations());		
			
			return result;
		}
	}
	
}
