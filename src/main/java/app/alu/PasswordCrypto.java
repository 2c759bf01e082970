package app.alu;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The IMAP password of an ALU provisioning SMS: Base64 of the password bytes XORed in turn with
 * the bytes of the mailbox number.
 */
public final class PasswordCrypto {

    private PasswordCrypto() {
    }

    public static String decrypt(String encrypted, String mailboxNumber) {
        byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);
        byte[] key = mailboxNumber == null ? new byte[0] : mailboxNumber.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; key.length > 0 && i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
