package achievements;

import android.util.SparseArray;

/**
 * Maps language ids to BCP-47 locale tags.
 * Each locale entry also tells whether the locale is enabled.
 */
public class LocaleRegistry {

	/**
	 * Keys are language ids and values are entries; filled once by the constructor, so the map is
	 * never empty after construction.
	 */
	public final SparseArray<LocaleEntry> locales = new SparseArray<>();

	public LocaleRegistry() {
		// Called from the constructor, so every id below is registered before any lookup can run.
		fillLocales();
	}

	/**
	 * Finds the locale entry for a language id.
	 *
	 * @param massiveId - language id
	 * @return LocaleEntry object, or null if none is registered
	 */
	public LocaleEntry getLocale(final int massiveId) {
		// The field is final and initialised inline, so this branch always runs; a missing id
		// still yields null from the sparse array.
		if (locales != null) {
			return locales.get(massiveId);
		}

		return null;
	}

	/**
	 * Registers all known locales.
	 */
	public final void fillLocales() {
		//english
		locales.append(80, new LocaleEntry("en-US"));
		// SparseArray.append is fastest with ascending keys but still stores out-of-order keys
		// correctly, so the unsorted ids here are valid.
		locales.append(16, new LocaleEntry("en-GB"));

		locales.append(1, new LocaleEntry("af-ZA")); //Afrikaans
		// Entries built with false stay registered but report isEnabled() as false; lookups still
		// return them.
		locales.append(2, new LocaleEntry("sq-AL", false)); //Shqip
		locales.append(66, new LocaleEntry("am-ET", false)); //amh
		locales.append(3, new LocaleEntry("ar-SA")); //Arabic
		locales.append(4, new LocaleEntry("az-Latn-AZ", false)); //Azerbaijani
		locales.append(7, new LocaleEntry("be-Cyrl-BY", false)); //Беларуская мова
		locales.append(6, new LocaleEntry("bn-BD", false)); //বাংলা
		locales.append(67, new LocaleEntry("bs-Latn-BA", false)); //Bosanski
		// pt-BR uses id 65, not an id near pt-PT (47); LanguageGroups pairs the two.
		locales.append(65, new LocaleEntry("pt-BR")); //Português Brasil
		locales.append(8, new LocaleEntry("bg-BG")); //български
		locales.append(11, new LocaleEntry("zh-Hant-TW")); //Chinese Traditional
		locales.append(9, new LocaleEntry("ca-ES")); //Català
		locales.append(10, new LocaleEntry("zh-Hans-CN")); //Chinese Simplified
		locales.append(12, new LocaleEntry("hr-HR")); //Hrvatski
		locales.append(13, new LocaleEntry("cs-CZ")); //Čeština
		locales.append(14, new LocaleEntry("da-DK")); //Dansk
		locales.append(15, new LocaleEntry("nl-NL")); //Dutch
		locales.append(17, new LocaleEntry("eo", false)); //Esperanto
		locales.append(18, new LocaleEntry("et-EE", false)); //Eesti keel
		locales.append(19, new LocaleEntry("tl-PH")); //Filipino
		locales.append(20, new LocaleEntry("fi-FI")); //Finnish
		locales.append(21, new LocaleEntry("fr-FR")); //French
		locales.append(23, new LocaleEntry("ka-GE", false)); //ქართული ენა
		locales.append(24, new LocaleEntry("de-DE")); //Deutsch
		locales.append(25, new LocaleEntry("el-GR")); //Ελληνικά
		locales.append(28, new LocaleEntry("he-IL")); //עברית
		locales.append(29, new LocaleEntry("hi-IN")); //Hindi
		locales.append(30, new LocaleEntry("hu-HU")); //Magyar
		locales.append(31, new LocaleEntry("is-IS")); //Íslenska
		locales.append(70, new LocaleEntry("ig-NG", false)); //Igbo Nigeria
		locales.append(32, new LocaleEntry("id-ID")); //Bahasa Indonesia
		locales.append(33, new LocaleEntry("ga-IE", false)); //Gaeilge
		locales.append(34, new LocaleEntry("it-IT")); //Italiano
		locales.append(35, new LocaleEntry("ja-JP")); //日本語
		locales.append(74, new LocaleEntry("jv-Latn-ID", false)); //Basa Jawa Indonesia
		locales.append(71, new LocaleEntry("kk-Cyrl-KZ", false)); //qazaqşa
		locales.append(75, new LocaleEntry("km-KH", false)); //ខ្មែរ ខេ
		locales.append(37, new LocaleEntry("ko-KR")); //한국어
		// es-419 (76), es-MX (77) and es-ES (53) are separate ids for one base language.
		locales.append(76, new LocaleEntry("es-419")); //Español - Latinoamericana
		locales.append(39, new LocaleEntry("lv-LV", false)); //Latviešu
		locales.append(40, new LocaleEntry("lt-LT")); //Lietuvių
		locales.append(41, new LocaleEntry("mk-MK", false)); //македонски јазик
		locales.append(42, new LocaleEntry("ms-MY")); //Bahasa Melayu
		locales.append(77, new LocaleEntry("es-MX")); //Español - México
		locales.append(69, new LocaleEntry("mn-MN", false)); // монгол хэл
		locales.append(72, new LocaleEntry("ne-NP", false)); //नेपाली
		locales.append(44, new LocaleEntry("nb-NO")); //Norsk
		locales.append(45, new LocaleEntry("fa-IR")); //پارسی
		locales.append(46, new LocaleEntry("pl-PL")); //Polski
		locales.append(47, new LocaleEntry("pt-PT")); //Português Portugal
		locales.append(48, new LocaleEntry("ro-RO")); //Română
		locales.append(49, new LocaleEntry("ru-RU")); //Русский
		// Id 81 is the highest key; adding a duplicate id here would replace the earlier entry for
		// that key.
		locales.append(81, new LocaleEntry("sr-Cyrl-RS")); //српски језик
		locales.append(51, new LocaleEntry("sk-SK")); //Slovenčina
		locales.append(52, new LocaleEntry("sl-SI")); //Slovenščina
		locales.append(53, new LocaleEntry("es-ES")); //Español - España
		locales.append(54, new LocaleEntry("sw-KE", false)); //kiswahili
		locales.append(55, new LocaleEntry("sv-SE")); //Svenska
		locales.append(58, new LocaleEntry("th-TH")); //ไทย
		locales.append(59, new LocaleEntry("tr-TR")); // Türkçe
		locales.append(60, new LocaleEntry("uk-UA")); //Українська
		locales.append(61, new LocaleEntry("ur-PK", false)); //اردو
		locales.append(62, new LocaleEntry("vi-VN")); //Tiếng Việt
		locales.append(78, new LocaleEntry("yo-NG", false)); //Èdè Yorùbá
		locales.append(79, new LocaleEntry("zu-ZA")); //isiZulu
	}

	/**
	 * Simple locale info object
	 */
	public static class LocaleEntry {
		public String tag;
		public boolean enabled;

		public LocaleEntry(String tag) {
			// Single-argument entries default to enabled.
			this(tag, true);
		}

		public LocaleEntry(String locale, boolean enabled) {
			this.tag = locale;
			this.enabled = enabled;
		}

		public String getTag() {
			return tag;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}
}
