/*
 * Gives the EAR agent its master key and IV by reading the raw bytes of the masterKey and masterIV
 * files. Both files are read from the directory named by the server.dir system property. Any
 * failure is logged and null is returned instead of a key.
 */
package dsml.onpremise.ear;

import com.zoho.ear.agent.kmsagent.util.KMSAgentMaster;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMasterInterface;
import com.zoho.logs.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSMLKMSDBMasterInterfaceImpl implements KMSAgentMasterInterface {
    private static final Logger LOGGER = Logger.getLogger(DSMLKMSDBMasterInterfaceImpl.class.getName());

    @Override
    public KMSAgentMaster getMasterKey() {
        KMSAgentMaster masterKeyIV = null;
        try {
            final String home = System.getProperty("server.dir");
            LOGGER.log(Level.INFO, "Getting files from the path:{0}", home);
            final byte[] masterKey = IOUtil.getAsBytes(new FileInputStream(home + File.separator + "masterKey"), false);
            final byte[] masterIV = IOUtil.getAsBytes(new FileInputStream(home + File.separator + "masterIV"), false);
            // The same key and IV arrays are passed for both pairs of constructor arguments.
            masterKeyIV = new KMSAgentMaster(masterKey, masterIV, masterKey, masterIV);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while Fetching masterKeyIv from remote location::: {0}", e.getMessage());
        }
        return masterKeyIV;
    }
}
