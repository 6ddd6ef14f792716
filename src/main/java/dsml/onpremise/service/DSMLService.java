/*
 * Lifecycle hooks for the DSML service. create, stop and destroy only log, while start runs the
 * one-time DSMLInitialSetup work.
 */
package dsml.onpremise.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

import dsml.onpremise.utils.DSMLInitialSetup;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * collection of life cycle methods for DSML.
 */
public class DSMLService implements Service {

    private static final Logger LOGGER = Logger.getLogger(DSMLService.class.getName());

    @Override
    public void create(DataObject dataObject) throws Exception {
        LOGGER.log(Level.INFO, "About to create DSML Service");
    }

    @Override
    public void start() throws Exception {
        LOGGER.log(Level.INFO, "About to start DSML Service");
        // Any exception from setup is not caught here and propagates out of start to whatever
        // invokes it.
        DSMLInitialSetup.setup();
    }

    @Override
    public void stop() throws Exception {
        LOGGER.log(Level.INFO, "About to stop DSML Service");
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "About to destroy DSML Service");
    }
}
