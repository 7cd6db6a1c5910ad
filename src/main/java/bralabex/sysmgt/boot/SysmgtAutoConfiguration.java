package bralabex.sysmgt.boot;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import bralabex.core.context.ZSpringApplicationListener;
import bralabex.data.UserFetcher;
import bralabex.data.boot.DataAutoConfiguration;
import bralabex.sysmgt.SecurityValidator;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.auth.support.DefaultUserFetcher;
import bralabex.sysmgt.license.LicenseUtils;
import bralabex.sysmgt.support.Level0SecurityValidator;
import bralabex.sysmgt.support.Level1SecurityValidator;
import bralabex.sysmgt.support.SysmgtDaoImpl;

/**
 * the sysmgt auto configuration based on spring boot
 *
 */
@AutoConfigureAfter(DataAutoConfiguration.class)
@Import({DataAutoConfiguration.class, ShiroConfiguration.class})
@EntityScan("bralabex.sysmgt.domain")
@ComponentScan("bralabex.sysmgt.domain.support")
@Configuration
public class SysmgtAutoConfiguration {
	static {
		// once per JVM: the license context is set on each refresh before the user principal
		// listener, which requires it
		ZSpringApplicationListener.addListener(new LicenseUtils.ContextListener());
		ZSpringApplicationListener.addListener(new UserPrincipal.ContextRefreshEventUserPrincipalListener());
	}
	
	/**
	 * creates default user fetcher instance
	 *
	 * @return the default user fetcher instance {@link DefaultUserFetcher}
	 */
	@ConditionalOnMissingBean
	@Bean
	public UserFetcher userFetcher() {
		// Unlike the singleton returned by getInstance, this bean is a separate instance; both
		// read the same current principal, so they behave the same.
		return new DefaultUserFetcher();
	}
	
	/**
	 * creates a {@link SysmgtDao} object
	 *
	 * @return the {@link SysmgtDao} instance
	 */
	@ConditionalOnMissingBean
	@Bean
	public SysmgtDao sysmgtDao() {
		return new SysmgtDaoImpl();
	}
	
	/**
	 * the configuration of {@link SecurityValidator} bean.
	 * <p>
	 * it creates bean instance by following rules:
	 * <ol>
	 * <li>creates AES {@link SecurityValidator} instance if password-encryption-mode equals to 'aes' or not set</li>
	 * <li>creates MD5 {@link SecurityValidator} instance if password-encryption-mode equals to 'md5'</li>
	 * <li>creates default {@link SecurityValidator} instance({@link Level0SecurityValidator}) if
	 * password-encryption-mode equals to 'none'</li>
	 * </ol>
	 * </p>
	 */
	@ConditionalOnMissingBean(SecurityValidator.class)
	@Configuration
	static class SecurityValidatorConfiguration {
		/**
		 * creates {@link Level1SecurityValidator} instance with aes password encryption mode
		 *
		 * @return the created bean instance
		 */
		@ConditionalOnProperty(prefix = "bralabex.sysmgt", name = "password-encryption-mode", havingValue = "aes", matchIfMissing = true)
		@Bean("securityValidator")
		public SecurityValidator aesSecurityValidator() {
			return new Level1SecurityValidator();
		}
		
		/**
		 * creates {@link Level1SecurityValidator} instance with md5 password encryption mode
		 *
		 * @return the created bean instance
		 */
		@ConditionalOnProperty(prefix = "bralabex.sysmgt", name = "password-encryption-mode", havingValue = "md5")
		@Bean("securityValidator")
		public SecurityValidator md5SecurityValidator() {
			Level1SecurityValidator securityValidator = new Level1SecurityValidator();
			// This is the same class as the AES option; only the encryption mode differs.
			securityValidator.setPasswordEncryptionMode("md5");
			return securityValidator;
		}
		
		/**
		 * creates {@link Level0SecurityValidator} instance
		 *
		 * @return the created bean instance
		 */
		@ConditionalOnProperty(prefix = "bralabex.sysmgt", name = "password-encryption-mode", havingValue = "none")
		@Bean("securityValidator")
		public SecurityValidator level0SecurityValidator() {
			return new Level0SecurityValidator();
		}
	}
}
