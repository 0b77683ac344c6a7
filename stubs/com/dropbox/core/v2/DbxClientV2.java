// Stand-in for the Dropbox Java SDK (com.dropbox.core:dropbox-core-sdk), because the real one only
// speaks to Dropbox's own hosts over pinned TLS. Only the members the app calls. It works on a local
// folder: the system property "dropbox.stub.root" (default: <java.io.tmpdir>/dropbox-stub) stands
// for the Dropbox root, so the Dropbox path "/RubricPhotos/a.jpg" is <root>/RubricPhotos/a.jpg.
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

public class DbxClientV2 {
    private final DbxUserFilesRequests files;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        if (accessToken == null) {
            throw new IllegalArgumentException("'accessToken' should not be null");
        }
        this.files = new DbxUserFilesRequests();
    }

    public DbxUserFilesRequests files() {
        return files;
    }
}
