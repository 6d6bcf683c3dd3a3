package app.mdm.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.PreferenceStore;

/**
 * Read-only view of the installed policies, as stored in pref "Policies"
 * ({identifier: {payloadType: payload}}).
 */
public class PolicyRepository {

    private static PolicyRepository instance;

    private final Context context;

    private PolicyRepository(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PolicyRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PolicyRepository(context);
        }
        return instance;
    }

    /** One entry per stored payload; throws when the stored value is not JSON. */
    public List<Policy> getPolicies() throws JSONException {
        List<Policy> policies = new ArrayList<>();
        String stored = PreferenceStore.getInstance(context).getString("Policies", null);
        if (stored == null) {
            return policies;
        }
        JSONObject byIdentifier = new JSONObject(stored);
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
