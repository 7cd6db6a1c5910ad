/*
 * Base menu filter that rejects a menu whose user kind is set but differs from the current user's
 * kind; menus with no kind pass.
 */
package bralabex.sysmgt.support;

import bralabex.core.util.Filter;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.domain.Menu;

public abstract class AbstractMenuFilter implements Filter<Menu>{
	
	public boolean isAcceptable(Menu item){
		if(item.getUserKind() != null){//检查当前用户的类型与菜单是否匹配
			UserPrincipal principal = UserPrincipal.getCurrent();
			if(!item.getUserKind().equals(principal.getUser().getKind())){
				return false;
			}
		}
		return true;
	}

}
