package com.adventnet.iam.security;

import java.io.File;

/**
 * Stand-in for the sign-in service's validated upload (not the real IAM service): the upload saved
 * as a temporary file.
 */
public class UploadedFileItem {

    private final File uploadedFile;

    public UploadedFileItem(File uploadedFile) {
        this.uploadedFile = uploadedFile;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }
}
