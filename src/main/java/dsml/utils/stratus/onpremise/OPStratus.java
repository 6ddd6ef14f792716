/*
 * Implements the object store on local disk: each bucket is a folder under
 * SERVER_HOME/stratus-bucket and each key is a file name inside it. Uploads and downloads are
 * plain file copies.
 */
package dsml.utils.stratus.onpremise;

import dsml.utils.stratus.StratusUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public class OPStratus implements StratusUtil
{
    private static final String SERVER_HOME = System.getenv("SERVER_HOME");
    /**
     * Fixed when the class loads; if SERVER_HOME is unset, the concatenation gives a relative path
     * that starts with "null".
     */
    private static final String STRATUS_BUCKET_NAME = SERVER_HOME + File.separator + "stratus-bucket";

    public OPStratus() {
        File stratusBucket = new File(STRATUS_BUCKET_NAME);
        if (!stratusBucket.exists()) {
            stratusBucket.mkdirs();
        }
    }

    /**
     * Called only by putObject; getObject reports a missing bucket the same way as a missing
     * object.
     */
    private void createBucketIfNot(String bucketName) {
        File bucket = new File(STRATUS_BUCKET_NAME + File.separator + bucketName);
        if (!bucket.exists()) {
            bucket.mkdirs();
        }
    }

    @Override
    public void putObject(String bucketName, String key, File file, boolean replaceExisting) {
        createBucketIfNot(bucketName);
        File destinationFile = new File(STRATUS_BUCKET_NAME + File.separator + bucketName + File.separator + key);
        try {
            // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException for an
            // existing key; that error and any other copy error become a RuntimeException.
            Files.copy(file.toPath(), destinationFile.toPath(), replaceExisting ? StandardCopyOption.REPLACE_EXISTING : StandardCopyOption.COPY_ATTRIBUTES);
        } catch (Exception e) {
            throw new RuntimeException("Error while copying file to Stratus storage", e);
        }
    }

    @Override
    public void getObject(String bucketName, String key, File file) throws IOException {
        File sourceFile = new File(STRATUS_BUCKET_NAME + File.separator + bucketName + File.separator + key);
        if (!sourceFile.exists()) {
            throw new IOException("Object not found: " + key);
        }
        try (InputStream in = Files.newInputStream(sourceFile.toPath())) {
            // Creates the missing parent folders of the target file and overwrites an existing
            // target.
            FileUtils.copyInputStreamToFile(in, file);
        }
    }

    @Override
    public boolean headObject(String bucketName, String key) {
        return false;
    }

    @Override
    public boolean deleteObject(String bucketName, String key) {
        File file = new File(STRATUS_BUCKET_NAME + File.separator + bucketName + File.separator + key);
        if (file.exists()) {
            // Returns true only when the file existed and was deleted; a missing key returns
            // false.
            return file.delete();
        }
        return false;
    }
}
