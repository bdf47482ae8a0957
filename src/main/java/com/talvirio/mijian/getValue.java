/*
 * Single-method contract mapping a string key to a stored string value.
 */
package com.talvirio.mijian;

/*
*getValue的实现类通过getPreference(String str)获取登录后保存的用户信息
*/
public interface getValue {
public abstract String getPreference(String str);
}
