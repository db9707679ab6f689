/*
 * Symmetric encryption of byte arrays, keyed by a password given at construction or later through
 * setPws. Both directions require a non-empty password and pass CryptoUtil that password with a
 * fixed suffix appended, so both sides must use the same password.
 */
package com.welmerex.mobileark.crpto.api;

import com.welmerex.mobileark.crpto.util.CryptoUtil;

public class ACryptoImpl implements CryptoInterface {

   private static final String LOCAL_PWS = "fhcom";
   private static final String ERROR_MSG = "Your secret key is illegal, please check it";
   
   private String mPassWord;
   
   public ACryptoImpl() {
       init();
   }
   
   public ACryptoImpl(String passWord) {
       init(passWord);
   }

   private void init() {
   }
   
   private void init(String passWord) {
       mPassWord = passWord;
   }

   public byte[] encryptData(byte[] input) {

        // An instance built with the no-argument constructor throws here until setPws supplies a
        // non-empty password.
        if (!CryptoUtil.isNotEmpty(mPassWord)) {
            throw new IllegalArgumentException(ERROR_MSG);
          }
        return CryptoUtil.encrypt_A(input, mPassWord +  LOCAL_PWS);
   }

   public byte[] decryptData(byte[] input) {

        if (!CryptoUtil.isNotEmpty(mPassWord)) {
            throw new IllegalArgumentException(ERROR_MSG);
          }

        return CryptoUtil.decrypt_A(input, mPassWord + LOCAL_PWS);
   }
   
   public void setPws(String pws) {
       mPassWord = pws;
   }
}
