/*
 * Fixed table of player-facing message strings, in Chinese, about failed skills and attacks, read
 * by index.
 */
package com.SybeNex.ui;

public final class ErrorMessages {
	//游戏对公用的敦促提醒语汇
	public static final String[] messages = new String[] { 
		"",
		"没有掌握技能", 
		"不能攻击他人", 
		"双方等级超过30级，才能互相攻击", 
		"目标不允许攻击", 
		"法术值不够", 
		"职业类型不匹配", 
		
		"不能在马上施放技能", 
		"蓄气被打断", 
		"攻击超出射程", 
		"不能攻击目标", 
		"对方不是复活目标", 
		"目标已经挂了",
		
		"目标在安全区域内,不可攻击", 
		"合体失败，没有指定的召唤兽【仙灵】", 
		"召唤失败，合体状态不允许召唤", 
	};
}
