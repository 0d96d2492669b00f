package com.pelbetix.touda.common.encrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 描述：使用openssl 加密、解密
 */
public class OpensslUtil {
  private static final Logger logger = LoggerFactory.getLogger(OpensslUtil.class);

  /**
   * 加密
   */
  public static String encrypt(String strIn) {
    // Stays empty when the command fails, exits non-zero or throws, so callers see "" instead of
    // an exception.
    String encryptStr = "";
    // The input is single-quoted, so the shell passes it to printf as one literal word. printf
    // appends a newline, which is encrypted too. -salt adds a random salt, so equal inputs give
    // different output on each call.
    String command = "printf '%s\\n' " + shellQuote(strIn) + " | openssl enc -aes-256-cfb -base64 -A -k 'ENCRYPTION_KEY' -salt";
    String[] cmds = {"/bin/sh", "-c", command };
    BufferedReader br = null;
    try {
      Process proc = Runtime.getRuntime().exec(cmds);
      // The process must finish before its output is read; a non-zero exit skips reading entirely.
      int status = proc.waitFor();
      if (status != 0) {
        logger.error("Failed to exec encrypt command! ");
      } else {
        br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line;
        // -A keeps the base64 output on one line.
        if ((line = br.readLine()) != null) {
          encryptStr = line;
        }
      }
    } catch (Exception e) {
      logger.error("Exec encrypt command error!", e);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return encryptStr;
  }

  /**
   * 解密
   */
  public static String decrypt(String strIn) {
    String decryptStr = "";
    // Cipher, key and base64 options must match encrypt or openssl fails and "" is returned.
    String command = "printf '%s\\n' " + shellQuote(strIn) + " | openssl enc -aes-256-cfb -d -base64 -A -k 'ENCRYPTION_KEY'";
    String[] cmds = {"/bin/sh", "-c", command };
    BufferedReader br = null;
    try {
      Process proc = Runtime.getRuntime().exec(cmds);
      int status = proc.waitFor();
      if (status != 0) {
        logger.error("Failed to exec decrypt command! ");
      } else {
        br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line;
        if ((line = br.readLine()) != null) {
          decryptStr = line;
        }
      }
    } catch (Exception e) {
      logger.error("Exec decrypt command error!", e);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return decryptStr;
  }

  /**
   * 将参数包在单引号中，并转义其中的单引号，供 /bin/sh 使用
   */
  private static String shellQuote(String value) {
    // Null becomes the text "null". Each ' is written as '\'' (close, escaped quote, reopen), so
    // it's becomes 'it'\''s'.
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

}
