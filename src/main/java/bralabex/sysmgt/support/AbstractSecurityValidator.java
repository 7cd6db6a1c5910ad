/*
 * Shared base for the password validators. It keeps the Spring application context given by the
 * container and an optional hash iteration count. When the count is never set, the count falls
 * back to DefaultHash's default.
 */
package bralabex.sysmgt.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import bralabex.core.util.ZReflectionUtils;
import bralabex.sysmgt.SecurityValidator;

public abstract class AbstractSecurityValidator implements SecurityValidator, InitializingBean, ApplicationContextAware{
	
	protected final Logger logger = LoggerFactory.getLogger(ZReflectionUtils.findOriginalClass(this.getClass()));

	protected ApplicationContext context;
	private Integer hashIterations;
	
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.context = applicationContext;
	}

	public int getHashIterations() {
		// The boxed field is null until the setter runs, so an unset count reads as the default of
		// 3.
		return hashIterations != null?hashIterations: DefaultHash.HASH_ITERATIONS;
	}

	public void setHashIterations(int hashIterations) {
		this.hashIterations = hashIterations;
	}

	@Override
	public void afterPropertiesSet() throws Exception {	
	}

}
