/*
 * Exercises the Level1 security validator in its two client modes. In aes mode addPasswordDigest
 * puts a random hex salt and IV into the request and the session; the client encrypts the password
 * with AES keyed from that salt, and registration, isPasswordMatch and the realm's matcher decrypt
 * it with the session's values before comparing hashes. In md5 mode the client sends a hash of the
 * stored password joined with a salt that is issued only for login. The private helpers reproduce
 * the client's encryption so the tests can build cipher texts.
 */
package bralabex.sysmgt.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.annotation.Transactional;

import bralabex.core.util.ZStringUtils;
import bralabex.sysmgt.BadFormatPasswordException;
import bralabex.sysmgt.Fixtures;
import bralabex.sysmgt.SecurityValidator;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.TestApplication;
import bralabex.sysmgt.domain.User;

/**
 * The client password modes aes (the context's) and md5.
 */
@SpringBootTest(classes = TestApplication.class)
@Transactional
class Level1SecurityValidatorTest {

	/**
	 * 32 lowercase hex digits, that is 16 bytes, the form of both the salt and the IV.
	 */
	private static final String HEX_32 = "[0-9a-f]{32}";

	@Autowired
	SysmgtDao sysmgtDao;

	@Autowired
	SecurityValidator validator;

	@Autowired
	AuthorizingRealm realm;

	@Autowired
	org.apache.shiro.mgt.SecurityManager securityManager;

	Session session;

	@BeforeEach
	void bindSubject() {
		// Each test starts with an anonymous subject whose new session holds no salt or IV until
		// addPasswordDigest is called.
		session = Fixtures.bind(securityManager, null).getSession();
	}

	@AfterEach
	void unbindSubject() {
		ThreadContext.remove();
	}

	@Test
	void aesDigestPutsASaltAndAnIvIntoTheRequestAndTheSession() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The true flag asks for the login digest; in aes mode it sets both salt and IV.
		validator.addPasswordDigest(request, true);

