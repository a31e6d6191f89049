/*
 * Stand-in for oracle.json.common.DocumentCodecFactory: makes codecs for one document format.
 */
package oracle.json.common;

public abstract class DocumentCodecFactory {

    protected JsonFactoryProvider factoryProvider;

    protected DocumentCodecFactory() {
    }

    protected DocumentCodecFactory(JsonFactoryProvider provider) {
        this.factoryProvider = provider;
    }

    public void setFactoryProvider(JsonFactoryProvider provider) {
        this.factoryProvider = provider;
    }

    public abstract DocumentCodec getCodec();
}
