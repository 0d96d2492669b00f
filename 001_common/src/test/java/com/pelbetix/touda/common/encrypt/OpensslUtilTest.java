/*
 * Checks that encrypting and then decrypting gives back the text, even a long one with
 * backslashes. It also checks that two encryptions of the same text differ, and that decrypting
 * text that is not ciphertext gives an empty string.
 */
package com.pelbetix.touda.common.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class OpensslUtilTest {

	@Test
	public void encryptThenDecryptGivesTheText() {
		String secret = OpensslUtil.encrypt("it's a secret");
		assertNotEquals("", secret);
		assertNotEquals(secret, OpensslUtil.encrypt("it's a secret"));
		assertEquals("it's a secret", OpensslUtil.decrypt(secret));
		assertEquals("", OpensslUtil.decrypt("not base64 ciphertext"));
		String longText = "dir C:\\temp\\new " + new String(new char[200]).replace('\0', 'x');
		assertEquals(longText, OpensslUtil.decrypt(OpensslUtil.encrypt(longText)));
	}
}
