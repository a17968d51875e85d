package com.github.evtalix.mybatisplus.encrypt;

/**
 * 加密解密接口
 *
 * 用户需实现此接口的 encrypt() 及 decrypt() 方法，再将自定义的Encrypt实现类添加到Spring容器中，
 * 此项目就会自动加载，并在底层帮助用户加解密。
 *
 */
public interface Encrypt {
	/**
	 * 加密
	 *
	 * @param value 需要加密的字符串
	 */
	String encrypt(String value);

	/**
	 * 解密
	 *
	 * @param value 需要解密的字符串
	 */
	String decrypt(String value);
}
