package app.obmeria.core;

import app.obmeria.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The VPN profiles of this process, by UUID.
 */
public class ProfileManager {

    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public static synchronized VpnProfile createWithName(String server, String name) {
        VpnProfile profile = new VpnProfile(name, server);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    public static synchronized void ClearProfiles() {
        profiles.clear();
    }
}
