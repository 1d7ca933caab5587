package se.norsazo.player.statistics;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of the "mms_values" Comscore label, one JSON object per playback session. Custom
 * labels come last, so they replace fixed values of the same name.
 */
class ComscoreMmsValues {

    private final Map<String, String> values = new LinkedHashMap<>();

    ComscoreMmsValues(String client, String contentType, String domain, String sessionId, String clientId,
                      Map<String, String> customLabels) {
        values.put("client", client);
        values.put("content_type", contentType);
        values.put("domain", domain);
        values.put("session_id", sessionId);
        values.put("cc", clientId);
        if (customLabels != null) {
            values.putAll(customLabels);
        }
    }

    String getJson() {
        return new JSONObject(values).toString();
    }
}
