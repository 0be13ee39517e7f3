/*
 * Defines how store updates download a dataset file, passing the checksum of the local copy when
 * there is one, and gets back a status and a body stream.
 */
package com.zoho.security.tip;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

// The boundary through which store updates download TIP data.
interface TIPDownloadPort {

    // Fetch the file of a dataset, optionally passing the checksum of the locally held copy.
    Response fetch(DatasetFile<?> file, Optional<String> checksum) throws IOException;

    /**
     * The caller owns the Response and must close it to release its stream.
     */
    interface Response extends Closeable {

        int getStatus();

        InputStream getBody() throws IOException;
    }
}
