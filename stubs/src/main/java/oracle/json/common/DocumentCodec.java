/*
 * Stand-in for oracle.json.common.DocumentCodec: converts one document between its parsed form (T), a binary
 * image and JSON text, optionally putting a new key in or taking the key out ("rekeying").
 */
package oracle.json.common;

import jakarta.json.JsonException;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public abstract class DocumentCodec<T> {

    protected byte[] image;
    protected Object doc;
    protected String jsonText;
    protected byte[] jsonUnicode;
    protected String[] keySteps;
    protected String newKey;
    protected boolean removeKey;
    protected boolean keyIsId;
    protected boolean needViable;

    private JsonFactoryProvider provider;
    private ByteArrayOutputStream baos;

    protected DocumentCodec(JsonFactoryProvider provider) {
        this.provider = provider;
    }

    public void loadImage(byte[] image) {
        reset();
        this.image = image;
    }

    public void loadDocument(T document) {
        reset();
        this.doc = document;
    }

    public void loadString(String text) {
        reset();
        this.jsonText = text;
    }

    public void setNewKey(String key) {
        newKey = key;
    }

    public void setNewKey(String key, boolean isId) {
        newKey = key;
        keyIsId = isId;
    }

    public void setRemoveKey(boolean remove) {
        removeKey = remove;
    }

    public abstract T getDocument();

    public abstract byte[] getImage();

    /** The document in another form: JSON text for String; else unsupported. */
    public Object getDocument(Class clazz) throws JsonException {
        if (String.class.equals(clazz)) {
            return getString();
        }
        throw new JsonException("unsupported document class " + clazz.getName());
    }

    public String getString() {
        if (jsonText == null && jsonUnicode != null) {
            jsonText = new String(jsonUnicode, StandardCharsets.UTF_8);
        }
        return jsonText;
    }

    public byte[] getUnicode() {
        if (jsonUnicode == null && jsonText != null) {
            jsonUnicode = jsonText.getBytes(StandardCharsets.UTF_8);
        }
        return jsonUnicode;
    }

    public void detachFactory() {
        provider = null;
    }

    protected void reset() {
        image = null;
        doc = null;
        jsonText = null;
        jsonUnicode = null;
        rekeyingClear();
    }

    /** True when a key is to be put in or taken out. */
    protected boolean rekeyingCheck() {
        return newKey != null || removeKey;
    }

    protected void rekeyingClear() {
        newKey = null;
        removeKey = false;
        keyIsId = false;
    }

    protected ByteArrayOutputStream getBAOS() {
        if (baos == null) {
            baos = new ByteArrayOutputStream();
        }
        return baos;
    }

    protected JsonException makeException(Message msg, Object[] args) {
        return new JsonException(msg.get(args));
    }

    /** True when the key text is the number val. */
    protected boolean checkNumericKey(String key, BigDecimal val) {
        try {
            return new BigDecimal(key).compareTo(val) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
