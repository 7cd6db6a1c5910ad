/*
 * Menu filter that adds a Shiro permission check to the user-kind check, using the menu's id as
 * the permission; INSTANCE is a shared instance.
 */
package bralabex.sysmgt.support;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

import bralabex.sysmgt.domain.Menu;

public class DefaultMenuFilter extends AbstractMenuFilter{
	
	public static final DefaultMenuFilter INSTANCE = new DefaultMenuFilter();
	
	@Override
	public boolean isAcceptable(Menu item){
		if(super.isAcceptable(item)){
			Subject subject = SecurityUtils.getSubject();
			if(!subject.isPermitted(item.getId())){//检测当前用户是否有访问本菜单的权限
				return false;
			}
			
			return true;
		}

		return false;
	}

}
