package bralabex.data.boot;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.ehcache.EhCacheManagerFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

import bralabex.core.context.ZSpringApplicationListener;
import bralabex.core.util.ZStringUtils;
import bralabex.data.jpa.CommonDao;

/**
 * the data layer's configuration based on spring boot
 *
 */
@Configuration
public class DataAutoConfiguration {
	/**
	 * creates the read-write {@link CommonDao}
	 *
	 * @return the dao bean
	 */
	@ConditionalOnMissingBean(name = "readWriteDao")
	@Bean
	public CommonDao readWriteDao() {
		// This bean is left out when the host already has a bean named readWriteDao. The condition
		// checks the name, not the type.
		return new CommonDao();
	}
	
	/**
	 * the listener that hands each refreshed context on
	 *
	 * @return the listener bean
	 */
	@Bean
	public ZSpringApplicationListener zSpringApplicationListener() {
		// This must be a bean, or Spring never delivers refresh events to the static listener
		// list.
		return new ZSpringApplicationListener();
	}
	
	/**
	 * the ehcache manager. each context gets one of its own name, since ehcache allows only one
	 * manager of a name in a JVM
	 *
	 * @return the factory of the ehcache manager
	 */
	@ConditionalOnMissingBean(name = "ehCacheManager")
	@Bean
	public EhCacheManagerFactoryBean ehCacheManager() {
		EhCacheManagerFactoryBean factoryBean = new EhCacheManagerFactoryBean();
		factoryBean.setConfigLocation(new ClassPathResource("bralabex/data/ehcache.xml"));
		// A random 32-hex-digit name for each context, so contexts started in the same JVM never
		// share a manager name.
		factoryBean.setCacheManagerName(ZStringUtils.createIdString());
		return factoryBean;
	}
}
