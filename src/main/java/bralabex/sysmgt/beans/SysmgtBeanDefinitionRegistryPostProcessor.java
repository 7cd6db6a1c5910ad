/*
 * Adds this module's default bean definitions on top of those the data layer adds, then registers
 * two context-refresh listeners after the bean factory has been post-processed. Each default is
 * added through addBeanDefIfLocalAbsent, after the superclass has run its own defaults, so the
 * data-layer definitions are in place first. The listener registration runs after the superclass's
 * factory processing and goes to the static ContextRefreshEventPublisher rather than to the bean
 * factory.
 */
package bralabex.sysmgt.beans;

import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

import bralabex.core.context.ContextRefreshEventPublisher;
import bralabex.data.UserFetcher;
import bralabex.data.beans.DataBeanDefinitionRegistryPostProcessor;
import bralabex.sysmgt.SecurityValidator;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.auth.support.DefaultUserFetcher;
import bralabex.sysmgt.license.LicenseUtils;
import bralabex.sysmgt.support.Level1SecurityValidator;
import bralabex.sysmgt.support.SysmgtDaoImpl;

public class SysmgtBeanDefinitionRegistryPostProcessor extends DataBeanDefinitionRegistryPostProcessor {

	@Override
	protected void addDefaultBeanDefs() {
		// The superclass runs first so its data-layer defaults are added before the user, DAO and
		// validator defaults below.
		super.addDefaultBeanDefs();
		addBeanDefIfLocalAbsent(UserFetcher.class, DefaultUserFetcher.class);
		addBeanDefIfLocalAbsent(SysmgtDao.class, SysmgtDaoImpl.class);
		addBeanDefIfLocalAbsent(SecurityValidator.class, Level1SecurityValidator.class);
		// Only the type is given here, so the definition's class is LifecycleBeanPostProcessor
		// itself.
		addBeanDefIfLocalAbsent(LifecycleBeanPostProcessor.class);
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
		super.postProcessBeanFactory(factory);
		// These listeners are handed to the publisher's static registry, not declared as beans,
		// and are added only after the superclass has processed the factory.
		ContextRefreshEventPublisher.addListener(new LicenseUtils.ContextListener());
		ContextRefreshEventPublisher.addListener(new UserPrincipal.ContextRefreshEventUserPrincipalListener());
	}
}
