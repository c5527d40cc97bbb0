/*
 * Resolves localized strings by resource name and lists the languages a user can pick in this
 * build. getAvaliableLanguages returns pairs of language code and display name: English first,
 * then one regional language chosen by BuildConfig.COMPANY, then Russian.
 */
package com.garvotix.music.core.data.legacy;

import android.content.Context;

import com.garvotix.music.BuildConfig;
import com.garvotix.music.R;
import com.garvotix.music.core.data.CompanyName;

import java.util.ArrayList;
import java.util.List;

public class Languages {
	private Context context;

	public Languages(Context context) {
		this.context = context;
	}

	@Deprecated
	public String getString(String stringName) {
		// Looks up the string resource id by name at runtime through Resources.getIdentifier, so
		// the name must match a string resource in this package.
		int id = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
		return context.getString(id);
	}

	@Deprecated
	public String getString(String stringName, Object... args) {
		String str = getString(stringName);
		if (str == null) return stringName;
		return String.format(str, args);
	}

	public String getCode() {
		return context.getString(R.string.lang_loc_code);
	}

	public List<String[]> getAvaliableLanguages() {
		List<String[]> languages = new ArrayList<>();

		languages.add(new String[]{"en", context.getString(R.string.lang_name_en)});

		// For example, with COMPANY set to TCELL the list is en, tg, ru.
		if (BuildConfig.COMPANY == CompanyName.BEELINE)
			languages.add(new String[]{"uz", context.getString(R.string.lang_name_uz)});
		else if (BuildConfig.COMPANY == CompanyName.MEGAFON
				|| BuildConfig.COMPANY == CompanyName.TCELL
				|| BuildConfig.COMPANY == CompanyName.ZETMOBILE)
			languages.add(new String[]{"tg", context.getString(R.string.lang_name_tg)});
		else if (BuildConfig.COMPANY == CompanyName.KCELL)
			languages.add(new String[]{"kk", context.getString(R.string.lang_name_kk)});
		else
			languages.add(new String[]{"kk", context.getString(R.string.lang_name_kk)});

		languages.add(new String[]{"ru", context.getString(R.string.lang_name_ru)});


		return languages;
	}



}
