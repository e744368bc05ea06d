/*
 * Defines a binder IPC contract for controlling a VPN service from another process. It pairs a
 * server-side stub that decodes incoming transactions with a client-side proxy that encodes calls.
 * A client gets an implementation through asInterface, which returns the local object in-process
 * or a proxy otherwise. Each proxy method writes the interface token and its arguments into a
 * Parcel, sends them under a numbered code, then reads an exception marker and any result. The
 * stub's onTransact checks the token, reads fields in the same order, and dispatches either to
 * interface methods or to VpnControlServiceImpl members, some of which run later on its executor.
 */
package app.vpn.control;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.vpn.core.callback.OptionalCallback;
import app.vpn.core.control.config.Credentials;
import app.vpn.core.control.config.ServerConfig;
import app.vpn.core.params.VpnRequest;
import app.vpn.core.params.VpnSettings;

/**
 * Both the local stub subclass and the proxy implement these methods. Only some declare
 * RemoteException, so the proxy versions of the others turn binder failures into unchecked throws
 * through rethrow.
 */
public interface VpnControlService extends IInterface {

    /**
     * The proxy sends this under TRANSACTION_startVpn. The stub runs it on the binder thread, so
     * the caller blocks until startVpn returns in the service. A null req travels as a 0 marker
     * and arrives as null.
     */
    void startVpn(VpnRequest req, String groupName,
                  String countryCode,
                  String locationHint) throws RemoteException;

    /**
     * Registration passes only the listener's binder. The receiving side rebuilds a callable
     * listener with ServerListener.Stub.asInterface, so the service calls back across the process
     * boundary.
     */
    void addServerListener(ServerListener listener) throws RemoteException;

    void addTrafficListener(TrafficListener listener) throws RemoteException;

    void addStatusListener(StatusListener listener) throws RemoteException;

    void addErrorListener(ErrorListener listener) throws RemoteException;

    /**
     * Sent under TRANSACTION_connectWithToken, not TRANSACTION_connect. The stub calls this method
     * directly on the binder thread rather than through the executor. It declares no
     * RemoteException, so the proxy rethrows transport failures unchecked.
     */
    void connect(String carrierId,
                 String token,
                 Bundle applicationConfig,
                 ConnectCallback callback);

    /**
     * The stub handles this synchronously with no arguments beyond the interface token. Proxy
     * failures surface unchecked because no RemoteException is declared.
     */
    void stopVpn();

    void removeServerListener(ServerListener listener) throws RemoteException;

    void removeTrafficListener(TrafficListener listener) throws RemoteException;

    void removeStatusListener(StatusListener listener) throws RemoteException;

    void removeErrorListener(ErrorListener listener) throws RemoteException;

    /**
     * In the reply, a 1/0 presence marker comes before the value, and the proxy returns null after
     * a 0 marker.
     */
    VpnState getState();

    /**
     * Travels under TRANSACTION_getServerConfig. The stub writes the ServerConfig with
     * PARCELABLE_WRITE_RETURN_VALUE, and the proxy rebuilds it with ServerConfig.CREATOR, or
     * returns null after a 0 marker.
     */
    ServerConfig getCredentials();

    /**
     * Uses the same 1/0 marker convention as getCredentials. The value is written with
     * SessionInfo.writeToParcel and read back with SessionInfo.CREATOR.
     */
    SessionInfo getSessionInfo();

    /**
     * The boolean crosses as an int, 1 for true and 0 for false. The proxy treats any nonzero
     * value as true.
     */
    boolean isEnabled(int uid) throws RemoteException;


    /**
     * Binder base that a service extends. Its constructor registers this object under DESCRIPTOR.
     * Several cases in onTransact cast this to VpnControlServiceImpl to reach its controller,
     * executor or extra methods, so any other subclass gets a ClassCastException on those codes.
     */
    abstract class VpnControlStub extends Binder implements VpnControlService {

        /**
         * Interface token written first in every request and checked by enforceInterface on
         * receipt. It is also the answer to INTERFACE_TRANSACTION. Both processes must use the
         * same string, or every call with a token is rejected.
         */
        private static final String DESCRIPTOR = "com.anchorfree.hydrasdk.vpnservice.IVpnControlService";

