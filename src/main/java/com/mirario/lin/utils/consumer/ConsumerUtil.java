/*
 * Decrypts Base64 AES/ECB/PKCS5Padding license values with a key read from the license.key system
 * property on every call.
 */
package com.mirario.lin.utils.consumer;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * license.properties的解密
 */
public class ConsumerUtil {

	/**
	 * 本部署的AES密钥，由启动参数 -Dlicense.key 给出；未给出时为null
	 */
	public static String getKey() {
		return System.getProperty("license.key");
	}

	/**
	 * 解密license的属性值：Base64编码的AES（AES/ECB/PKCS5Padding）密文
	 * @param value 密文
	 * @return 明文
	 * @throws Exception 密钥或密文不正确
	 */
	public static String aesDecrypt(String value) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes must be 16, 24 or 32 long for AES. An unset property makes
		// getKey() null, and this line then throws.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey().getBytes("UTF-8"), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(value)), "UTF-8");
	}

}
