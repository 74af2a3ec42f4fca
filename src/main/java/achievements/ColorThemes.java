package achievements;

import java.util.ArrayList;

/**
 * The class keeps connection between languageId and two main colors.
 */
public final class ColorThemes {

	/**
	 * Replaced with a new list by each fillThemes call.
	 */
	public ArrayList<ColorTheme> themes;

	public ColorThemes() {
		fillThemes();
	}

	/**
	 * Finds and returned color theme object for this language.
	 * Will return null if no theme for this language found.
	 *
	 * @param languageId - language id
	 * @return ColorTheme
	 */
	public ColorTheme findThemeByLanguage(final Integer languageId) {
		if (themes != null) {
			for (ColorTheme item : themes) {
				// Compared with equals, so a null languageId matches nothing and boxed values
				// outside the Integer cache still match.
				if (ColorTheme.getLanguageId(item).equals(languageId)) {
					// The first theme in list order wins if an id appears twice.
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Fills the theme list
	 */
	public final void fillThemes() {
		// A fresh list drops any themes added earlier, so calling this again resets the table.
		themes = new ArrayList<>();
		// Colors are "#RRGGBB" strings; parsing them is left to the caller.
		themes.add(new ColorTheme(80, "#143984", "#3C62AF")); // (en-US)
		themes.add(new ColorTheme(3, "#FBB040", "#F7D079")); // (ar-SA)
		themes.add(new ColorTheme(6, "#EAA221", "#D88807")); // (bn-BD)
		themes.add(new ColorTheme(7, "#6CB4DF", "#4F98D3")); // ( be-Cyrl-BY)
		themes.add(new ColorTheme(65, "#66B734", "#479116")); // (pt-BR)
		themes.add(new ColorTheme(8, "#99B49F", "#74997A")); // (bg-BG)
		themes.add(new ColorTheme(9, "#FC513B", "#DB301A")); // (ca-ES)
		themes.add(new ColorTheme(10, "#006600", "#004800")); // (zh-Hans-CN)
		themes.add(new ColorTheme(13, "#CE385B", "#AA1F43")); // (cs-CZ)
		themes.add(new ColorTheme(12, "#ED7BA3", "#D06389")); // (hr-HR)
		themes.add(new ColorTheme(14, "#5FC1F7", "#0B89E1")); // (da-DK)
		themes.add(new ColorTheme(15, "#F5962C", "#F27916")); // (nl-NL)
		themes.add(new ColorTheme(16, "#BA1400", "#D63730")); // (en-GB)
		themes.add(new ColorTheme(18, "#4DAF95", "#319379")); // (et-EE)
		themes.add(new ColorTheme(20, "#4B80B2", "#346493")); // (fi-FI)
		themes.add(new ColorTheme(19, "#8F428C", "#7E317B")); // (tl-PH)
		themes.add(new ColorTheme(21, "#183487", "#2B4FB2")); // (fr-FR)
		themes.add(new ColorTheme(23, "#BA696F", "#99484E")); // (ka-GE)
		themes.add(new ColorTheme(24, "#FFB000", "#FFBF1F")); // (de-DE)
		themes.add(new ColorTheme(25, "#C46433", "#9B3913")); // (el-GR)
		themes.add(new ColorTheme(28, "#3377EF", "#1364D8")); // (he-IL)
		themes.add(new ColorTheme(30, "#1EA547", "#0E872D")); // (hu-HU)
		themes.add(new ColorTheme(32, "#6F56C8", "#5E45B7")); // (id-ID)
		themes.add(new ColorTheme(34, "#F15A29", "#D1370D")); // (it-IT)
		themes.add(new ColorTheme(37, "#3B3BBC", "#1F1F93")); // (ko-KR)
		themes.add(new ColorTheme(39, "#6BC1FF", "#4DABED")); // (lv-LV)
		themes.add(new ColorTheme(40, "#9AA1FF", "#838CFF")); // (lt-LT)
		themes.add(new ColorTheme(41, "#FF9C35", "#EF7F1B")); // (mk-MK)
		themes.add(new ColorTheme(42, "#D24D79", "#BF366A")); // (ms-MY)
		themes.add(new ColorTheme(77, "#E98420", "#D8730F")); // (es-MX)
		themes.add(new ColorTheme(69, "#2B6943", "#1B5933")); // (mn-MN)
		themes.add(new ColorTheme(72, "#9A1C49", "#890B38")); // (ne-NP)
		themes.add(new ColorTheme(44, "#7045AD", "#582593")); // (nb-NO)
		themes.add(new ColorTheme(45, "#0F8969", "#007858")); // (fa-IR)
		themes.add(new ColorTheme(47, "#AA1D1D", "#821616")); // (pt-PT)
		themes.add(new ColorTheme(48, "#54A042", "#307A1F")); // (ro-RO)
		themes.add(new ColorTheme(49, "#D34B31", "#AF2917")); // (ru-RU)
		themes.add(new ColorTheme(81, "#CE7377", "#AE5A5C")); // (sr-Cyrl-RS)
		themes.add(new ColorTheme(51, "#006950", "#00503D")); // (sk-SK)
		themes.add(new ColorTheme(52, "#9C86E2", "#8976D3")); // (sl-SI)
		themes.add(new ColorTheme(53, "#A458CC", "#B373DD")); // (es-ES)
		themes.add(new ColorTheme(55, "#F09D13", "#FFC50B")); // (sv-SE)
		themes.add(new ColorTheme(58, "#F9BE03", "#F2A700")); // (th-TH)
		themes.add(new ColorTheme(11, "#FFAE43", "#F99B2B")); // (zh-Hant-TW)
		// tr-TR shares its two colors with it-IT (34).
		themes.add(new ColorTheme(59, "#F15A29", "#D1370D")); // (tr-TR)
		themes.add(new ColorTheme(60, "#0C85F2", "#0560BD")); // (uk-UA)
		themes.add(new ColorTheme(61, "#126629", "#0F5C20")); // (ur-PK)
		themes.add(new ColorTheme(62, "#B4412B", "#A4311B")); // (vi-VN)
		themes.add(new ColorTheme(29, "#B25DAA", "#A34A96")); // (hi-IN)
		themes.add(new ColorTheme(35, "#D34F4F", "#BF1D1D")); // (ja-JP)
		themes.add(new ColorTheme(46, "#CE4A7A", "#C4275B")); // (pl-PL)
	}

	/**
	 * Simple theme color object
	 */
	public static class ColorTheme {

		/**
		 * Theme lookup goes by this boxed id.
		 */
		public final Integer languageId;
		public final String primaryColor;
		public final String secondaryColor;

		public ColorTheme(final Integer languageId, final String primaryColor, final String secondaryColor) {
			this.languageId = languageId;
			this.primaryColor = primaryColor;
			this.secondaryColor = secondaryColor;
		}

		public static Integer getLanguageId(final ColorTheme theme) {
			return theme.languageId;
		}

		public String getPrimaryColor() {
			return primaryColor;
		}

		public String getSecondaryColor() {
			return secondaryColor;
		}
	}
}
