package zml.lib.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.KryoException;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.esotericsoftware.kryo.kryo5.objenesis.strategy.StdInstantiatorStrategy;
import com.esotericsoftware.kryo.kryo5.util.DefaultInstantiatorStrategy;

import org.json.JSONObject;

/**
 * Stand-in for zml.lib's Kryo 5 serializer (own replacement code): one Kryo per thread, registration not
 * required, references on, no-arg constructors with an Objenesis fallback, every KryoRegistrar found by
 * ServiceLoader applied; objects are written with their class, Kryo failures surface as IOException. JSONObject.NULL reads back as the singleton.
 */
public final class KryoSerializer {

    private static final Logger LOGGER = Logger.getLogger(KryoSerializer.class.getName());
    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(KryoSerializer::create);

    private KryoSerializer() {
    }

    private static Kryo create() {
        Kryo kryo = new Kryo();
        ClassLoader loader = KryoSerializer.class.getClassLoader();
        kryo.setClassLoader(loader);
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        kryo.addDefaultSerializer(JSONObject.NULL.getClass(), new NullSerializer());
        for (KryoRegistrar registrar : ServiceLoader.load(KryoRegistrar.class, loader)) {
            try {
                registrar.registerClasses(kryo);
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.WARNING, "Kryo registrar " + registrar.getClass().getName() + " failed", e);
            }
        }
        return kryo;
    }

    private static final class NullSerializer extends Serializer<Object> {

        @Override
        public void write(Kryo kryo, Output output, Object object) {
        }

        @Override
        public Object read(Kryo kryo, Input input, Class<?> type) {
            return JSONObject.NULL;
        }
    }

    public static void serialize(Object obj, OutputStream out) throws IOException {
        try {
            Output output = new Output(out);
            KRYO.get().writeClassAndObject(output, obj);
            output.flush();
        } catch (KryoException e) {
            throw new IOException("Kryo could not write " + obj.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    public static <T> T deserialize(byte[] bytes, Class<T> klass) throws IOException {
        try {
            return klass.cast(KRYO.get().readClassAndObject(new Input(bytes)));
        } catch (KryoException | ClassCastException e) {
            throw new IOException("Kryo could not read a " + klass.getName() + ": " + e.getMessage(), e);
        }
    }
}
