/*
 * Reads and writes the JSON files that describe an index folder: meta.json for its meta info and
 * IndexFormat.json for the type and analyzer of each field. getInfo turns a missing file into an
 * empty Optional, and writeInfo writes through a temporary sibling file. updateIndexFormat joins
 * the two into a read, merge and write of the format file.
 */
package com.talrotro.agent.datastore.services;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.talrotro.agent.datastore.index.models.IndexField;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.index.models.IndexFields;
import com.talrotro.agent.datastore.index.models.IndexFormat;
import com.talrotro.agent.datastore.index.models.IndexMetaInfo;
import com.talrotro.agent.datastore.web.ServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class MetaInfoService {
    private static final String META_FILE = "meta.json";
    private static final String FORMAT_FILE = "IndexFormat.json";

    private final Gson gson;

    public MetaInfoService(Gson gson) {
        this.gson = gson;
    }

    public Optional<IndexMetaInfo> getMetaInfo(Path path) {
        return getInfo(IndexMetaInfo.class, path.resolve(META_FILE));
    }

    public void writeMetaInfo(Path path, IndexMetaInfo metaInfo) {
        writeInfo(path.resolve(META_FILE), metaInfo);
    }

    public void updateIndexFormat(IndexFields fields, Path indexPath) {
        Path formatPath = indexPath.resolve(FORMAT_FILE);
        // With no format file yet, the merge starts from an empty field map.
        IndexFormat indexFormat = getInfo(IndexFormat.class, formatPath)
                .orElseGet(() -> new IndexFormat(new HashMap<>()));
        Map<String, IndexFieldInfo> indexFields = indexFormat.getFields();
        // Collectors.toMap throws IllegalStateException if fields holds two entries with the same
        // name; a missing analyzer is stored as null.
        Map<String, IndexFieldInfo> newFields = fields.getEntries()
                .stream()
                .collect(Collectors.toMap(IndexField::getName,
                        e -> new IndexFieldInfo(e.getType() ,e.getAnalyzer().orElse(null))));
        // New entries replace stored ones of the same name and the rest stay: stored a and c
        // merged with new a and b give a (new), b and c.
        indexFields.putAll(newFields);
        writeInfo(formatPath, new IndexFormat(indexFields));
    }

    public Optional<IndexFormat> getIndexFormat(Path indexPath) {
        return getInfo(IndexFormat.class, indexPath.resolve(FORMAT_FILE));
    }

    private <T> Optional<T> getInfo(Class<T> type, Path path) {
        File metaFile = path.toFile();
        // A missing file is reported as empty and not as an error.
        if (!metaFile.exists()) {
            return Optional.empty();
        }

        try (Reader reader = new InputStreamReader(Files.newInputStream(path), Charsets.UTF_8)) {
            // Gson returns null for an empty file, which also becomes an empty Optional.
            return Optional.ofNullable(gson.fromJson(reader, type));
        } catch (IOException ex) {
            throw new ServerException("Could not read meta info", ex);
        }
    }

    private <T> void writeInfo(Path path, T info) {
        // written beside the file, then moved over it, so that a reader never finds it half written
        Path written = path.resolveSibling(path.getFileName() + "." + UUID.randomUUID());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(written.toFile()), Charsets.UTF_8)) {
            gson.toJson(info, writer);
            // Closed before the move so the temporary file is complete when it takes the target's
            // name.
            writer.close();
            // ATOMIC_MOVE throws an IOException where the file system cannot do it, which ends as
            // ServerException.
            Files.move(written, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            throw new ServerException("Could not create meta info", ex);
        }
    }
}
