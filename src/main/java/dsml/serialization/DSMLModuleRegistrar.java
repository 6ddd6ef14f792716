/*
 * Registers AutoMLModel and PmmlModel with a Kryo instance through the KryoRegistrar register
 * helper so both model types can be serialized, then logs that registration finished.
 */
package dsml.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;

import dsml.pipeline.automl.pmml.PmmlModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import zml.lib.pipeline.automl.AutoMLModel;
import zml.lib.serialization.KryoRegistrar;

public class DSMLModuleRegistrar implements KryoRegistrar {

    private static final Logger LOGGER = Logger.getLogger(DSMLModuleRegistrar.class.getName());

    @Override
    public void registerClasses(Kryo kryo) throws ClassNotFoundException {
        register(AutoMLModel.class, kryo);
        register(PmmlModel.class, kryo);
        LOGGER.log(Level.INFO, "Kryo registration completed for DSML");
    }
}
