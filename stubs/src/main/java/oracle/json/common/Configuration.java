/*
 * Stand-in for oracle.json.common.Configuration: constants of Oracle's JSON library.
 */
package oracle.json.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Configuration {

    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private Configuration() {
    }
}
