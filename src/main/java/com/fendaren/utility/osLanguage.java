/*
 * Maps English words to the selected language by position. A word's index in Words picks the
 * column and selectedLanguageIndex picks the row of Translations. SetDefaultLanguage sets the row
 * from the device locale, and words that are not listed fall back to themselves.
 */
package com.fendaren.utility;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's words in each offered language. Words are asked for in English.
 */
public class osLanguage {
	public static String[] LanguageNames = { "English", "Deutsch" };
	/**
	 * These follow the order of LanguageNames, and SetDefaultLanguage matches them against the
	 * locale's language code.
	 */
	static final String[] LanguageCodes = { "en", "de" };

	/**
	 * Row 0 of Translations is built from this list, so English returns each word as asked. Every
	 * other row must list its words in this same order, 26 in all.
	 */
	static final List<String> Words = Arrays.asList("Angle", "Area", "Browse", "Buy", "Cancel", "Choice", "Corner",
		"Delete", "Depth", "Do you want to delete ?", "Edge", "File Name", "Languages", "Latitude", "Longitude",
		"Maximum corner count for Free Version : 4", "OK", "Open", "Please buy Paid Version", "Settings", "Start",
		"Stop", "Tracking", "Units", "Warning", "Yes");

	// One row a language, in the order of LanguageNames, each word at its index in Words.
	static final String[][] Translations = {
		Words.toArray(new String[0]),
		{ "Winkel", "Fläche", "Durchsuchen", "Kaufen", "Abbrechen", "Auswahl", "Ecke", "Löschen", "Tiefe",
			"Möchten Sie löschen ?", "Kante", "Dateiname", "Sprachen", "Breitengrad", "Längengrad",
			"Maximale Eckenzahl der Gratisversion : 4", "OK", "Öffnen", "Bitte kaufen Sie die Vollversion",
			"Einstellungen", "Start", "Stopp", "Aufzeichnung", "Einheiten", "Warnung", "Ja" } };

	public int selectedLanguageIndex = 0;

	// The device's language where it is offered, else English.
	public void SetDefaultLanguage() {
		// indexOf gives -1 for a language that is not offered, and max turns that into 0. A German
		// device gives de, which is index 1; a French one gives 0, English.
		selectedLanguageIndex = Math.max(0, Arrays.asList(LanguageCodes).indexOf(Locale.getDefault().getLanguage()));
	}

	public String GetWord(String word) {
		int index = Words.indexOf(word);
		// A word that is not in Words, or a row index past the table, returns the word as given.
		if (index < 0 || selectedLanguageIndex >= Translations.length)
			return word;
		return Translations[selectedLanguageIndex][index];
	}
}
