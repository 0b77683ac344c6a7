// Stand-in for the Dropbox Java SDK (com.dropbox.core:dropbox-core-sdk), because the real one only
// speaks to Dropbox's own hosts over pinned TLS. Only the members the app calls. It works on a local
// folder: the system property "dropbox.stub.root" (default: <java.io.tmpdir>/dropbox-stub) stands
// for the Dropbox root, so the Dropbox path "/RubricPhotos/a.jpg" is <root>/RubricPhotos/a.jpg.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DbxUserFilesRequests {
    static final String ROOT_PROPERTY = "dropbox.stub.root";

    public DbxUserFilesRequests() {
    }

    /**
     * Moves a file or folder, creating the destination's parent folders as Dropbox does. A missing
     * source, an existing destination or a bad path throws DbxException.
     */
    public void moveV2(String fromPath, String toPath) throws DbxException {
        Path from = local(fromPath);
        Path to = local(toPath);
        if (!Files.exists(from)) {
            throw new DbxException("from_lookup/not_found: " + fromPath);
        }
        if (Files.exists(to)) {
            throw new DbxException("to/conflict: " + toPath);
        }
        try {
            Files.createDirectories(to.getParent());
            Files.move(from, to);
        } catch (IOException e) {
            throw new DbxException("move failed: " + fromPath + " -> " + toPath, e);
        }
    }

    /** The local file for a Dropbox path; read on every call so a test may set the property late. */
    static Path local(String dropboxPath) throws DbxException {
        Path root = new File(System.getProperty(ROOT_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()))
                .toPath().toAbsolutePath().normalize();
        if (dropboxPath == null || !dropboxPath.startsWith("/") || dropboxPath.length() < 2) {
            throw new DbxException("malformed_path: " + dropboxPath);
        }
        Path path = root.resolve(dropboxPath.substring(1)).normalize();
        if (!path.startsWith(root) || path.equals(root)) {
            throw new DbxException("malformed_path: " + dropboxPath);
        }
        return path;
    }
}
