package com.landelor.pl;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC) under the plug-in's own fixed key and IV, with the text padded by zero bytes to the
 * block size.
 */
public class MCrypt {
    // Placeholders: whoever ships the game puts its own 16-byte key and IV here.
    private static final String SECRET_KEY = "YOUR_SECRET_KEY_";
    private static final String IV = "YOUR_16_BYTE_IV_";
    private static final int BLOCK_SIZE = 16;

    private final Cipher cipher;

    public MCrypt() throws Exception {
        // NoPadding because encrypt pads with zero bytes itself, so the cipher always gets a whole
        // number of 16-byte blocks.
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
    }

    public byte[] encrypt(String text) throws Exception {
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        byte[] bytes = text.getBytes("UTF-8");
        // Rounds up to a multiple of 16: 20 bytes give 32, 16 stay 16, and 0 stays 0.
        int padded = (bytes.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        return cipher.doFinal(Arrays.copyOf(bytes, padded));
    }

    /**
     * Two lowercase hex digits per byte, unsigned: {0x0a, (byte) 0xff} gives "0aff".
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
