/*
 * Helpers that append text to a file, read a file back as lines or as one UTF-8 string, and create
 * a file together with its parent folders. I/O errors become a ServiceException with
 * FILE_OPERATION_FAILED.
 */
package dsml.utils;

import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class FileUtils {
    public static <T> void writeListAsFile(List<T> input, String filePath) throws ServiceException {
        // String.valueOf turns null elements into "null"; a list [1, 2] is written as "1\n2".
        String data = input.stream().map(String::valueOf).collect(Collectors.joining("\n"));
        writeStringAsFile(data, filePath);
    }

    public static void writeStringAsFile(String data, String path) throws ServiceException {
        createFile(path);
        File destFile = new File(path);
        // The writer opens in append mode, so existing content stays. When the file already has
        // content, a line separator goes first so the new data starts on its own line, while an
        // empty file gets no leading separator.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(destFile, true))) {
            if (destFile.length() > 0) {
                out.newLine();
            }
            out.write(data);
        } catch (IOException exception) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.FILE_OPERATION_FAILED,
                    "Can't fetch persistance!", exception);
        }
    }

    public static List<String> convertFileToList(String filePath) throws ServiceException {
        try {
            // Files.readAllLines decodes as UTF-8 and drops the line terminators.
            return Files.readAllLines(Paths.get(filePath));
        } catch (IOException exception) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.FILE_OPERATION_FAILED,
                    "Can't fetch persistance!", exception);
        }
    }

    public static void createFile(String filePath) throws ServiceException {
        File file = new File(filePath);
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                // Parent folders are created first because createNewFile throws an IOException
                // when the folder is missing.
                parent.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException exception) {
                throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.FILE_OPERATION_FAILED,
                        "Can't fetch persistance!", exception);
            }
        }
    }

    public static String convertFileToString(String filePath) throws ServiceException {
        try {
            // Reads the whole file into memory as one UTF-8 string.
            return org.apache.commons.io.FileUtils.readFileToString(new File(filePath), "UTF-8");
        } catch (IOException exception) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.FILE_OPERATION_FAILED,
                    "Can't fetch persistance!", exception);
        }

    }
}
