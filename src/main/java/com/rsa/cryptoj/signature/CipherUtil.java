package com.rsa.cryptoj.signature;

final class CipherUtil {



  private static final String MODE_CBC = "CBC";
  private static final String MODE_CFB = "CFB";
  private static final String MODE_CTR = "CTR";
  private static final String MODE_OFB = "OFB";
  private static final String MODE_ECB = "ECB";



  private static final String ALG_DESEDE = "DESede";
  private static final String ALG_RC2 = "RC2";
  private static final String ALG_AES = "AES";

  /**
   * Case-sensitive substring checks in the order ECB, CFB, CTR, OFB. Anything else, such as
   * "AES/ofb", yields CBC.
   */
  public static String getMode(String transformation){
    if (transformation.contains(MODE_ECB)){
      return MODE_ECB;
    }
    if (transformation.contains(MODE_CFB)){
      return MODE_CFB;
    }
    if (transformation.contains(MODE_CTR)){
      return MODE_CTR;
    }
    if (transformation.contains(MODE_OFB)){
      return MODE_OFB;
    }
    //CBC is default
    return MODE_CBC;
  }

  public static String getPadding(){
    return "PKCS5Padding";
  }

  /**
   * Returns "" when nothing matches; getKeySize then falls through to 1024.
   */
  public static String getAlgorithm(String transformation){
    if (transformation.contains("DES_EDE")){
      return ALG_DESEDE;
    }
    if (transformation.contains(ALG_RC2)) {
      return ALG_RC2;
    }
    if (transformation.contains(ALG_AES)) {
      return ALG_AES;
    }
    return "";
  }

  /**
   * Sizes are in bits. "DES_EDE" wins over AES, so "DES_EDE/AES256" gives 192. For AES, only the
   * part from "AES" on is read, so "PBEWithHmacSHA256AndAES_128" gives 128; there "256" is
   * checked before "192", with 128 as the default.
   */
  public static int getKeySize(String transformation){

    if (transformation.contains("DES_EDE")){
      return 192;
    }
    if (transformation.contains(ALG_AES)) {
      String aes = transformation.substring(transformation.indexOf(ALG_AES));
      if (aes.contains("256")){
        return 256;
      }
      if (aes.contains("192")){
        return 192;
      }
      return 128;
    }
    //for RC2 and other algorithms
    return 1024;
  }
}
