package app.obmeria;

import java.util.UUID;

/**
 * One VPN connection: a name, the server address ("host:port") and the UUID that the service is
 * started with.
 */
public class VpnProfile {

    public final String mName;
    public final String mServerName;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name, String serverName) {
        mName = name;
        mServerName = serverName;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
