package com.adventnet.mfw.bean;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;

/**
 * Stand-in for the host framework's bean locator (not the real framework): the three beans the
 * code looks up.
 */
public class BeanUtil {

    private static final Persistence PERSISTENCE = new Persistence();
    private static final Scheduler SCHEDULER = new Scheduler();
    private static final Collaboration COLLABORATION = new Collaboration();

    public static Object lookup(String beanName) {
        return lookup(beanName, null);
    }

    /** Every dataspace name maps to the one store of conf/database_params.conf. */
    public static Object lookup(String beanName, String dataspace) {
        switch (beanName) {
            case "PurePersistenceLite":
                return PERSISTENCE;
            case "Scheduler":
                return SCHEDULER;
            case "CollaborationBean":
                return COLLABORATION;
            default:
                throw new IllegalArgumentException("Unknown bean " + beanName);
        }
    }
}
