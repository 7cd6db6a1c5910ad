/*
 * Menu filter that, after the user-kind check, accepts menus with no ordinal and rejects those
 * whose ordinal is at or above the fixed threshold; ordinal 5, for example, passes.
 */
package bralabex.sysmgt.support;

import bralabex.sysmgt.domain.Menu;

public class LocalDevEnvMenuFilter extends AbstractMenuFilter{

	public static final LocalDevEnvMenuFilter INSTANCE = new LocalDevEnvMenuFilter();
	
	@Override
	public boolean isAcceptable(Menu item) {
		if(super.isAcceptable(item)){//基类要检验类型
			if(item.getOrdinal() == null){// 没有序号的菜单直接接受
				return true;
			}
			
			// 排除序号不小于该值的菜单
			if(item.getOrdinal() >= 1.23456789E9){
				return false;
			}
			
			// 满足要求
			return true;
		}
		
		return false;
	}

}
