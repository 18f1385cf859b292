/*
 * Holds one open file reported by the driver: two access flags, a volume serial number and a file
 * ID byte array. equals and hashCode compare the ID by content, and toString prints the serial
 * number and the ID in hex.
 */
package com.talrotro.agent.driver;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents an open file.
 */
public class OpenFile {

    private final boolean readAccess;
    private final boolean writeAccess;
    private final long volumeSerialNumber;
    private final byte[] fileId;

    OpenFile(boolean readAccess, boolean writeAccess, long volumeSerialNumber, byte[] fileId) {
        this.readAccess = readAccess;
        this.writeAccess = writeAccess;
        this.volumeSerialNumber = volumeSerialNumber;
        this.fileId = fileId;
    }

    /**
     * Returns the read access status of the file.
     */
    public boolean isReadAccess() {
        return readAccess;
    }

    /**
     * Returns the write access status of the file.
     */
    public boolean isWriteAccess() {
        return writeAccess;
    }

    /**
     * Returns the volume serial number.
     */
    public long getVolumeSerialNumber() {
        return volumeSerialNumber;
    }

    /**
     * Returns the file ID, this is coded over 16 bytes.
     */
    public byte[] getFileId() {
        return fileId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals an OpenFile.
        if (o == null || getClass() != o.getClass()) return false;
        OpenFile openFile = (OpenFile)o;
        return readAccess == openFile.readAccess &&
            writeAccess == openFile.writeAccess &&
            volumeSerialNumber == openFile.volumeSerialNumber &&
            Arrays.equals(fileId, openFile.fileId);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(readAccess, writeAccess, volumeSerialNumber);
        // Arrays.hashCode agrees with the content comparison in equals, which hashing the array
        // reference would not.
        result = 31 * result + Arrays.hashCode(fileId);
        return result;
    }

    private String fileIdToHex() {
        // A capacity of 32 fits two hex digits for each of the 16 ID bytes.
        StringBuilder builder = new StringBuilder(32);
        for (byte b: fileId) {
            // Gives two lowercase digits per byte, with negative bytes shown unsigned: (byte) -1
            // becomes ff and 10 becomes 0a.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        // Pads the serial number to at least eight digits, so 0x1234 prints as 00001234, while a
        // negative value prints all sixteen digits.
        return "OpenFile{" +
            "readAccess=" + readAccess +
            ", writeAccess=" + writeAccess +
            ", volumeSerialNumber=" + String.format("%08x", volumeSerialNumber) +
            ", fileId=" + fileIdToHex() +
            '}';
    }
}