        /**
         * Each case reads arguments in exactly the order the proxy wrote them, calls the target,
         * then writes the no-exception marker before any result, because the proxy's readException
         * consumes that marker first. Returning true tells the binder the code was handled;
         * unlisted codes go to Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the binder's descriptor query. No interface token is expected here, so
                // no enforceInterface call is made.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_startVpn: {
                    // enforceInterface throws SecurityException when the token the caller wrote
                    // does not match DESCRIPTOR. A parcel meant for another interface is therefore
                    // rejected before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    VpnRequest vpnRequest;
                    // The proxy writes 1 before a present parcelable and 0 for null. This marker
                    // must be consumed before the three strings, or they would be read from the
                    // wrong position.
                    if (data.readInt() != 0) {
                        vpnRequest = VpnRequest.CREATOR.createFromParcel(data);
                    } else {
                        vpnRequest = null;
                    }
                    String groupName = data.readString();
                    String iso = data.readString();
                    String locationHint = data.readString();
                    // Runs on the binder thread, so the reply is sent only after startVpn returns.
                    startVpn(vpnRequest, groupName, iso, locationHint);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_applySettings: {
                    data.enforceInterface(DESCRIPTOR);
                    VpnSettings vpnSettings;
                    if (data.readInt() != 0) {
                        vpnSettings = VpnSettings.CREATOR.createFromParcel(data);
                    } else {
                        vpnSettings = null;
                    }
                    ((VpnControlServiceImpl) this).controller.applySettings(vpnSettings);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_stopVpn: {
                    data.enforceInterface(DESCRIPTOR);
                    stopVpn();
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_setOptions: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    VpnControlServiceImpl service = (VpnControlServiceImpl) this;
                    // The work is queued and the reply is written at once. The caller therefore
                    // returns before setOptions runs, and an exception inside it never reaches the
                    // caller. The bundle is captured by the lambda.
                    service.executor.execute(() -> service.setOptions(bundle));
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_forceStop: {
                    data.enforceInterface(DESCRIPTOR);
                    VpnControlServiceImpl service = (VpnControlServiceImpl) this;
                    // The method reference evaluates service.controller now, at queue time, and
                    // disconnect runs later on the executor. The caller only learns that the
                    // request was received.
                    service.executor.execute(service.controller::disconnect);
                    reply.writeNoException();
                    return true;
                }
                // Wire order is carrierId, token, a marker plus Credentials, a marker plus Bundle,
                // then the callback binder, and the reads below must follow it exactly.
                case VpnControlStubProxy.TRANSACTION_connectWithCredentials: {
                    data.enforceInterface(DESCRIPTOR);
                    String carrierId = data.readString();
                    String token = data.readString();
                    Credentials credentials;
                    if (data.readInt() != 0) {
                        credentials = Credentials.CREATOR.createFromParcel(data);
                    } else {
                        credentials = null;
                    }
                    Bundle bundle;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    ConnectCallback connectCallback = ConnectCallback.Stub.asInterface(data.readStrongBinder());
                    VpnControlServiceImpl service = (VpnControlServiceImpl) this;
                    OptionalCallback optionalCallback;
                    // A missing callback becomes OptionalCallback.EMPTY, so connectWith always
                    // receives a non-null callback. A present one is wrapped together with the
                    // service.
                    if (connectCallback != null) {
                        optionalCallback = new ConnectCallbackWrapper(service, connectCallback);
                    } else {
                        optionalCallback = OptionalCallback.EMPTY;
                    }
                    // Queued, so the reply confirms receipt only. The outcome reaches the client
                    // later through the wrapped callback, if one was given.
                    service.executor.execute(() -> service.connectWith(carrierId, token, credentials, bundle, optionalCallback));
                    reply.writeNoException();
                    return true;
                }
                // Only a carrier string and a status callback binder are read. This path is
                // separate from the interface's connect method, which uses
                // TRANSACTION_connectWithToken.
                case VpnControlStubProxy.TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    String carrier = data.readString();
                    StatusCallback statusCallback = StatusCallback.Stub.asInterface(data.readStrongBinder());
                    VpnControlServiceImpl service = (VpnControlServiceImpl) this;
                    OptionalCallback optionalCallback;
                    if (statusCallback != null) {
                        optionalCallback = new StatusCallbackWrapper(service, statusCallback);
                    } else {
                        optionalCallback = OptionalCallback.EMPTY;
                    }
                    // As with the other queued cases, the reply goes back before connect runs.
                    service.executor.execute(() -> service.connect(carrier, optionalCallback));
                    reply.writeNoException();
                    return true;
                }
                // Listener cases run synchronously on the binder thread and call the interface's
                // add or remove methods. Their order in this switch does not matter; only the code
                // values have to match the proxy.
                case VpnControlStubProxy.TRANSACTION_addServerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    ServerListener serverListener = ServerListener.Stub.asInterface(data.readStrongBinder());
                    addServerListener(serverListener);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_removeTrafficListener: {
                    data.enforceInterface(DESCRIPTOR);
                    TrafficListener trafficListener = TrafficListener.Stub.asInterface(data.readStrongBinder());
                    removeTrafficListener(trafficListener);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_removeStatusListener: {
                    data.enforceInterface(DESCRIPTOR);
                    StatusListener statusListener = StatusListener.Stub.asInterface(data.readStrongBinder());
                    removeStatusListener(statusListener);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_addErrorListener: {
                    data.enforceInterface(DESCRIPTOR);
                    ErrorListener errorListener = ErrorListener.Stub.asInterface(data.readStrongBinder());
                    addErrorListener(errorListener);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_removeServerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    ServerListener serverListener = ServerListener.Stub.asInterface(data.readStrongBinder());
                    removeServerListener(serverListener);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_addTrafficListener: {
                    data.enforceInterface(DESCRIPTOR);
                    TrafficListener trafficListener = TrafficListener.Stub.asInterface(data.readStrongBinder());
                    addTrafficListener(trafficListener);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_addStatusListener: {
                    data.enforceInterface(DESCRIPTOR);
                    StatusListener statusListener = StatusListener.Stub.asInterface(data.readStrongBinder());
                    addStatusListener(statusListener);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_removeErrorListener: {
                    data.enforceInterface(DESCRIPTOR);
                    ErrorListener errorListener = ErrorListener.Stub.asInterface(data.readStrongBinder());
                    removeErrorListener(errorListener);
                    reply.writeNoException();
                    return true;
                }

                // Writes the no-exception marker, then a 1/0 presence marker, then the enum's
                // ordinal as an int.
                case VpnControlStubProxy.TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    VpnState vpnState = getState();
                    reply.writeNoException();
                    if (vpnState != null) {
                        reply.writeInt(1);
                        reply.writeInt(vpnState.ordinal());
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // A single long follows the no-exception marker, with no presence marker, so a
                // reader must read it directly after readException.
                case VpnControlStubProxy.TRANSACTION_getBytesTransferred: {
                    data.enforceInterface(DESCRIPTOR);
                    long bytesTransferred = ((VpnControlServiceImpl) this).controller.getBytesTransferred();
                    reply.writeNoException();
                    reply.writeLong(bytesTransferred);
                    return true;
                }

                // After a 1 marker, bytesIn is written and then bytesOut, and a reader must take
                // them in that order. A null result writes only 0.
                case VpnControlStubProxy.TRANSACTION_getTrafficStats: {
                    data.enforceInterface(DESCRIPTOR);
                    TrafficStats trafficStats = ((VpnControlServiceImpl) this).controller.getTrafficStats();
                    reply.writeNoException();
                    if (trafficStats != null) {
                        reply.writeInt(1);
                        reply.writeLong(trafficStats.bytesIn);
                        reply.writeLong(trafficStats.bytesOut);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_getSessionInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    SessionInfo sessionInfo = getSessionInfo();
                    reply.writeNoException();

                    if (sessionInfo != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as written as a call
                        // result rather than an argument.
                        sessionInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_setConnectCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ConnectCallback connectCallback = ConnectCallback.Stub.asInterface(data.readStrongBinder());
                    VpnControlServiceImpl service = (VpnControlServiceImpl) this;
                    // Queued on the executor. Unlike the connect cases, the callback is not
                    // replaced with EMPTY when its binder is absent.
                    service.executor.execute(() -> service.setConnectCallback(connectCallback));
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_getUidForPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    // Synchronous lookup; the int result is written raw after the no-exception
                    // marker, with no presence marker.
                    int result = ((VpnControlServiceImpl) this).controller.getUidForPackage(packageName);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_getStatusCode: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = ((VpnControlServiceImpl) this).controller.getStatusCode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_reset: {
                    data.enforceInterface(DESCRIPTOR);
                    VpnControlServiceImpl service = (VpnControlServiceImpl) this;
                    // resetState is bound now and runs later on the executor, after the reply has
                    // been sent.
                    service.executor.execute(service.controller::resetState);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_connectWithToken: {
                    data.enforceInterface(DESCRIPTOR);
                    String carrierId = data.readString();
                    String token = data.readString();
                    Bundle bundle;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    ConnectCallback connectCallback = ConnectCallback.Stub.asInterface(data.readStrongBinder());
                    // Calls connect directly on the binder thread, passing the callback unchanged
                    // even when it is null.
                    connect(carrierId, token, bundle, connectCallback);
                    reply.writeNoException();
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_getServerName: {
                    data.enforceInterface(DESCRIPTOR);
                    String serverName = ((VpnControlServiceImpl) this).controller.getServerName();
                    reply.writeNoException();
                    // writeString can carry a null name, so no separate presence marker is
                    // written.
                    reply.writeString(serverName);
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_getServerConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    // For this code, getCredentials supplies the ServerConfig.
                    ServerConfig serverConfig = getCredentials();
                    reply.writeNoException();
                    if (serverConfig != null) {
                        reply.writeInt(1);
                        serverConfig.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case VpnControlStubProxy.TRANSACTION_isEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    int uid = data.readInt();
                    boolean isEnabled = isEnabled(uid);
                    reply.writeNoException();
                    // true is sent as 1 and false as 0.
                    reply.writeInt(isEnabled ? 1 : 0);
                    return true;
                }

            }
            // Codes not handled above fall to Binder's default handling, which returns false for
            // codes it does not recognize.
            return super.onTransact(code, data, reply, flags);
        }

        public VpnControlStub() {
            // attachInterface makes queryLocalInterface(DESCRIPTOR) return this object, which lets
            // asInterface skip the proxy for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a android.os.IInterface generic, necessary for inter-process communication via AIDL.
         *
         * @param binder The object of type android.os.IBinder.
         * @return If the object is null, returns null.
         * Otherwise, if the object is an instance of VpnControlService, returns the object.
         * Otherwise, returns a VpnControlStubProxy wrapping the android.os.IBinder object.
         */
        public static VpnControlService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the service's own process this returns the stub registered by attachInterface, so
            // calls reach it without parceling. For a remote binder the lookup yields null, and
            // the binder is wrapped in a new proxy.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (!(localInterface instanceof VpnControlService)) {
                return new VpnControlStubProxy(binder);
            }
            return (VpnControlService) localInterface;
        }


        @Override
        public IBinder asBinder() {
            // The stub is itself the binder, so handing it to another process sends this object.
            return this;
        }

        /**
         * Client-side implementation. Each method marshals its arguments into pooled Parcels and
         * transacts with flags 0, so the caller waits for the reply. It then surfaces any
         * exception the service recorded before reading a result.
         */
        public static class VpnControlStubProxy implements VpnControlService {

            // Identifies each remote procedure.
            static final int TRANSACTION_startVpn = 1;
            /**
             * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. The stub switches on
             * these same constants, so changing one changes the wire protocol for both sides at
             * once.
             */
            static final int TRANSACTION_applySettings = 2;
            static final int TRANSACTION_stopVpn = 3;
            static final int TRANSACTION_setOptions = 4;
            static final int TRANSACTION_forceStop = 5;
            static final int TRANSACTION_connectWithCredentials = 6;
            static final int TRANSACTION_connect = 7;
            static final int TRANSACTION_addServerListener = 8;
            static final int TRANSACTION_removeTrafficListener = 9;
            static final int TRANSACTION_removeStatusListener = 10;
            static final int TRANSACTION_addErrorListener = 11;
            static final int TRANSACTION_removeServerListener = 12;
            static final int TRANSACTION_addTrafficListener = 13;
            static final int TRANSACTION_addStatusListener = 14;
            static final int TRANSACTION_removeErrorListener = 15;

            static final int TRANSACTION_getState = 16;
            static final int TRANSACTION_getBytesTransferred = 17;
            static final int TRANSACTION_getTrafficStats = 18;
            static final int TRANSACTION_getSessionInfo = 19;
            static final int TRANSACTION_setConnectCallback = 20;
            static final int TRANSACTION_getUidForPackage = 21;

            static final int TRANSACTION_getStatusCode = 22;
            static final int TRANSACTION_reset = 23;
            /**
             * This proxy's connect method sends this code, not TRANSACTION_connect.
             */
            static final int TRANSACTION_connectWithToken = 24;

            static final int TRANSACTION_getServerName = 25;
            /**
             * This proxy's getCredentials sends this code.
             */
            static final int TRANSACTION_getServerConfig = 26;

            static final int TRANSACTION_isEnabled = 27;

            /**
             * The remote IBinder object used to perform IPC calls.
             */
            public IBinder remote;

            /**
             * Constructor that initializes the proxy with an IBinder object.
             *
             * @param remote The remote IBinder object used to perform IPC calls.
             */
            public VpnControlStubProxy(IBinder remote) {
                // The binder is stored as given. asInterface never passes null here because it
                // returns early on null.
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so passing the proxy on forwards the original
                // service binder instead of this wrapper.
                return remote;
            }

            @Override
            public void startVpn(VpnRequest req, String groupName, String countryCode, String locationHint) throws RemoteException {
                // Both parcels come from a pool and are returned in the finally block even when
                // transact or readException throws, so every obtain is paired with a recycle.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (req != null) {
                        data.writeInt(1);
                        req.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(groupName);
                    data.writeString(countryCode);
                    data.writeString(locationHint);
                    // flags 0 makes a two-way call: this thread blocks until the service's
                    // onTransact has written the reply.
                    this.remote.transact(TRANSACTION_startVpn, data, reply, 0);
                    // readException throws the exception the service recorded, or does nothing
                    // after writeNoException. It must be read before any result field.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addServerListener(ServerListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder. The stub rebuilds the listener
                    // from whatever binder arrives.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_addServerListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addTrafficListener(TrafficListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_addTrafficListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addStatusListener(StatusListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_addStatusListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addErrorListener(ErrorListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_addErrorListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void connect(String carrierId, String token, Bundle applicationConfig, ConnectCallback callback) {
                // This method cannot declare RemoteException, so the outer catch hands any failure
                // from transact or readException to rethrow. The inner finally still recycles both
                // parcels first.
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(carrierId);
                        data.writeString(token);
                        if (applicationConfig != null) {
                            data.writeInt(1);
                            applicationConfig.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        // Fields go in the order the stub's TRANSACTION_connectWithToken case
                        // reads them: carrierId, token, a marker plus the bundle, then the
                        // callback binder.
                        data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                        this.remote.transact(TRANSACTION_connectWithToken, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void stopVpn() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Only the interface token is written; the stub reads nothing else for
                        // this code.
                        this.remote.transact(TRANSACTION_stopVpn, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void removeServerListener(ServerListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_removeServerListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeTrafficListener(TrafficListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_removeTrafficListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeStatusListener(StatusListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_removeStatusListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeErrorListener(ErrorListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_removeErrorListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VpnState getState() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        this.remote.transact(TRANSACTION_getState, data, reply, 0);
                        reply.readException();
                        // A 0 marker yields null; otherwise VpnState.CREATOR decodes the rest of
                        // the reply. The return expression is evaluated before the finally block
                        // recycles the reply.
                        return (reply.readInt() != 0) ? VpnState.CREATOR.createFromParcel(reply) : null;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public boolean isEnabled(int uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The uid is written as a plain int, matching the stub's single readInt.
                    data.writeInt(uid);
                    this.remote.transact(TRANSACTION_isEnabled, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ServerConfig getCredentials() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        this.remote.transact(TRANSACTION_getServerConfig, data, reply, 0);
                        reply.readException();
                        // The presence marker and value are read before the finally block returns
                        // the reply to the pool.
                        return (reply.readInt() != 0) ? ServerConfig.CREATOR.createFromParcel(reply) : null;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }


            @Override
            public SessionInfo getSessionInfo() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        this.remote.transact(TRANSACTION_getSessionInfo, data, reply, 0);
                        reply.readException();
                        // As in getCredentials, a 0 marker means the service returned null.
                        return (reply.readInt() != 0) ? SessionInfo.CREATOR.createFromParcel(reply) : null;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            // Rethrows a checked exception from methods that do not declare it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The cast to T is unchecked and erased at run time, so the original Throwable,
                // checked or not, is thrown unchanged. At call sites T is inferred as
                // RuntimeException, so callers need no throws clause. The declared return type
                // lets callers write throw rethrow(...) so the compiler treats that branch as
                // ending; the method never actually returns.
                throw (T) thrown;
            }
        }

    }

}
