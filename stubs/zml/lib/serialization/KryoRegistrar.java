package zml.lib.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;

/**
 * Stand-in for zml.lib's Kryo registration hook (own replacement code): implementations named in
 * META-INF/services/zml.lib.serialization.KryoRegistrar are applied by KryoSerializer to every Kryo it makes.
 */
public interface KryoRegistrar {

    void registerClasses(Kryo kryo) throws ClassNotFoundException;

    default void register(Class<?> type, Kryo kryo) {
        kryo.register(type);
    }
}
