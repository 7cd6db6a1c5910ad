/*
 * Unchecked error raised when the session lacks the decryption salt or IV.
 */
package bralabex.sysmgt.support;

public class ExpiredEncryptionKeyException extends RuntimeException{  

}
