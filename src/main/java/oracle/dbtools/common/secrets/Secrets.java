package oracle.dbtools.common.secrets;

/**
 * Holds secrets typed by the user, such as passwords, while the program
 * runs. Secrets stay in the process's memory only, so they are kept as they
 * are.
 */
public final class Secrets {
    private static final Secrets INSTANCE = new Secrets();

    private Secrets() {
    }

    public static Secrets getInstance() {
        return INSTANCE;
    }

    /**
     * @return the form in which the secret is handed on
     */
    public String asText(char[] secret) {
        // Null gives null; otherwise a new String with the same characters as the array.
        return secret == null ? null : new String(secret);
    }
}
