/*
 * Immutable tunnel event that records one file transfer: its tunnel, file name, media type,
 * operation label and success flag, all set once in the constructor and read back through getters.
 */
package org.apache.guacamole.net.event;

import org.apache.guacamole.net.GuacamoleTunnel;

public class FileOperationEvent implements TunnelEvent {
    /**
     * Suggested values for the operation argument; the constructor accepts any string without
     * checking it.
     */
    public static final String DOWNLOAD = "Download";
    public static final String UPLOAD = "Upload";

    /**
     * Boxed flags for the success argument; passing one unboxes it to the primitive field.
     */
    public static final Boolean SUCCESS = true;
    public static final Boolean FAILURE = false;

    private final GuacamoleTunnel tunnel;
    private final String filename;
    private final String mediaType;
    private final String operation;

    private final boolean isSuccess;

    public FileOperationEvent(GuacamoleTunnel tunnel, String filename, String mediaType, String operation, boolean success) {
        this.tunnel = tunnel;
        this.filename = filename;
        this.mediaType = mediaType;
        this.operation = operation;
        this.isSuccess = success;
    }

    @Override
    public GuacamoleTunnel getTunnel() {
        return tunnel;
    }

    public String getOperation() {
        return operation;
    }

    public String getFilename() {
        return filename;
    }

    public String getMediaType() {
        return mediaType;
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
