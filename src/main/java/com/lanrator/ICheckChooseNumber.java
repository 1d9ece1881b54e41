/*
 * Declares a single no-argument callback, check, for implementers.
 */
package com.lanrator;

//定义接口
public interface ICheckChooseNumber
{
	public void check();
}