		for (String key : new String[] { Level1SecurityValidator.PARAM_SALT, Level1SecurityValidator.PARAM_IV }) {
			assertTrue(((String) request.getAttribute(key)).matches(HEX_32));
			assertEquals(request.getAttribute(key), session.getAttribute(key));
		}
		// Salt and IV must be drawn separately; the check fails if one value served as both.
		assertFalse(request.getAttribute(Level1SecurityValidator.PARAM_SALT)
				.equals(request.getAttribute(Level1SecurityValidator.PARAM_IV)));
	}

	@Test
	void aClientEncryptedPasswordRegistersMatchesAndLogsIn() throws Exception {
		// Puts the salt and IV into the session; the mock request only carries them and is
		// dropped.
		validator.addPasswordDigest(new MockHttpServletRequest(), true);
		User alice = new User(null, "alice", "Alice");
		// The plain-password field carries the cipher text; registration decrypts it with the
		// session's key and stores the hash of the plain text, as the next assertion shows.
		alice.setPlainPassword(encrypt("alice's secret"));
		sysmgtDao.registerUser(alice);

		assertEquals(DefaultHash.hashAsPassword("alice's secret"), alice.getPassword());
		// With the key and IV fixed in the session, encrypt gives the same cipher text for the
		// same input; a wrong password decrypts fine but its hash does not match.
		assertTrue(validator.isPasswordMatch(encrypt("alice's secret"), alice));
		assertFalse(validator.isPasswordMatch(encrypt("a guess"), alice));

		// The realm's matcher is checked directly against an info holding the stored hash, without
		// going through a login.
		AuthenticationInfo info = new SimpleAuthenticationInfo("alice", alice.getPassword(), "realm");
		CredentialsMatcher matcher = realm.getCredentialsMatcher();
		assertTrue(matcher.doCredentialsMatch(new UsernamePasswordToken("alice", encrypt("alice's secret")), info));
		assertFalse(matcher.doCredentialsMatch(new UsernamePasswordToken("alice", encrypt("a guess")), info));
	}

	@Test
	void aCipherTextTheSessionCannotDecryptIsRefused() throws Exception {
		User bob = new User(null, "bob", "Bob");
		// Before any digest the session has no key, so even well-formed Base64 is refused as an
		// expired key rather than decrypted.
		bob.setPlainPassword("c2VjcmV0");
		assertThrows(ExpiredEncryptionKeyException.class, () -> sysmgtDao.registerUser(bob));

		validator.addPasswordDigest(new MockHttpServletRequest(), true);
		// Only the salt is varied; keeping the session's IV means the failure comes from the key
		// alone.
		String iv = (String) session.getAttribute(Level1SecurityValidator.PARAM_IV);
		String underAnotherSalt;
		// A cipher text made under a wrong key can still decrypt to valid PKCS5 padding by chance,
		// so new salts are drawn until the session's key really rejects it; otherwise registration
		// could succeed and the assertion would fail at random.
		do {
			underAnotherSalt = encrypt("bob's secret", ZStringUtils.createIdString(), iv);
		} while (decrypts(underAnotherSalt));
		bob.setPlainPassword(underAnotherSalt);
		// With a usable session key but undecryptable input, registration throws
		// BadFormatPasswordException instead of the expired-key error.
		assertThrows(BadFormatPasswordException.class, () -> sysmgtDao.registerUser(bob));
	}

	@Test
	void md5DigestGivesASaltOnlyForLoginAndMatchesTheClientHash() {
		// Built by hand because the context's validator is in aes mode.
		Level1SecurityValidator md5 = new Level1SecurityValidator();
		md5.setPasswordEncryptionMode("md5");
		MockHttpServletRequest request = new MockHttpServletRequest();
		// With the false flag no login salt is issued, and the empty string is stored in both
		// request and session.
		md5.addPasswordDigest(request, false);
		assertEquals("", request.getAttribute(Level1SecurityValidator.PARAM_SALT));
		assertEquals("", session.getAttribute(Level1SecurityValidator.PARAM_SALT));

		User carol = new User(null, "carol", "Carol");
		// In md5 mode the client already sends a hash, so the plain-password field holds one and
		// preparePasswordToSave derives the stored password from it.
		carol.setPlainPassword(DefaultHash.hashAsPassword("carol's secret"));
		md5.preparePasswordToSave(carol);
		assertTrue(md5.isPasswordMatch(DefaultHash.hashAsPassword("carol's secret"), carol));
		assertFalse(md5.isPasswordMatch(DefaultHash.hashAsPassword("a guess"), carol));

		CredentialsMatcher matcher = md5.createCredentialsMatcher();
		AuthenticationInfo info = new SimpleAuthenticationInfo("carol", carol.getPassword(), "realm");
		UsernamePasswordToken token = new UsernamePasswordToken("carol", "any");
		// The login matcher needs a salt from a true-flag digest; with only the empty one in the
		// session it throws ExpiredEncryptionKeyException whatever the token holds.
		assertThrows(ExpiredEncryptionKeyException.class, () -> matcher.doCredentialsMatch(token, info));

		md5.addPasswordDigest(request, true);
		// The true flag now issues a 32-hex-digit salt.
		String salt = (String) session.getAttribute(Level1SecurityValidator.PARAM_SALT);
		assertTrue(salt.matches(HEX_32));
		// The expected token is the hash of the stored password followed by the salt; the hash of
		// the stored password alone, without the salt, is refused.
		assertTrue(matcher.doCredentialsMatch(
				new UsernamePasswordToken("carol", DefaultHash.hashAsPassword(carol.getPassword() + salt)), info));
		assertFalse(matcher.doCredentialsMatch(
				new UsernamePasswordToken("carol", DefaultHash.hashAsPassword(carol.getPassword())), info));
	}

	/**
	 * Encrypts as the client does, with the session's salt and iv.
	 */
	private String encrypt(String password) throws Exception {
		return encrypt(password, (String) session.getAttribute(Level1SecurityValidator.PARAM_SALT),
				(String) session.getAttribute(Level1SecurityValidator.PARAM_IV));
	}

	/**
	 * Mirrors the client: the password's UTF-8 bytes, AES encrypted, then Base64 encoded, so the
	 * validator can decode and decrypt them.
	 */
	private static String encrypt(String password, String salt, String iv) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	private boolean decrypts(String cipherText) throws Exception {
		try {
			// Returns false only on a padding failure; any other exception from key derivation or
			// Base64 decoding propagates to the test.
			cipher(Cipher.DECRYPT_MODE, (String) session.getAttribute(Level1SecurityValidator.PARAM_SALT),
					(String) session.getAttribute(Level1SecurityValidator.PARAM_IV))
							.doFinal(Base64.getDecoder().decode(cipherText));
			return true;
		} catch (javax.crypto.BadPaddingException e) {
			return false;
		}
	}

	private static Cipher cipher(int mode, String salt, String iv) throws Exception {
		// The key is PBKDF2 with HmacSHA1 over Level1SecurityValidator.PBEKEYSPEC_PWD and the
		// hex-decoded salt, 3 iterations, 128 bits; these must agree with the validator or every
		// decrypt on its side fails.
		PBEKeySpec keySpec = new PBEKeySpec(Level1SecurityValidator.PBEKEYSPEC_PWD,
				DatatypeConverter.parseHexBinary(salt), 3, 128);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The 16-byte IV from the session makes CBC output repeatable for a given salt and
		// password.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(DatatypeConverter.parseHexBinary(iv)));
		return cipher;
	}

}
