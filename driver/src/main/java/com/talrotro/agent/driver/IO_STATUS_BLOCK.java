/*
 * JNA mapping of the native I/O status block that NtDeviceIoControlFile fills in; the caller reads
 * Information after the call, and the ByReference form is passed as a pointer.
 */
package com.talrotro.agent.driver;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinDef;

import java.util.Arrays;
import java.util.List;

public class IO_STATUS_BLOCK extends Structure {

    /**
     * A union of a 32-bit status and a pointer, so it takes pointer size.
     */
    public static class IO_STATUS_UNION extends Union {
        public WinDef.DWORD Status;
        public WinDef.PVOID Pointer;
    }

    public IO_STATUS_UNION Status;
    public BaseTSD.ULONG_PTR Information;

    @Override
    protected List<String> getFieldOrder() {
        // This order fixes the native layout: the status union first, then Information.
        return Arrays.asList("Status", "Information");
    }

    public static class ByReference extends IO_STATUS_BLOCK implements Structure.ByReference {
        public ByReference() {
        }

        public ByReference(Pointer memory) {
            super(memory);
        }
    }

    IO_STATUS_BLOCK() {
    }

    IO_STATUS_BLOCK(Pointer memory) {
        super(memory);
        // Fills the Java fields from the given memory straight away.
        read();
    }
}
