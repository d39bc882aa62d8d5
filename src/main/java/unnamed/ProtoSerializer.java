package unnamed;

public abstract class ProtoSerializer {
    /**
     * Built once at class load and shared by every serialize call.
     */
    public static final BytesEncoder KEY_TEMPLATE =
            BytesEncoder.builder().configure(EncoderConfig.CONFIG).build();

    public abstract AeadKeyTemplate keyFormat();

    /** Encodes the given object into bytes with the shared encoder. */
    public static byte[] serialize(Object data) {

        return KEY_TEMPLATE.encode(data);
    }
}
