/*
 * Strips likely age information from user text in two ways that share one list of age-related
 * words in many scripts. censorAge breaks the text into word pieces, drops listed words and whole
 * numbers below 21, and rejoins the rest with spaces, losing the original punctuation.
 * censorKeepingStructure instead deletes ASCII digits and listed words in place, leaving the other
 * characters and spacing as they were. The object holds no state apart from the constant list, so
 * calls can come in any order.
 */
package io.utk.util

import java.util.Locale
import java.util.regex.Pattern

object RemoveAgeFromString {

	/**
	 * Letters that have case. The lookarounds in censorKeepingStructure use this as the word
	 * boundary, so marks, digits and letters of uncased scripts never block a match.
	 */
	private const val CASED_LETTER = "[\\p{Lu}\\p{Ll}\\p{Lt}]"

	/**
	 * Entries are upper-case and some repeat. censorAge tests exact equality with upper-cased
	 * pieces, while censorKeepingStructure walks the entries in order, so the earlier of two
	 * overlapping entries wins: "years old" loses "years" to "YEARS" and ends as " old".
	 */
	private val ageRelatedWords =
		arrayOf(
			"AGE:", "AGE", "YEARS:", "YEARS", "YEARS OLD", "Y.O.", "OUDERDOM",
			"\u12d5\u12f5\u121c", "\u0639\u0645\u0631", "\u054f\u0531\u0550\u053b\u0554", "\u018fSR",
			"\u09ac\u09af\u09bc\u09b8", "ADINA", "\u0412\u042a\u0417\u0420\u0410\u0421\u0422", "EDAT", "\u5e74\u9f84",
			"\u5e74\u9f61", "DOB", "ST\u00c1\u0158\u00cd", "ALDER", "LEEFTIJD", "VANUS", "EDAD", "IK\u00c4", "\u00c2GE",
			"IDADE:", "IDADE", "\u10d0\u10e1\u10d0\u10d9\u10d8", "ALTER", "\u0397\u039b\u0399\u039a\u038a\u0391",
			"\u05d2\u05d9\u05dc", "\u0906\u092f\u0941", "KOR", "ALDUR", "USIA", "ET\u00c0", "\u5e74\u9f62",
			"\u0cb5\u0caf\u0cb8\u0ccd\u0cb8\u0cc1", "\u0416\u0410\u0421", "\u17a2\u17b6\u1799\u17bb", "\ub098\uc774",
			"\u0416\u0410\u0428\u042b", "\u0ead\u0eb2\u0e8d\u0eb8", "VECUMS", "AM\u017dIUS", "UMUR",
			"\u0d35\u0d2f\u0d38\u0d4d\u0d38\u0d4d", "\u0935\u092f", "\u041d\u0410\u0421", "\u0909\u092e\u0947\u0930",
			"ALDER", "\u0633\u0646", "WIEK", "ERA", "\u0a09\u0a41\u0a2e\u0a30", "V\u00c2RST\u0102",
			"\u0412\u041e\u0417\u0420\u0410\u0421\u0422", "\u0dc0\u0dba\u0dc3", "VEK", "STAROST", "A\u00d1OS", "UMRI",
			"\u00c5LDER", "\u0bb5\u0baf\u0ba4\u0bc1", "\u0c35\u0c2f\u0c38\u0c41", "\u0e2d\u0e32\u0e22\u0e38",
			"YA\u015e", "\u0412\u0406\u041a", "TU\u1ed4I T\u00c1C", "UBUDALA",

			"OUDERDOM:", "\u12a5\u12f5\u121c:", "\u0639\u0645\u0631:", "\u054f\u0531\u0550\u053b\u0554:",
			"YA\u015eI:", "\u09ac\u09af\u09bc\u09b8:", "ADINA:", "\u0412\u042a\u0417\u0420\u0410\u0421\u0422:", "EDAT:",
			"\u5e74\u9f84", "\u5e74\u9f61", "DOB:", "ST\u00c1\u0158\u00cd:", "ALDER:", "LEEFTIJD:", "VANUS:", "EDAD:",
			"IK\u00c4:", "\u00c2GE:", "IDADE:", "\u10d0\u10e1\u10d0\u10d9\u10d8:", "ALTER:",
			"\u0397\u039b\u0399\u039a\u038a\u0391:", "\u05d2\u05d9\u05dc:", "\u0909\u092e\u094d\u0930:", "KOR:",
			"ALDUR:", "USIA:", "ET\u00c0:", "\u5e74\u9f62", "\u0cb5\u0caf\u0cb8\u0ccd\u0cb8\u0cc1:",
			"\u0416\u0410\u0421\u042b:", "\u17a2\u17b6\u1799\u17bb:", "\ub098\uc774:", "\u0416\u0410\u0428\u042b:",
			"\u0ead\u0eb2\u0e8d\u0eb8:", "VECUMS:", "AM\u017dIUS:", "UMUR:", "\u0d35\u0d2f\u0d38\u0d4d\u0d38\u0d4d:",
			"\u0935\u092f:", "\u041d\u0410\u0421:", "\u0909\u092e\u0947\u0930:", "ALDER:", "\u0633\u0646:", "WIEK:",
			"ERA:", "\u0a09\u0a41\u0a2e\u0a30:", "V\u00c2RST\u0102:", "\u0412\u041e\u0417\u0420\u0410\u0421\u0422:",
			"\u0dc0\u0dba\u0dc3:", "VEK:", "STAROST:", "A\u00d1OS:", "UMRI:", "\u00c5LDER:", "\u0bb5\u0baf\u0ba4\u0bc1:",
			"\u0c35\u0c2f\u0c38\u0c41:", "\u0e2d\u0e32\u0e22\u0e38:", "YA\u015e:", "\u0412\u0406\u041a:",
			"TU\u1ed4I T\u00c1C:", "UBUDALA:",

			"JAAR OUD", "\u12a0\u1218\u1273\u1275 \u12eb\u1235\u1246\u1320\u1228",
			"\u0633\u0646\u0648\u0627\u062a \u0642\u062f\u064a\u0645", "\u054f\u0531\u0550\u0535\u053f\u0531\u0546",
			"YA\u015eI VAR", "\u09ac\u099b\u09b0 \u09aa\u09c1\u09b0\u09a8\u09cb", "URTE",
			"\u0412\u042a\u0417\u0420\u0410\u0421\u0422", "ANYS", "\u5c81", "\u6b72", "GODINA STAR",
			"YEARS OLD", "\u00c5R GAMMEL", "JAAR OUD", "AASTAT VANA", "TAONG GULANG", "VUOTTA VANHA", "ANS", "ANOS",
			"\u1cac\u10da\u10d8\u10e1", "JAHRE ALT", "\u03a7\u03a1\u039f\u039d\u038f\u039d", "\u05e9\u05e0\u05d9\u05dd",
			"\u0938\u093e\u0932 \u092a\u0941\u0930\u093e\u0928\u093e", "\u00c9VES", "\u00c1RA", "TAHUN", "ANNI",
			"\u6b73", "\u0c87\u0caf\u0cb0\u0ccd\u0cb8\u0ccd \u0c93\u0cb2\u0ccd\u0ca1\u0ccd",
			"\u0416\u0410\u0421\u0422\u0410", "\u1786\u17d2\u1793\u17b6\u17c6", "\uc0b4\uc774\uc5d0\uc694",
			"\u0416\u0410\u0428\u0422\u0410", "\u0e9b\u0eb5", "GADUS VECS", "MET\u0172", "TAHUN",
			"\u0d35\u0d2f\u0d38\u0d4d\u0d38\u0d3e\u0d2f\u0d3f\u0d30\u0d41\u0d28\u0d4d\u0d28\u0d41",
			"\u0935\u0930\u094d\u0937\u093e\u0902\u091a\u0947", "\u041d\u0410\u0421\u0422\u0410\u0419",
			"\u0935\u0930\u094d\u0937 \u092a\u0942\u0930\u093e\u0928\u094b", "\u00c5R GAMMEL",
			"\u0633\u0627\u0644\u0647", "LAT", "ANOS", "\u0a09\u0a2e\u0a30 \u0a26\u0a47 \u0a38\u0a3e\u0a32", "VARSTA",
			"\u041b\u0415\u0422", "\u0dc0\u0dc3\u0dbb \u0db4\u0dbb\u0dab", "ROKOV STAR\u00dd", "LET", "A\u00d1OS",
			"MIAKA OLD", "\u00c5R GAMMAL",
			"\u0bb5\u0bb0\u0bc1\u0b9f\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0baa\u0bb4\u0bc8\u0baf",
			"\u0c0f\u0c33\u0c4d\u0c33 \u0c35\u0c2f\u0c38\u0c41", "\u0e1b\u0e35", "YA\u015eINDA",
			"\u0420\u041e\u041a\u0406\u0412", "TU\u1ed4I", "UBUDALA"
		)

