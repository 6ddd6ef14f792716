/*
 * Creates the job scheduler and Stratus helper implementations for the current deployment by
 * reflection and caches each in a static field, so later calls return the same instance.
 * getClassForBuild picks the cloud class name unless the is.onpremise configuration flag is true.
 * Reflection failures are wrapped as a ServiceException for the job processor and as an
 * IOException for the Stratus helper.
 */
package dsml.utils;

import com.zoho.conf.Configuration;

import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.utils.scheduler.MLJobProcessor;
import dsml.utils.stratus.StratusUtil;

import java.io.IOException;
import java.util.Objects;

public class AiopsAPIFactory {

    private static final String ONPREM_SCHEDULE_CLASS = "dsml.utils.scheduler.onpremise.OPMLJobProcessor";
    private static final String CLOUD_SCHEDULE_CLASS = "dsml.utils.scheduler.cloud.CloudMLJobProcessor";
    private static final String ONPREM_STRATUS_CLASS = "dsml.utils.stratus.onpremise.OPStratus";
    private static final String CLOUD_STRATUS_CLASS = "dsml.utils.stratus.cloud.CloudStratus";

    /**
     * Stays null until a getJobProcessor call succeeds; a failed load leaves it null, so the next
     * call tries again.
     */
    private static MLJobProcessor mlJobProcessor = null;
    private static StratusUtil stratusUtil = null;

    public static MLJobProcessor getJobProcessor() throws ServiceException{
        if (Objects.isNull(mlJobProcessor)) {
            try {
                String className = getClassForBuild(CLOUD_SCHEDULE_CLASS, ONPREM_SCHEDULE_CLASS);
                // The chosen class needs a no-argument constructor callable from here. A missing
                // class, a failing constructor, or a class that isn't an MLJobProcessor all end in
                // the catch below.
                mlJobProcessor = (MLJobProcessor) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR,
                        ErrorType.JOB_SUBMISSION_FAILED, "Error while submitting one time job to the scheduler !", e);
            }
        }
        return mlJobProcessor;
    }

    public static StratusUtil getStratusUtil() throws IOException {
        if (Objects.isNull(stratusUtil)) {
            try {
                String className = getClassForBuild(CLOUD_STRATUS_CLASS, ONPREM_STRATUS_CLASS);
                stratusUtil = (StratusUtil) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IOException("Error while initializing Stratus utility class !", e);
            }
        }
        return stratusUtil;
    }

    private static String getClassForBuild(String cloudClass, String onPremClass) {
        String className = cloudClass;
        // The flag defaults to "false" when unset, so deployments without it get the cloud
        // classes.
        if (Configuration.getBoolean("is.onpremise", "false")) {
            className = onPremClass;
        }
        return className;
    }
}
