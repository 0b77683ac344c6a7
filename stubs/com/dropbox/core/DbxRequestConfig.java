// Stand-in for the Dropbox Java SDK (com.dropbox.core:dropbox-core-sdk), because the real one only
// speaks to Dropbox's own hosts over pinned TLS. Only the members the app calls. It works on a local
// folder: the system property "dropbox.stub.root" (default: <java.io.tmpdir>/dropbox-stub) stands
// for the Dropbox root, so the Dropbox path "/RubricPhotos/a.jpg" is <root>/RubricPhotos/a.jpg.
package com.dropbox.core;

/** The app names itself to Dropbox here; a local folder needs no name. */
public class DbxRequestConfig {
    public DbxRequestConfig(String clientIdentifier) {
    }
}
