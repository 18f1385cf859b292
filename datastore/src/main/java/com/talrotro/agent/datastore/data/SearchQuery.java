/*
 * Mutable bean that holds one set of search criteria: a path, an extension, a free-text query,
 * flags, and optional bounds on access and modification times, all set and read through plain
 * accessors with no checks.
 */
package com.talrotro.agent.datastore.data;

public class SearchQuery {

    private String path;
    private String extension;
    /**
     * The time bounds are boxed Longs, so an unset bound stays null instead of defaulting to 0,
     * and readers must check for null before unboxing.
     */
    private Long accessedFrom;
    private Long accessedTo;
    private Long modifiedFrom;
    private Long modifiedTo;
    /**
     * Flags are held as a raw string; nothing in this class parses or validates them.
     */
    private String flags;
    private String query;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public Long getAccessedFrom() {
        return accessedFrom;
    }

    public void setAccessedFrom(Long accessedFrom) {
        this.accessedFrom = accessedFrom;
    }

    public Long getAccessedTo() {
        return accessedTo;
    }

    public void setAccessedTo(Long accessedTo) {
        this.accessedTo = accessedTo;
    }

    public Long getModifiedFrom() {
        return modifiedFrom;
    }

    public void setModifiedFrom(Long modifiedFrom) {
        this.modifiedFrom = modifiedFrom;
    }

    public Long getModifiedTo() {
        return modifiedTo;
    }

    public void setModifiedTo(Long modifiedTo) {
        this.modifiedTo = modifiedTo;
    }
}
