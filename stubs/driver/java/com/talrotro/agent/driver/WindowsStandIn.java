package com.talrotro.agent.driver;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.NTStatus;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winioctl;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.platform.win32.WinioctlUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN, not product code: plays Windows' service control manager (Advapi32), Kernel32 and the agent's rsadrv
 * kernel driver device (NtDll), which these machines lack, so that the driver library's own DriverManager,
 * ServiceManagerService, Driver and JNA structures run on Linux.
 *
 * <p>Each call is answered by a {@link Proxy}, since JNA cannot call Win32 functions here. Services live in memory;
 * the device opens only while the rsadrv service is started and answers IOCTL_RSADRV_GET_OPEN_FILES with the files
 * this process has open, read from /proc/self/fd and /proc/self/fdinfo: the access mode gives the read and write
 * flags, the file's device number the volume serial number, and its inode the first 8 bytes (little-endian) of the
 * 16-byte file id.
 */
class WindowsStandIn {

    private static final String DRIVER_NAME = "rsadrv";
    private static final String DEVICE_NAME = "\\\\.\\RedstorAgentDriver";
    private static final int IOCTL_RSADRV_GET_OPEN_FILES =
        WinioctlUtil.CTL_CODE(0xA000, 0xA00, Winioctl.METHOD_BUFFERED, Winioctl.FILE_ANY_ACCESS);
    private static final int STATUS_INVALID_DEVICE_REQUEST = 0xC0000010;

    final Kernel32 kernel32;
    final Advapi32 advapi32;
    final NtDllEx ntDll;

    private final AtomicLong handles = new AtomicLong(0x100);
    private final ThreadLocal<Integer> lastError = ThreadLocal.withInitial(() -> 0);
    // service name to whether it is started
    private final Map<String, Boolean> services = new HashMap<>();
    // open service handle to service name
    private final Map<Pointer, String> serviceHandles = new HashMap<>();
    private final List<Pointer> deviceHandles = new ArrayList<>();

    static {
        placeNativeLibraries();
    }

    WindowsStandIn() {
        kernel32 = proxy(Kernel32.class, this::kernel32);
        advapi32 = proxy(Advapi32.class, this::advapi32);
        ntDll = proxy(NtDllEx.class, this::ntDll);
    }

    /**
     * The driver factory as the library's public constructor wires it, on this stand-in.
     */
    AgentDriverFactory agentDriverFactory(String libraryPath) {
        return new AgentDriverFactory(
            new DriverManager(ntDll, kernel32, new ServiceManagerService(advapi32, kernel32), libraryPath));
    }

