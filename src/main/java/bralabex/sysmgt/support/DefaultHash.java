/*
 * MD5 hashing helper with a default of three iterations and no salt. Its static helpers turn a
 * password into the hex string that the validators store and compare.
 */
package bralabex.sysmgt.support;

import org.apache.shiro.crypto.hash.SimpleHash;

/**
 * 对于本库，只支持一种hash算法：MD5。
 */
public class DefaultHash extends SimpleHash {

	public static final String HASH_ALGORITHM = "MD5"; //哈希加密算法
	public static final int HASH_ITERATIONS   = 3; //扭曲次数

	public static final String ATT_HASH_ITERATIONS   = "hashIterations";
	
	public DefaultHash(Object src){
		this(src, HASH_ITERATIONS);		
	}

	public DefaultHash(Object src, int hashIterations){
		// With no salt, the same source and iteration count always give the same hash.
		super(HASH_ALGORITHM, src, null, hashIterations);
	}
	
	public DefaultHash(String algorithmName, Object source, Object salt, int hashIterations){
		super(algorithmName, source, salt, hashIterations);
	}
	
	/**
	 * 使用默认的加密算法，对用户真实密码进行加密，产生要保存到数据库里的密码
	 */
	public static String hashAsPassword(Object source){
		// For example, hashAsPassword(pwd) equals hashAsPassword(pwd, 3).
		return hashAsPassword(source, HASH_ITERATIONS);
	}

	public static String hashAsPassword(Object source, int hashIterations){
		final SimpleHash hash = new DefaultHash(source, hashIterations);
		return hash.toHex();
	}

}
