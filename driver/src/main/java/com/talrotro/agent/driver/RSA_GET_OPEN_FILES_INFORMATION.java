/*
 * JNA mapping of the driver's open-files reply: a count followed by that many entries. The Pointer
 * constructor reads the count first, so the entry array is sized before the whole structure is
 * read.
 */
package com.talrotro.agent.driver;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSA_GET_OPEN_FILES_INFORMATION extends Structure {

    public static class ENTRY extends Structure {

        /**
         * Single bytes, where any non-zero value is read as access granted.
         */
        public byte ReadAccess;
        public byte WriteAccess;
        public long VolumeSerialNumber;
        /**
         * Sixteen bytes held inline; the array length sets the field's native size.
         */
        public byte[] FileId = new byte[16];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("ReadAccess", "WriteAccess", "VolumeSerialNumber", "FileId");
        }
    }

    public int NumberOfElements;
    public ENTRY[] Elements;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("NumberOfElements", "Elements");
    }

    /**
     * Native size with one entry, used as the size of the first query buffer.
     */
    static int SIZE = new RSA_GET_OPEN_FILES_INFORMATION(1).size();

    RSA_GET_OPEN_FILES_INFORMATION() {
        this(0);
    }

    RSA_GET_OPEN_FILES_INFORMATION(int numberOfElements) {
        this.NumberOfElements = numberOfElements;
        if (NumberOfElements > 0) {
            Elements = new ENTRY[NumberOfElements];
        }
    }

    RSA_GET_OPEN_FILES_INFORMATION(Pointer memory) {
        super(memory);
        // The count sits at offset 0 and is read before read(), because the array length must be
        // known to lay out Elements.
        NumberOfElements = memory.getInt(0);
        if (NumberOfElements > 0) {
            Elements = new ENTRY[NumberOfElements];
        }
        read();
    }
}
