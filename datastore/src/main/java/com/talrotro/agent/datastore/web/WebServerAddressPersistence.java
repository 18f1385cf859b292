/*
 * Saves and loads a WebServerAddress as JSON at the path given by a WebServerAddressLocation,
 * using the shared Gson instance. write replaces any earlier content, and read returns empty when
 * no file exists.
 */
package com.talrotro.agent.datastore.web;

import com.talrotro.agent.datastore.config.JSonProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

public class WebServerAddressPersistence {

    private final WebServerAddressLocation location;

    public WebServerAddressPersistence(WebServerAddressLocation location) {
        this.location = location;
    }

    public void write(final WebServerAddress address) throws IOException {
        Path path = location.getPath();
        try {
            String json = JSonProvider.getInstance().getGson().toJson(address);
            // CREATE with TRUNCATE_EXISTING overwrites in place, so shorter JSON leaves none of
            // the old bytes behind; the parent directory must already exist.
            Files.write(
                path,
                json.getBytes(Charset.defaultCharset()),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
            );
        } catch (Exception ex) {
            // Any failure, including a serialization error, is wrapped as an IOException naming
            // the path.
            throw new IOException("Error writing " + path, ex);
        }
    }

    public Optional<WebServerAddress> read() throws IOException {
        Path path = location.getPath();
        try {
            var jsonBytes = Files.readAllBytes(path);
            return Optional
                .of(
                    JSonProvider
                    .getInstance()
                    .getGson()
                    .fromJson(
                        new String(jsonBytes),
                        WebServerAddress.class
                    )
                );
        } catch (FileNotFoundException | NoSuchFileException ex) {
            // A missing file means no address was saved; other read errors and JSON parse errors
            // propagate.
            return Optional.empty();
        }
    }
}
