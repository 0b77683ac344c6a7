// Stand-in for the Dropbox Java SDK (com.dropbox.core:dropbox-core-sdk), because the real one only
// speaks to Dropbox's own hosts over pinned TLS. Only the members the app calls. It works on a local
// folder: the system property "dropbox.stub.root" (default: <java.io.tmpdir>/dropbox-stub) stands
// for the Dropbox root, so the Dropbox path "/RubricPhotos/a.jpg" is <root>/RubricPhotos/a.jpg.
package com.dropbox.core;

/** A failed Dropbox call, e.g. "from_lookup/not_found" when the file to move is missing. */
public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }

    public DbxException(String message, Throwable cause) {
        super(message, cause);
    }
}
