/*
 * Adds the NtDeviceIoControlFile entry point to JNA's NtDll binding and returns the raw NTSTATUS
 * as an int.
 */
package com.talrotro.agent.driver;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.NtDll;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

/**
 * Extension of {@link NtDll} providing access to the {@code NtDeviceIoControlFile()} native function.
 */
interface NtDllEx extends NtDll {

    /**
     * Loaded once, when the interface is first used; if the library cannot be loaded, interface
     * initialization fails.
     */
    NtDllEx INSTANCE = Native.loadLibrary("NtDll", NtDllEx.class, W32APIOptions.DEFAULT_OPTIONS);

    int NtDeviceIoControlFile(
        WinNT.HANDLE fileHandle,
        WinNT.HANDLE event,
        Pointer apcRoutine,
        Pointer apcContext,
        IO_STATUS_BLOCK ioStatusBlock,
        int ioControlCode,
        Pointer inputBuffer,
        int inputBufferLength,
        Pointer outputBuffer,
        int outputBufferLength
    );
}
