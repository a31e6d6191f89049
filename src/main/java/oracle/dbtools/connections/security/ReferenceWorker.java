package oracle.dbtools.connections.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.connections.ReferencePair;
import oracle.dbtools.util.Logger;

/**
 * Encrypts the secrets of a connection for storage and decrypts them when it is read back.
 *
 * @param <T> the type of the protected values
 */
public abstract class ReferenceWorker<T> {

    /** Storage environment key of the worker */
    public static final String KEY = "ReferenceWorker"; //$NON-NLS-1$

    /**
     * @return a worker encrypting with AES-GCM under a key derived (SHA-256) from the text
     */
    public static <T> ReferenceWorker<T> createDefaultWorker(String key) {
        return new AesWorker<>(key);
    }

    /**
     * @return a worker that cannot encrypt: {@link #encrypt} gives null, so secrets are not stored
     */
    public static <T> ReferenceWorker<T> createNullWorker() {
        return new ReferenceWorker<T>() {
            @Override
            public ReferencePair<?> encrypt(String name, char[] value, String connectionName) {
                return null;
            }

            @Override
            public char[] decrypt(SecureReferencePair<char[]> pair, String connectionName) {
                return null;
            }
        };
    }

    /**
     * @return the pair holding the encrypted value, or null when the value can't be encrypted
     */
    public abstract ReferencePair<?> encrypt(String name, char[] value, String connectionName);

    /**
     * @return the decrypted value, or null when it can't be decrypted
     */
    public abstract char[] decrypt(SecureReferencePair<char[]> pair, String connectionName);

    /**
     * Stored form: Base64 of a 12-byte random IV, then the ciphertext with its 128-bit GCM tag.
     */
    private static final class AesWorker<T> extends ReferenceWorker<T> {
        private static final int IV_LENGTH = 12;
        private final SecretKeySpec key;

        AesWorker(String key) {
            try {
                // SHA-256 gives 32 bytes, so this is an AES-256 key. The same text always gives
                // the same key.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
                this.key = new SecretKeySpec(digest, "AES");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ReferencePair<?> encrypt(String name, char[] value, String connectionName) {
            // The encoded buffer's array can be longer than the data, so only limit() bytes are
            // taken.
            ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value));
            byte[] bytes = Arrays.copyOf(plain.array(), plain.limit());
            try {
                byte[] iv = new byte[IV_LENGTH];
                // A fresh IV on every call, since GCM must not reuse an IV under the same key.
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(bytes);
                // Example: a 5-byte password gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
                // characters.
                byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
                System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
                return new SecureReferencePair<char[]>(name, Base64.getEncoder().encodeToString(out));
            } catch (GeneralSecurityException e) {
                Logger.severe(ReferenceWorker.class, connectionName + ": " + name, e);
                return null;
            } finally {
                // The plaintext copy is zeroed whether encryption succeeds or fails.
                Arrays.fill(bytes, (byte) 0);
            }
        }

        @Override
        public char[] decrypt(SecureReferencePair<char[]> pair, String connectionName) {
            String text = pair.getValue();
            if (text == null) {
                return null;
            }
            try {
                byte[] in = Base64.getDecoder().decode(text);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The first 12 bytes are the IV. Input shorter than that fails here and is
                // reported as not decryptable.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
                // A wrong key or altered data fails the tag check, giving null.
                byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
                CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
                Arrays.fill(plain, (byte) 0);
                return Arrays.copyOf(chars.array(), chars.limit());
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                Logger.warn(ReferenceWorker.class, connectionName + ": " + pair.getKey() + " can't be decrypted");
                return null;
            }
        }
    }
}
