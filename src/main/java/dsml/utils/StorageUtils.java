/*
 * Stages models, training data and parameter JSON as files under the JVM temporary directory, and
 * moves them to and from three buckets through the StratusUtil that AiopsAPIFactory returns. Each
 * entry lives at <tmpdir>/<kind folder>/<key>/aiops-automl. The bucket object is stored under the
 * same key, so a persist and a later retrieve with that key meet. Models go through the Kryo
 * serializer, data is stored as newline-joined text and parameters as JSON text. The persist
 * methods and retrieveModel remove the per-key folder afterwards, while retrieveData keeps its
 * file because it returns a stream over it.
 */
package dsml.utils;

import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import zml.lib.serialization.KryoSerializer;

public class StorageUtils
{
	private static final String MODELTAG = "aiops-automl";
	/**
	 * Resolves to "aiops-automl-model"; the data and params bucket names below are built the same
	 * way, for example "aiops-automl-data".
	 */
	public static final String MODEL_BUCKET = MODELTAG + "-model";
	private static final String DATA_BUCKET = MODELTAG + "-data";
	private static final String PARAM_BUCKET = MODELTAG + "-params";
	/**
	 * Passed to every putObject here, so uploading under a key that already exists overwrites the
	 * stored object.
	 */
	private static final boolean REPLACE_EXISTING = true;

	public static void persistModel(Object obj, String key) throws ServiceException, IOException
	{
		String modelFolderPath = modelDirectoryPath() + File.separator + key;
		File serializedModel = FileUtils.getFile(modelFolderPath + File.separator + MODELTAG);
		// openOutputStream creates the missing <key> folder and its parents before it opens the
		// file.
		try (FileOutputStream outputStream = FileUtils.openOutputStream(serializedModel))
		{
			KryoSerializer.serialize(obj, outputStream);
			AiopsAPIFactory.getStratusUtil().putObject(MODEL_BUCKET, key, serializedModel, REPLACE_EXISTING);
		}
		catch (IOException ioe)
		{
			throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.SERIALIZATION_FAILED, "Failed to serialize model: " + key, ioe);
		}
		finally
		{
			// Runs whether serialization or upload succeeded, so the temp folder does not outlive
			// the call; a failure in this delete surfaces as the declared IOException.
			FileUtils.deleteDirectory(FileUtils.getFile(modelFolderPath));
		}
	}

	public static <T> T retrieveModel(Class<T> klass, String key) throws ServiceException, IOException
	{
		String modelFolderPath = modelDirectoryPath() + File.separator + key;
		File modelFolder = FileUtils.getFile(modelFolderPath);
		File serializedModel = FileUtils.getFile(modelFolderPath + File.separator + MODELTAG);
		try
		{
			// The download must finish before the file is read; OPStratus writes it with
			// copyInputStreamToFile, which creates the missing folders.
			AiopsAPIFactory.getStratusUtil().getObject(MODEL_BUCKET, key, serializedModel);
			// The bytes are fully read into memory before the finally block deletes the folder.
			return (T) KryoSerializer.deserialize(FileUtils.readFileToByteArray(serializedModel), klass);
		}
		catch (IOException ioe)
		{
			throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DESERIALIZATION_FAILED, "Failed to deserialize model: " + key, ioe);
		}
		finally
		{
			FileUtils.deleteDirectory(modelFolder);
		}
	}

	public static void persistData(List<String> input, String modelName) throws IOException, ServiceException
	{
		String dataFolderPath = dataDirectoryPath() + File.separator + modelName;
		File dataFolder = FileUtils.getFile(dataFolderPath);
		File dataFile = FileUtils.getFile(dataFolderPath + File.separator + MODELTAG);

		// Lines are joined without a trailing newline, so ["a","b"] becomes "a\nb"; an empty list
		// produces an empty file.
		String data = input.stream().map(String::valueOf).collect(Collectors.joining("\n"));
		// This overload uses the platform default charset and creates missing parent folders.
		FileUtils.writeStringToFile(dataFile, data);

		AiopsAPIFactory.getStratusUtil().putObject(DATA_BUCKET, modelName, dataFile, REPLACE_EXISTING);
		FileUtils.deleteDirectory(dataFolder);
	}

	public static FileInputStream retrieveData(String modelName) throws IOException, ServiceException
	{
		String dataFilePath = dataDirectoryPath() + File.separator + modelName + File.separator + MODELTAG;
		File dataFile = FileUtils.getFile(dataFilePath);
		AiopsAPIFactory.getStratusUtil().getObject(DATA_BUCKET, modelName, dataFile);
		// The caller owns the returned stream and must close it; the downloaded file stays in the
		// temp folder.
		return FileUtils.openInputStream(dataFile);
	}

	public static void persistParameter(JSONObject obj, String key) throws ServiceException
	{
		try
		{
			String paramsFolderPath = paramsDirectoryPath() + File.separator + key;
			File paramsFolder = FileUtils.getFile(paramsFolderPath);
			File paramsFile = FileUtils.getFile(paramsFolderPath + File.separator + MODELTAG);
			FileUtils.writeStringToFile(paramsFile, obj.toString());
			AiopsAPIFactory.getStratusUtil().putObject(PARAM_BUCKET, key, paramsFile, REPLACE_EXISTING);
			FileUtils.deleteDirectory(paramsFolder);
		}
		catch (Exception e)
		{
			// Any failure, including upload errors, becomes an INTERNAL_ERROR that carries the
			// original message.
			throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage(), e);
		}
	}

	public static JSONObject retrieveParameter(String key) throws ServiceException
	{
		JSONObject jsonObject = null;
		try
		{
			String paramsFilePath = paramsDirectoryPath() + File.separator + key + File.separator + MODELTAG;
			File paramsFile = FileUtils.getFile(paramsFilePath);
			AiopsAPIFactory.getStratusUtil().getObject(PARAM_BUCKET, key, paramsFile);
			// Throws on text that is not a JSON object, and the catch below wraps that, so the
			// method either returns a parsed object or throws and never returns null.
			jsonObject = new JSONObject(FileUtils.readFileToString(paramsFile));
		}
		catch (Exception exception)
		{
			throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, exception.getMessage(), exception);
		}
		return jsonObject;
	}

	public static void deleteModel(String modelID) throws IOException
	{
		// Only the bucket object is removed; local temp files are handled by the other methods.
		AiopsAPIFactory.getStratusUtil().deleteObject(MODEL_BUCKET, modelID);
	}

	/**
	 * Each kind of entry has its own folder under the temp directory, so the same key used for a
	 * model, data and parameters never shares a local file.
	 */
	public static String modelDirectoryPath()
	{
		return getTempFolderPath() + File.separator + "automlmodel";
	}

	public static String dataDirectoryPath()
	{
		return getTempFolderPath() + File.separator + "automldata";
	}

	public static String paramsDirectoryPath()
	{
		return getTempFolderPath() + File.separator + "automlparams";
	}

	public static String getTempFolderPath()
	{
		return System.getProperty("java.io.tmpdir");
	}

}
