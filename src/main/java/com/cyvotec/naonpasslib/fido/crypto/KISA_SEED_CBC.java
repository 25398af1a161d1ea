/*
 * Both entry points share one routine that builds a fresh BouncyCastle padded CBC cipher for each
 * call, so no state carries between calls. Only the bytes from offset to offset+length of message
 * are used.
 */
package com.cyvotec.naonpasslib.fido.crypto;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED (KISA, 128-bit block, 128-bit key) in CBC mode with PKCS#7 padding, on BouncyCastle's
 * SEED engine. Decryption returns null when the padding does not check out (wrong key or data).
 */
public class KISA_SEED_CBC {

    public static byte[] SEED_CBC_Encrypt(byte[] pbszUserKey, byte[] pbszIV, byte[] message, int message_offset, int message_length) {
        return process(true, pbszUserKey, pbszIV, message, message_offset, message_length);
    }

    public static byte[] SEED_CBC_Decrypt(byte[] pbszUserKey, byte[] pbszIV, byte[] message, int message_offset, int message_length) {
        return process(false, pbszUserKey, pbszIV, message, message_offset, message_length);
    }

    private static byte[] process(boolean encrypt, byte[] key, byte[] iv, byte[] message, int offset, int length) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize is an upper bound: encrypting 20 bytes gives 32, and 32 bytes gives 48
        // because a full padding block is added. Decryption strips the padding, so the result is
        // copied into an array of the real length.
        byte[] out = new byte[cipher.getOutputSize(length)];
        try {
            int len = cipher.processBytes(message, offset, length, out, 0);
            len += cipher.doFinal(out, len);
            byte[] result = new byte[len];
            System.arraycopy(out, 0, result, 0, len);
            return result;
        } catch (InvalidCipherTextException e) {
            return null;
        }
    }
}