	fun censorAge(source: String): String {
		val sb = StringBuilder()

		// Anything but letters, marks, digits and '_' separates words, in every script.
		val p = Pattern.compile("[^\\p{L}\\p{M}\\p{N}_]+")
		// A leading separator yields an empty first piece, which is neither listed nor a number
		// and so still adds a space.
		source.split(p).forEach {
			// The upper-cased piece is only used for the lookup; the original piece is appended,
			// keeping its case.
			val word = it.trim().uppercase(Locale.getDefault())
			if (!ageRelatedWords.contains(word) && !isInvalidNumber(it))
				sb.append(it).append(" ")
		}
		return sb.toString()
	}

	/**
	 * Removes every digit and every age-related word (case-insensitive) from the source, leaving the rest of the
	 * text in place.
	 *
	 * @param source
	 * @return
	 */
	fun censorKeepingStructure(source: String): String {
		// Only ASCII 0-9 is removed, and this happens before the word pass, so a digit inside a
		// word joins its halves: "ag1e" becomes "age" and is then removed.
		var toReturn: String = source.replace("[0-9]".toRegex(), "")
		// Each pass works on the previous pass's output. "Age: 15" becomes "Age: " after the
		// digits are removed, then "AGE:" removes "Age:", leaving " ".
		for (word in ageRelatedWords) {
			// Case-insensitive, so lower-case input matches the upper-case list. A keyword inside a
			// longer word of a cased script ("letter", "general") stays; in scripts without case,
			// many written without spaces between words, it is removed wherever it stands.
			toReturn = toReturn.replace(Regex("(?<!$CASED_LETTER)${Regex.escape(word)}(?!$CASED_LETTER)",
				RegexOption.IGNORE_CASE), "")
		}
		return toReturn
	}

	private fun isInvalidNumber(source: String): Boolean {
		// Numbers below 21 are treated as possible ages.
		return try {
			// The untrimmed piece is parsed. Values outside the Int range, like "99999999999",
			// throw and are kept, as are numbers from 21 up.
			val number = source.toInt()
			number < 21
		} catch (nfe: NumberFormatException) {
			false
		}
	}
}
