/*
 * Adapts an Intent to the IData key-value interface, storing each long, int or string as an extra
 * under the given key and reading it back with a default.
 */
package com.garvotix.music.core.data.legacy;

import android.content.Intent;

public class IntentData implements IData {

	Intent intent;

	public IntentData(Intent intent) {
		this.intent = intent;
	}

	@Override
	public void setLong(String key, long value) {
		intent.putExtra(key, value);
	}

	@Override
	public long getLong(String key, long _default) {
		return intent.getLongExtra(key, _default);
	}

	@Override
	public void setInt(String key, int value) {
		intent.putExtra(key, value);
	}

	@Override
	public int getInt(String key, int _default) {
		return intent.getIntExtra(key, _default);
	}

	@Override
	public void setString(String key, String value) {
		intent.putExtra(key, value);
	}

	@Override
	public String getString(String key, String _default) {
		String str = intent.getStringExtra(key);
		// A string extra that is missing comes back as the default.
		return str == null ? _default : str;
	}
}
