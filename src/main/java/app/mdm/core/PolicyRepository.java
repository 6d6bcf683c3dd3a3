package app.mdm.core;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.policy.ConfigFetcher;

/**
 * Read-only view of the installed policies, as stored in pref "Policies"
 * ({identifier: {payloadType: payload}}).
 */
public class PolicyRepository {

    private static PolicyRepository instance;

    private PolicyRepository() {
    }

    public static synchronized PolicyRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PolicyRepository();
        }
        return instance;
    }

    /** One entry per stored payload; none when the stored value is missing or not JSON. */
    public List<Policy> getPolicies() {
        List<Policy> policies = new ArrayList<>();
        JSONObject byIdentifier = new ConfigFetcher().readPolicies();
        Iterator<String> identifiers = byIdentifier.keys();
        while (identifiers.hasNext()) {
            JSONObject byType = byIdentifier.optJSONObject(identifiers.next());
            if (byType == null) {
                continue;
            }
            Iterator<String> types = byType.keys();
            while (types.hasNext()) {
                String type = types.next();
                JSONObject payload = byType.optJSONObject(type);
                String name = payload != null ? payload.optString("PayloadDisplayName", "") : "";
                policies.add(new Policy(name.isEmpty() ? type : name));
            }
        }
        return policies;
    }

    public static class Policy {
        private final String name;

        public Policy(String name) {
            this.name = name;
        }

        /** The payload's display name, or its type when it has none. */
        public String getName() {
            return name;
        }
    }
}
