/*
 * Stand-in for oracle.json.util.HashFuncs: random 16-byte identifiers, mixed with a machine identity
 * (which may be null).
 */
package oracle.json.util;

import java.security.SecureRandom;

public class HashFuncs {

    private final SecureRandom random = new SecureRandom();
    private final byte[] machine;

    public HashFuncs(byte[] machine) {
        this.machine = machine;
    }

    public byte[] getRandom() {
        byte[] id = new byte[16];
        random.nextBytes(id);
        if (machine != null) {
            for (int i = 0; i < machine.length && i < 6; i++) {
                id[10 + i] ^= machine[i];
            }
        }
        return id;
    }
}
