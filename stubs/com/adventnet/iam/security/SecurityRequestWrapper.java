/*
 * getMultipartParameter copies the upload into a new temporary file on each call, suffixed with
 * the submitted name's last extension; isUserInRole is false when there is no user.
 */
package com.adventnet.iam.security;

import com.adventnet.iam.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.json.JSONArray;

/**
 * Stand-in for the sign-in service's validated request (not the real IAM service): parameters as
 * sent, JSON array parameters parsed, multipart files saved to temporary files, roles of the user.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private final User user;

    public SecurityRequestWrapper(HttpServletRequest request, User user) {
        super(request);
        this.user = user;
    }

    public JSONArray getJSONArrayParameter(String name) {
        String value = getParameter(name);
        return value == null ? null : new JSONArray(value);
    }

    public UploadedFileItem getMultipartParameter(String name) throws IOException {
        Part part;
        try {
            part = getPart(name);
        } catch (ServletException e) {
            throw new IOException(e);
        }
        if (part == null) {
            return null;
        }
        String submitted = String.valueOf(part.getSubmittedFileName());
        File file = File.createTempFile("upload-", submitted.contains(".") ? submitted.substring(submitted.lastIndexOf('.')) : null);
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new UploadedFileItem(file);
    }

    @Override
    public boolean isUserInRole(String role) {
        return user != null && user.hasRole(role);
    }
}