    /**
     * The interfaces load kernel32, Advapi32 and NtDll when they are initialised: each name is pointed at a shared
     * object that every machine has, the JVM's own libjava. Done once, before the first stand-in is made.
     */
    private static void placeNativeLibraries() {
        try {
            Path folder = Files.createTempDirectory("windows-stand-in");
            Path libjava = Paths.get(System.getProperty("java.home"), "lib", System.mapLibraryName("java"));
            for (String name : new String[]{"kernel32", "Advapi32", "NtDll"}) {
                Files.createSymbolicLink(folder.resolve(System.mapLibraryName(name)), libjava);
                NativeLibrary.addSearchPath(name, folder.toString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private interface Calls {
        Object call(String name, Object[] args) throws IOException;
    }

    private static <T> T proxy(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
            (proxy, method, args) -> isObjectMethod(method)
                ? method.invoke(type.getSimpleName(), args)
                : calls.call(method.getName(), args)));
    }

    private static boolean isObjectMethod(Method method) {
        return method.getDeclaringClass() == Object.class;
    }

    private <T extends WinNT.HANDLE> T handle(T handle) {
        handle.setPointer(Pointer.createConstant(handles.incrementAndGet()));
        return handle;
    }

    private <T> T fail(int error, T result) {
        lastError.set(error);
        return result;
    }

    private synchronized Object kernel32(String name, Object[] args) {
        switch (name) {
            case "CreateFile":
                if (!DEVICE_NAME.equals(args[0]) || !services.getOrDefault(DRIVER_NAME, false)) {
                    return fail(WinError.ERROR_FILE_NOT_FOUND, WinBase.INVALID_HANDLE_VALUE);
                }
                WinNT.HANDLE device = handle(new WinNT.HANDLE());
                deviceHandles.add(device.getPointer());
                return device;
            case "GetLastError":
                return lastError.get();
            case "CloseHandle":
                return deviceHandles.remove(((WinNT.HANDLE) args[0]).getPointer())
                    || fail(WinError.ERROR_INVALID_HANDLE, false);
            default:
                throw new UnsupportedOperationException(name);
        }
    }

    private synchronized Object advapi32(String name, Object[] args) {
        String service = args[0] == null ? null : serviceHandles.get(((WinNT.HANDLE) args[0]).getPointer());
        switch (name) {
            case "OpenSCManager":
                // Ignores its arguments and never fails, unlike Windows, which can refuse access.
                return handle(new Winsvc.SC_HANDLE());
            case "CreateService":
            case "OpenService":
                String serviceName = (String) args[1];
                boolean exists = services.containsKey(serviceName);
                if (name.equals("CreateService") == exists) {
                    return fail(exists ? WinError.ERROR_SERVICE_EXISTS : WinError.ERROR_SERVICE_DOES_NOT_EXIST, null);
                }
                services.putIfAbsent(serviceName, false);
                Winsvc.SC_HANDLE handle = handle(new Winsvc.SC_HANDLE());
                serviceHandles.put(handle.getPointer(), serviceName);
                return handle;
            case "StartService":
            case "ControlService":
                // Any control code stops the service and the SERVICE_STATUS argument is left
                // unfilled; Windows fills it.
                boolean start = name.equals("StartService");
                if (!services.containsKey(service)) {
                    return fail(WinError.ERROR_INVALID_HANDLE, false);
                }
                if (services.get(service) == start) {
                    return fail(start ? WinError.ERROR_SERVICE_ALREADY_RUNNING : WinError.ERROR_SERVICE_NOT_ACTIVE, false);
                }
                services.put(service, start);
                return true;
            case "DeleteService":
                // Removes the service at once, even while it runs; Windows only marks it for
                // deletion until it is stopped and its handles are closed.
                return services.remove(service) != null || fail(WinError.ERROR_INVALID_HANDLE, false);
            case "CloseServiceHandle":
                // Returns true even for an unknown handle, where Windows fails with
                // ERROR_INVALID_HANDLE.
                serviceHandles.remove(((WinNT.HANDLE) args[0]).getPointer());
                return true;
            default:
                throw new UnsupportedOperationException(name);
        }
    }

    private synchronized Object ntDll(String name, Object[] args) throws IOException {
        if (!name.equals("NtDeviceIoControlFile")) {
            throw new UnsupportedOperationException(name);
        }
        IO_STATUS_BLOCK ioStatusBlock = (IO_STATUS_BLOCK) args[4];
        Pointer outputBuffer = (Pointer) args[8];
        if (!deviceHandles.contains(((WinNT.HANDLE) args[0]).getPointer())
            || (int) args[5] != IOCTL_RSADRV_GET_OPEN_FILES) {
            return STATUS_INVALID_DEVICE_REQUEST;
        }

        List<long[]> openFiles = openFiles();
        int size = new RSA_GET_OPEN_FILES_INFORMATION(openFiles.size()).size();
        ioStatusBlock.Information = new BaseTSD.ULONG_PTR(size);
        if ((int) args[9] < size) {
            return NTStatus.STATUS_BUFFER_TOO_SMALL;
        }
        outputBuffer.setInt(0, openFiles.size());
        RSA_GET_OPEN_FILES_INFORMATION information = new RSA_GET_OPEN_FILES_INFORMATION(outputBuffer);
        for (int i = 0; i < openFiles.size(); i++) {
            long[] openFile = openFiles.get(i);
            RSA_GET_OPEN_FILES_INFORMATION.ENTRY entry = information.Elements[i];
            entry.ReadAccess = (byte) (openFile[0] != 1 ? 1 : 0);
            entry.WriteAccess = (byte) (openFile[0] != 0 ? 1 : 0);
            entry.VolumeSerialNumber = openFile[1];
            entry.FileId = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(openFile[2]).array();
        }
        information.write();
        return NTStatus.STATUS_SUCCESS;
    }

    /**
     * The access mode (0 read, 1 write, 2 both), device number and inode of each file that this process has open.
     */
    private static List<long[]> openFiles() throws IOException {
        List<long[]> openFiles = new ArrayList<>();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    String flags = Files.readAllLines(Paths.get("/proc/self/fdinfo").resolve(descriptor.getFileName()))
                        .stream().filter(line -> line.startsWith("flags:")).findFirst().orElseThrow(IOException::new);
                    Map<String, Object> attributes = Files.readAttributes(descriptor, "unix:dev,ino");
                    openFiles.add(new long[]{Long.parseLong(flags.substring(6).trim(), 8) & 3,
                        (long) attributes.get("dev"), (long) attributes.get("ino")});
                } catch (IOException closedMeanwhile) {
                    // the descriptor was closed while the list was read
                }
            }
        }
        return openFiles;
    }
}
