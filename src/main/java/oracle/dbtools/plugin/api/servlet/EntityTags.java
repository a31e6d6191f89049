/*
 * Builds strong entity tags. A Builder feeds every appended byte array into one SHA-256 digest,
 * and build quotes its lowercase hex, 66 characters in all. Only the joined bytes count, so
 * appending ab once gives the same tag as appending a, then b.
 */
package oracle.dbtools.plugin.api.servlet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes strong entity tags from the SHA-256 digest of a representation.
 */
@Provides
public class EntityTags {

    public Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final MessageDigest digest;

        Builder() {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must offer SHA-256, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }

        public Builder append(byte[] content) {
            digest.update(content);
            return this;
        }

        public EntityTag build() {
            // digest() resets the digest, so a later build with no new appends tags empty content.
            final String tag = '"' + HexFormat.of().formatHex(digest.digest()) + '"';
            return new EntityTag() {
                @Override
                public String toString() {
                    return tag;
                }
            };
        }
    }
}
