/*
 * Stand-in for oracle.soda.rdbms.impl.OracleDocumentImpl: a document's key and content, which is
 * JSON text (UTF-8) or, once marked binary, a binary JSON image (oracle.sql.json.OracleJsonTree).
 */
package oracle.soda.rdbms.impl;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import oracle.json.common.DocumentCodec;
import oracle.soda.OracleDocument;
import oracle.sql.json.OracleJsonTree;
import oracle.sql.json.OracleJsonValue;

/**
 * Keeps no version, creation or modification time, unlike the real document.
 */
public class OracleDocumentImpl implements OracleDocument {

    private final String key;
    private final byte[] content;
    private boolean binary;
    private DocumentCodec codec;

    OracleDocumentImpl(String key, byte[] content, boolean binary) {
        this.key = key;
        this.content = content;
        this.binary = binary;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getContentAsString() {
        if (content == null) {
            return null;
        }
        return binary ? OracleJsonTree.text(tree()) : new String(content, StandardCharsets.UTF_8);
    }

    public boolean isBinary() {
        return binary;
    }

    public void setBinary() {
        binary = true;
    }

    public void setCodec(DocumentCodec codec) {
        this.codec = codec;
    }

    public byte[] getBinaryContentAsByteArray() {
        return binary ? content : null;
    }

    byte[] getContent() {
        return content;
    }

    /** The content as a JSON tree, null for a header-only document. */
    OracleJsonValue tree() {
        if (content == null) {
            return null;
        }
        return binary ? OracleJsonTree.decode(ByteBuffer.wrap(content))
                : OracleJsonTree.fromText(new StringReader(new String(content, StandardCharsets.UTF_8)));
    }
}
