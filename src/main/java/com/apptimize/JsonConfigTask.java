/*
 * Exposes an EnrollmentStore's data as a named JSON state value. getValue serializes the store's
 * current data, and setResult replaces it with data parsed from the result. The name and the log
 * message come from a table built by XOR-ing each character with a repeating five-value key.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonConfigTask extends StateValue<JSONObject> {
	private static final String[] strings;
	final EnrollmentStore store;

	JsonConfigTask(EnrollmentStore store) {
		this.store = store;
	}

	@Override
	public String getName() {
		return strings[0];
	}

	@Override
	public JSONObject getValue() {
		return store.data.toJson();
	}

	@Override
	public void setResult(JSONObject result) {
		// A null result only logs, leaving the existing data in place.
		if (result == null) {
			DebugLogger.logInfo(EnrollmentStore.TAG, strings[1]);
			return;
		}
		store.data = EnrollmentData.fromJson(result);
	}

	// Decodes the string table.
	static {
		String[] encoded = {"", ""};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 9;
						break;
					case 1:
						key = 38;
						break;
					case 2:
						key = 24;
						break;
					case 3:
						key = 117;
						break;
					default:
						key = 100;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}
}
