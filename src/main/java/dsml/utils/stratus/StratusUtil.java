/*
 * Bucket-and-key object store that StorageUtils uses to upload local files and to download objects
 * into given files.
 */
package dsml.utils.stratus;

import java.io.File;
import java.io.IOException;

public interface StratusUtil
{
	public void putObject(String bucketName, String key, File file, boolean replaceExisting);

	public void getObject(String bucketName, String key, File file) throws IOException;

	public boolean headObject(String bucketName, String key);

	public boolean deleteObject(String bucketName, String key);

}
