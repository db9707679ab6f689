/*
 * Static helpers for AES encryption and decryption with a password-derived key, a blank-string
 * check, and Base64 encoding that returns a String.
 */
package com.welmerex.mobileark.crpto.util;

import android.util.Log;

import com.welmerex.mobiark.mcm.util.Base64Util;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	  /**
	   * Uses the provider's default transformation for "AES". Any failure, such as a null
	   * password, is printed and returns null, so callers must check for null.
	   */
	  public static byte[] encrypt_A(byte[] content, String password) {   
	         try {   
	             SecretKeySpec skeySpec = createSecretKey(password);  
	             Cipher cipher = Cipher.getInstance("AES");   
	             cipher.init(Cipher.ENCRYPT_MODE, skeySpec);   
	             return cipher.doFinal(content);   

	         } catch (Exception e) {   
	             e.printStackTrace();   

	             return null;   

	         }   
	     }   
	   
	   
	 /**
	  * Reverses encrypt_A only with the same password, since both derive the key through
	  * createSecretKey. A key or padding failure returns null.
	  */
	 public static byte[] decrypt_A(byte[] content, String password) {   
	          try   
	         {   
	              SecretKeySpec skeySpec = createSecretKey(password);   
	              Cipher cipher = Cipher.getInstance("AES");   
	              cipher.init(Cipher.DECRYPT_MODE, skeySpec);   
	              return cipher.doFinal(content);   

	          } catch (Exception e) {   
	              e.printStackTrace();   

	              return null;   

	          }   
	      }   
	   
	   
	  // the key is the password bytes, cut or zero-padded to 16 bytes
	  private static SecretKeySpec createSecretKey(String password) {   
	             byte[] d = new byte[16];   
			     byte[] bytes = password.getBytes();
			     ByteBuffer bb = ByteBuffer.allocate(16);
			     // Example: an 8-byte password fills bytes 0–7 and leaves 8–15 at zero, while a
			     // 20-byte password keeps only its first 16 bytes.
			     int length = bytes.length > 16 ? 16 : bytes.length;
			     System.arraycopy(bytes, 0, d, 0, length);
			     bb.put(d);
	              return new SecretKeySpec(bb.array(), "AES"); 

	      }   
	   

	/**
	 * Returns false for null, empty or whitespace-only input such as "  ", and true otherwise.
	 */
	public static boolean isNotEmpty( String string )
	{
		if( string == null || "".equals(string.trim() ) )
		    return false;
        return true;
	}
	    /**
	     * Encodes the UTF-8 bytes of str and falls back to the default charset only if that lookup
	     * throws. A null str ends in a NullPointerException thrown from the catch block.
	     */
	    public static String base64Encode(String str){
    		byte[] bodyBytes = null;
    		try
        	{
        		bodyBytes = str.getBytes("UTF-8");
        	}
        	catch( Exception e )
        	{
        		Log.e("Utils.base64Encode(): ", e.getMessage());
        		bodyBytes = str.getBytes();
        	}
    		
    		return base64Encode(bodyBytes);
    	}
        
        /**
         * Base64Util produces the encoded bytes, which are turned into a String with the default
         * charset.
         */
        public static String base64Encode(byte[] bodyBytes){
        	
        	byte[] base64Bytes = null;
        	String base64St = null;
        	
            base64Bytes = Base64Util.encodeBase64(bodyBytes);
           
            base64St = new String(base64Bytes );
           
            
            return base64St;
        }
}
