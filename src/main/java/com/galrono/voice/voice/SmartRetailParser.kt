/*
 * Turns a spoken or typed shopping transcript into BillItem rows, and translates item names
 * between English and Hindi. preprocessText normalizes the raw text: Devanagari digits, lowercase,
 * digit/letter splitting, "sawa/adha kilo", number words to digits and filler removal. parseSpeech
 * runs that first, then folds multiplier words and "00"/"000" into the preceding number, and sums
 * adjacent numbers with smartMerge. It then cuts the token stream into segments, each giving a
 * name, quantity, unit and rate. translateToHindi and translateToEnglish share translationDict,
 * and only translateToHindi reads and fills translationCache.
 */
package com.galrono.voice.voice

import com.galrono.voice.models.BillItem
import java.util.Locale

/**
 * Engine to parse voice recognition transcripts and extract line items for shopping bills.
 * Handles multi-language (Hindi, English, Hinglish) parsing, English-Hindi translations,
 * units, currency formats (with frequent 'lakh', 'crore') and quantities.
 */
object SmartRetailParser {

    // Core Hindi number words mapping
    private val hindiNumbers = mapOf(
        "ek" to 1.0, "aik" to 1.0, "एक" to 1.0,
        "do" to 2.0, "duo" to 2.0, "दो" to 2.0,
        "teen" to 3.0, "तीन" to 3.0,
        "char" to 4.0, "chaar" to 4.0, "चार" to 4.0,
        "panch" to 5.0, "paanch" to 5.0, "पाँच" to 5.0, "पांच" to 5.0,
        "che" to 6.0, "chhe" to 6.0, "chhey" to 6.0, "छह" to 6.0, "छः" to 6.0,
        "sat" to 7.0, "saat" to 7.0, "sath" to 7.0, "saath" to 7.0, "सात" to 7.0,
        "aath" to 8.0, "ath" to 8.0, "आठ" to 8.0,
        "nau" to 9.0, "nao" to 9.0, "no" to 9.0, "नौ" to 9.0,
        "das" to 10.0, "dus" to 10.0, "duss" to 10.0, "dass" to 10.0, "दस" to 10.0, "the" to 10.0,
        "gyarah" to 11.0, "gyaarah" to 11.0, "ग्यारह" to 11.0,
        "barah" to 12.0, "bara" to 12.0, "बारह" to 12.0,
        "terah" to 13.0, "teyrah" to 13.0, "tera" to 13.0, "तेरह" to 13.0,
        "chaudah" to 14.0, "choda" to 14.0, "chauda" to 14.0, "चौदह" to 14.0,
        "pandrah" to 15.0, "pandra" to 15.0, "पंद्रह" to 15.0,
        "solah" to 16.0, "sola" to 16.0, "सोलह" to 16.0,
        "satrah" to 17.0, "satra" to 17.0, "सत्रह" to 17.0,
        "atharah" to 18.0, "athra" to 18.0, "अठारह" to 18.0,
        "unnis" to 19.0, "unnees" to 19.0, "उन्नीस" to 19.0,
        "bees" to 20.0, "bis" to 20.0, "बीस" to 20.0,
        "ikkis" to 21.0, "ekis" to 21.0, "इक्कीस" to 21.0,
        "bais" to 22.0, "baais" to 22.0, "बाइस" to 22.0,
        "teis" to 23.0, "teiis" to 23.0, "तेइस" to 23.0,
        "chaubis" to 24.0, "chaubees" to 24.0, "चौबीस" to 24.0,
        "pachis" to 25.0, "pachchis" to 25.0, "पच्चीस" to 25.0,
        "chabbis" to 26.0, "chhabbis" to 26.0, "छब्बीस" to 26.0,
        "satais" to 27.0, "sattaais" to 27.0, "सत्ताइस" to 27.0,
        "athais" to 28.0, "atthais" to 28.0, "अट्ठाइस" to 28.0,
        "untis" to 29.0, "untees" to 29.0, "उनतीस" to 29.0,
        "tees" to 30.0, "tis" to 30.0, "तीस" to 30.0,
        "ikattis" to 31.0, "ikatees" to 31.0, "इकतीस" to 31.0,
        "battis" to 32.0, "batees" to 32.0, "बत्तीस" to 32.0,
        "taintees" to 33.0, "tetees" to 33.0, "तैंतीस" to 33.0,
        "chauntees" to 34.0, "chauntis" to 34.0, "चौंतीस" to 34.0,
        "paintis" to 35.0, "paintees" to 35.0, "पैंतीस" to 35.0,
        "chhattis" to 36.0, "chhatees" to 36.0, "छत्तीस" to 36.0,
        "saintis" to 37.0, "sentees" to 37.0, "सैंतीस" to 37.0,
        "adtis" to 38.0, "adhtees" to 38.0, "अड़तीस" to 38.0,
        "untalis" to 39.0, "untaalees" to 39.0, "उनतालीस" to 39.0,
        "chalis" to 40.0, "chalees" to 40.0, "चालीस" to 40.0,
        "iktalis" to 41.0, "iktaalees" to 41.0, "इकतालीस" to 41.0,
        "bayalis" to 42.0, "bayaalees" to 42.0, "बयालीस" to 42.0,
        "tetalis" to 43.0, "tetaalees" to 43.0, "तैंतालीस" to 43.0,
        "chawalis" to 44.0, "chawaalees" to 44.0, "चवालीस" to 44.0,
        "paintalis" to 45.0, "pintaalees" to 45.0, "पैंतालीस" to 45.0,
        "chiyalis" to 46.0, "chiyaalees" to 46.0, "छियालीस" to 46.0,
        "saintalis" to 47.0, "sentaalees" to 47.0, "सैंतालीस" to 47.0,
        "adtalis" to 48.0, "adhtaalees" to 48.0, "अड़तालीस" to 48.0,
        "unchaas" to 49.0, "unchas" to 49.0, "उनचास" to 49.0,
        "pachaas" to 50.0, "pachas" to 50.0, "पचास" to 50.0,
        "ikyavan" to 51.0, "ikyawan" to 51.0, "इक्यावन" to 51.0,
        "bavan" to 52.0, "baawan" to 52.0, "बावन" to 52.0,
        "tirpan" to 53.0, "teerpan" to 53.0, "तिरपन" to 53.0,
        "chauvan" to 54.0, "chawan" to 54.0, "चउवन" to 54.0,
        "pachpan" to 55.0, "पचपन" to 55.0,
        "chappan" to 56.0, "छप्पन" to 56.0,
        "sattavan" to 57.0, "satavan" to 57.0, "सत्तावन" to 57.0,
        "athavan" to 58.0, "athawan" to 58.0, "अठावन" to 58.0,
        "unsath" to 59.0, "unsaath" to 59.0, "उनसठ" to 59.0,
        "saath" to 60.0, "sath" to 60.0, "साठ" to 60.0,
        "iksath" to 61.0, "iksaath" to 61.0, "इकसठ" to 61.0,
        "basath" to 62.0, "basaath" to 62.0, "बासठ" to 62.0,
        "tirsath" to 63.0, "teersaath" to 63.0, "तिरसठ" to 63.0,
        "chaunsath" to 64.0, "chaunsaath" to 64.0, "चौंसठ" to 64.0,
        "painsath" to 65.0, "painsaath" to 65.0, "पैंसठ" to 65.0,
        "chhiyasath" to 66.0, "chhiyaasath" to 66.0, "छियासठ" to 66.0,
        "sadsath" to 67.0, "sadsaath" to 67.0, "सरसठ" to 67.0,
        "adsath" to 68.0, "adsaath" to 68.0, "अड़सठ" to 68.0,
        "unhattar" to 69.0, "unhatar" to 69.0, "उनहत्तर" to 69.0,
        "sattar" to 70.0, "सत्तर" to 70.0,
        "ikhattar" to 71.0, "ikhatar" to 71.0, "इकहत्तर" to 71.0,
        "bahattar" to 72.0, "bahatar" to 72.0, "बहत्तर" to 72.0,
        "tihattar" to 73.0, "tihatar" to 73.0, "तिहत्तर" to 73.0,
        "chauhattar" to 74.0, "chauhatar" to 74.0, "चौहत्तर" to 74.0,
        "pachhattar" to 75.0, "pachhatar" to 75.0, "पचहत्तर" to 75.0,
        "chhihattar" to 76.0, "chhihatar" to 76.0, "छहत्तर" to 76.0,
        "sattahattar" to 77.0, "sattahatar" to 77.0, "सतहत्तर" to 77.0,
        "athhattar" to 78.0, "athhatar" to 78.0, "अठहत्तर" to 78.0,
        "unasi" to 79.0, "unaasi" to 79.0, "उनासी" to 79.0,
        "assi" to 80.0, "asi" to 80.0, "अस्सी" to 80.0,
        "ikyasi" to 81.0, "ikyaasi" to 81.0, "इक्यासी" to 81.0,
        "bayasi" to 82.0, "bayaasi" to 82.0, "बयासी" to 82.0,
        "tirasi" to 83.0, "tiraasi" to 83.0, "तिरासी" to 83.0,
        "chaurasi" to 84.0, "chauraasi" to 84.0, "चौरासी" to 84.0,
        "pachasi" to 85.0, "pachaasi" to 85.0, "पचासी" to 85.0,
        "chhiyasi" to 86.0, "chhiyaasi" to 86.0, "छियासी" to 86.0,
        "sattasi" to 87.0, "sattaasi" to 87.0, "सत्तासी" to 87.0,
        "athasi" to 88.0, "athaasi" to 88.0, "अठासी" to 88.0,
        "navasi" to 89.0, "navaasi" to 89.0, "नवासी" to 89.0,
        "nabbe" to 90.0, "nabey" to 90.0, "nabbey" to 90.0, "नब्बे" to 90.0,
        "ikyanve" to 91.0, "ikyaanve" to 91.0, "इक्यानवे" to 91.0,
        "baanve" to 92.0, "baanvey" to 92.0, "बानवे" to 92.0,
        "tiranve" to 93.0, "tiraanve" to 93.0, "तिरानवे" to 93.0,
        "chauranve" to 94.0, "chauraanve" to 94.0, "चौरानवे" to 94.0,
        "pachanve" to 95.0, "pachaanve" to 95.0, "पचानवे" to 95.0,
        "chhiyanve" to 96.0, "chhiyaanve" to 96.0, "छियानवे" to 96.0,
        "sattanve" to 97.0, "sattaanve" to 97.0, "सत्तानवे" to 97.0,
        "athanve" to 98.0, "athaanve" to 98.0, "अठानवे" to 98.0,
        "ninyanve" to 99.0, "ninyaanve" to 99.0, "निन्यानवे" to 99.0,
        "sau" to 100.0, "soo" to 100.0, "so" to 100.0, "सौ" to 100.0,
        "zero" to 0.0, "shunya" to 0.0, "sunya" to 0.0, "शून्य" to 0.0
    )

    // Unit aliases mapping to standard units
    private val unitAliases = mapOf(
        "patta" to "Patta", "पत्ता" to "Patta",
        "packet" to "Packet", "pkt" to "Packet", "pack" to "Pack", "पैकेट" to "Packet", "पैक" to "Pack",
        "piece" to "Piece", "peace" to "Piece", "pc" to "Piece", "pcs" to "Piece", "पीस" to "Piece",
        "kg" to "Kg", "kilo" to "Kg", "kilogram" to "Kg", "किलो" to "Kg", "किलोग्राम" to "Kg",
        "gm" to "Gm", "gram" to "Gm", "grams" to "Gm", "g" to "Gm", "ग्राम" to "Gm",
        "ltr" to "Litre", "litre" to "Litre", "liter" to "Litre", "लीटर" to "Litre",
        "ml" to "Ml", "milliliter" to "Ml", "मिलीलीटर" to "Ml",
        "dozen" to "Dozen", "darjan" to "Dozen", "दर्जन" to "Dozen",
        "box" to "Box", "dibba" to "Box", "dabba" to "Box", "डब्बा" to "Box",
        "bottle" to "Bottle", "botl" to "Bottle", "बोतल" to "Bottle",
        "can" to "Can", "केन" to "Can",
        "bag" to "Bag", "bori" to "Bag", "katta" to "Bag", "थैला" to "Bag", "कट्टा" to "Bag", "बोरी" to "Bag",
        "pair" to "Pair", "joda" to "Pair", "जोड़ा" to "Pair",
        "set" to "Set", "सेट" to "Set",
        "roll" to "Roll", "रोल" to "Roll",
        "meter" to "Meter", "m" to "Meter", "मीटर" to "Meter",
        "feet" to "Feet", "foot" to "Feet", "ft" to "Feet", "फीट" to "Feet", "फुट" to "Feet",
        "inch" to "Inch", "इंच" to "Inch",
        "carton" to "Carton", "cartoon" to "Carton", "कार्टन" to "Carton",
        "tray" to "Tray", "ट्रे" to "Tray",
        "bundle" to "Bundle", "bhandal" to "Bundle", "बंडल" to "Bundle",
        "strip" to "Strip", "पट्टी" to "Strip"
    )

    // Conversational filler or noise words
    private val noiseWords = listOf(
        "acha", "haan", "hmm", "arey", "suno", "bhai", "okay", "theek", "wala", "waala", "rate", "per", "each", "at", "prati" , "percent", "percentage",
        "ka", "ki", "ko", "of", "and", "aur", "का", "के", "की", "वाला", "वाली",
        "दे दो", "लगा दो", "जोड़ दो", "add", "और"
    )

    // Credit Card Brands
    private val cardBrands = listOf("visa", "master", "mastercard", "rupay", "amex", "discover")

    // English to Hindi translation dictionary
    private val translationDict = mapOf(
        "watch" to "घड़ी", "ghadi" to "घड़ी",
        "sugar" to "चीनी", "chini" to "चीनी",
        "milk" to "दूध", "doodh" to "दूध",
        "flour" to "आटा", "aata" to "आटा",
        "rice" to "चावल", "chawal" to "चावल",
        "oil" to "तेल", "tel" to "तेल",
        "salt" to "नमक", "namak" to "नमक",
        "soap" to "साबुन", "sabun" to "साबुन",
        "biscuit" to "बिस्कुट",
        "bread" to "ब्रेड",
        "egg" to "अंडा", "anda" to "अंडा",
        "potato" to "आलू", "aloo" to "आलू",
        "onion" to "प्याज़", "pyaj" to "प्याज़",
        "visa" to "वीज़ा",
        "mastercard" to "मास्टरकार्ड",
        "rupay" to "रूपे",
        "discover" to "डिस्कवर",
        "credit card" to "क्रेडिट कार्ड",
        "convenience fee" to "सुविधा शुल्क",
        "general item" to "सामान्य वस्तु",
        "water" to "पानी",
        "tea" to "चाय",
        "coffee" to "कॉफी",
        "shampoo" to "शैम्पू",
        "notebook" to "नोटबुक",
        "charger" to "चार्जर",
        "mobile" to "मोबाइल",
        "phone" to "फोन",
        "chocolate" to "चॉकलेट",
        "butter" to "मक्खन",
        "paneer" to "पनीर",
        "dal" to "दाल",
        "pulse" to "दाल",
        "computer" to "कंप्यूटर",
        "laptop" to "लैपटॉप",
        "bear" to "भालू",
        "toy" to "खिलौना",
        "chair" to "कुर्सी",
        "scenery" to "सीनरी",
        "frame" to "फ्रेम",
        "petrol" to "पेट्रोल",
        "diesel" to "डीजल"
    )

    /**
     * Normalizes raw speech (converting Devanagari digits, replacing number words
     * with digits and stripping filler words).
     */
    fun preprocessText(text: String): String {
        var cleaned = text

        // 1. Convert Devanagari digits to standard digits
        val devanagariDigits = mapOf(
            '०' to '0', '१' to '1', '२' to '2', '३' to '3', '४' to '4',
            '५' to '5', '६' to '6', '७' to '7', '८' to '8', '९' to '9'
        )
        // Replaces each Devanagari digit character one by one, so "५०" becomes "50" before the
        // digit/letter regexes below see it.
        for ((hindi, eng) in devanagariDigits) {
            cleaned = cleaned.replace(hindi, eng)
        }

        // 2. Standardize to lowercase
        cleaned = cleaned.lowercase(Locale.getDefault())

        // 3. Remove thousands separators in numbers (e.g. 1,000 -> 1000)
        cleaned = cleaned.replace(",", "")

        // 4. Separate digits and adjacent latin letters (e.g. "50kg" -> "50 kg", "kg50" -> "kg 50")
        cleaned = cleaned.replace(Regex("(\\d+)([a-zA-Z]+)"), "$1 $2")
        // Both regexes match only Latin letters, so a Devanagari word written against a digit,
        // such as "5किलो", stays one token.
        cleaned = cleaned.replace(Regex("([a-zA-Z]+)(\\d+)"), "$1 $2")

        // 5. Clean special chars except spaces/digits
        cleaned = cleaned.replace(Regex("[^a-z0-9\\s.%\\u0900-\\u097F]"), " ")

        // 6. Combine words like "sawa kilo" -> "1.25 kg"
        cleaned = cleaned.replace(Regex("\\b(sawa|sava|saava|savaa|saawa|sawaa) (kilo|kg)\\b"), "1.25 kg")
        // Runs before number words become digits, so "aadha kilo chini" becomes "0.5 kg chini". A
        // lone "adha" not followed by kilo or kg is left as a word.
        cleaned = cleaned.replace(Regex("\\b(adha|aadha|half) (kilo|kg)\\b"), "0.5 kg")

        // Filler phrases whose last word is also a number word ("दे दो": "दो" is 2) are stripped
        // before step 7 can turn that word into a digit.
        for (noise in noiseWords.filter { it.contains(' ') }) {
            // Each phrase is removed outright, and the double spaces this leaves are collapsed in
            // step 9.
            cleaned = cleaned.replace(Regex("\\b$noise\\b"), "")
        }
        // A word for hundred after a number multiplies it ("do sau" is 200, not 2 + 100), so it
        // becomes the "hundred" multiplier that parseSpeech applies.
        cleaned = cleaned.replace(Regex("(\\S+)\\s+(sau|soo|so|सौ)(?=\\s|$)")) { m ->
            val number = m.groupValues[1]
            // For example, "do sau" becomes "do hundred", then step 7 gives "2 hundred", and
            // parseSpeech folds that into 200. When the word before is not a number, as in "chini
            // sau", the match is returned unchanged and step 7 later turns "sau" into 100.
            if (number.toDoubleOrNull() != null || hindiNumbers.containsKey(number)) "$number hundred" else m.value
        }

        // 7. Replace number words with digits
        val sortedWords = hindiNumbers.keys.sortedByDescending { it.length }
        for (word in sortedWords) {
            val value = hindiNumbers[word]!!
            // Every value in hindiNumbers is whole, so this yields "7" rather than "7.0". That
            // keeps tokens such as "7" equal to what a spoken digit would give.
            val valStr = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
            cleaned = cleaned.replace(Regex("\\b$word\\b"), valStr)
        }

        // 8. Strip out noise words
        for (noise in noiseWords) {
            // Single-word fillers go after number conversion, so "chini 2 kg 40 per kg" loses
            // "per" and reads "chini 2 kg 40 kg".
            cleaned = cleaned.replace(Regex("\\b$noise\\b"), "")
        }

        // 9. Cleanup extra spaces
        cleaned = cleaned.replace(Regex("\\s+"), " ").trim()

        return cleaned
    }

    /**
     * Looks up the unit case-insensitively. An unknown unit is returned as given with the quantity
     * unchanged. Grams and millilitres are scaled down by 1000, so (500, "grams") gives (0.5,
     * "Kg").
     */
    fun convertUnit(qty: Double, sourceUnit: String): Pair<Double, String> {
        val unitNormalized = unitAliases[sourceUnit.lowercase()] ?: sourceUnit
        return when (unitNormalized) {
            "Gm" -> (qty / 1000.0) to "Kg"
            "Ml" -> (qty / 1000.0) to "Litre"
            else -> qty to unitNormalized
        }
    }

    /**
     * Returns the canonical unit name, or null when the text is no known alias. Unlike
     * convertUnit, it keeps "Gm" and "Ml" as they are.
     */
    fun getNormalizedUnit(unit: String): String? {
        return unitAliases[unit.lowercase()]
    }

    /**
     * Primary parsing engine. Breaks cleaned voice transcript into items/prices.
     * Supports lakh, crore, split-number merges, rates.
     */
    fun parseSpeech(text: String): List<BillItem> {
        // Preprocessing happens here, so callers pass the raw transcript, not the output of
        // preprocessText.
        val cleaned = preprocessText(text)
        val tokens = cleaned.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Input that cleans down to nothing, such as pure filler words, yields an empty list.
        if (tokens.isEmpty()) return emptyList()

        // Run Indian currency multiplier grouping (e.g. "5 lakh" -> 500000, "1.5 crore" -> 15000000)
        val groupedTokens = mutableListOf<String>()
        // First pass: builds groupedTokens, where a multiplier token rewrites the last number
        // already emitted instead of being added itself.
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]

            // Handle "000" and "00" merged zeroes
            if ((token == "000" || token == "00") && i > 0) {
                val prevValue = groupedTokens.lastOrNull()?.toDoubleOrNull()
                if (prevValue != null) {
                    val mult = if (token == "000") 1000.0 else 100.0
                    val merged = prevValue * mult
                    // Whole results are written through Long rather than Int, because amounts like
                    // 300 crore (3,000,000,000) exceed the Int range.
                    groupedTokens[groupedTokens.size - 1] = if (merged % 1.0 == 0.0) merged.toLong().toString() else merged.toString()
                    i++
                    continue
                }
            }

            // "hundred" comes from preprocessText's rewrite of "sau" and its variants.
            val multipliers = mapOf(
                "hundred" to 100.0,
                "thousand" to 1000.0,
                "lakh" to 100000.0, "lac" to 100000.0,
                "crore" to 10000000.0
            )
            // Each multiplier scales only the number just before it. For example, "2 lakh 50
            // thousand" groups to ["200000", "50000"], which smartMerge then sums to 250000. A
            // multiplier with no number before it stays a plain word and ends up in the item name.
            if (multipliers.containsKey(token) && i > 0) {
                val prevValue = groupedTokens.lastOrNull()?.toDoubleOrNull()
                if (prevValue != null) {
                    val mult = multipliers[token]!!
                    val merged = prevValue * mult
                    groupedTokens[groupedTokens.size - 1] = if (merged % 1.0 == 0.0) merged.toLong().toString() else merged.toString()
                    i++
                    continue
                }
            }
            groupedTokens.add(token)
            i++
        }

        // After merging, a run of adjacent numeric tokens has become one token holding their sum.
        val mergedTokens = smartMerge(groupedTokens)
        
        val items = mutableListOf<BillItem>()
        var currentPos = 0

        // Each pass reads one segment, mergedTokens[currentPos, scanIndex), and emits at most one
        // item from it.
        while (currentPos < mergedTokens.size) {
            val wordsForName = mutableListOf<String>()
            val numbersWithPos = mutableListOf<Pair<Double, Int>>()
            val unitsWithPos = mutableListOf<Pair<String, Int>>()

            var scanIndex = currentPos
            // Numbers and units are always taken. A word is taken only while the segment has no
            // number yet or no name word yet. For "chini 2 kg 40 doodh 1 litre 60", the scan stops
            // at "doodh", the start of the second item.
            while (scanIndex < mergedTokens.size) {
                val token = mergedTokens[scanIndex]
                val numVal = token.toDoubleOrNull()
                val unitVal = unitAliases[token]

                if (numVal != null) {
                    numbersWithPos.add(numVal to scanIndex)
                    scanIndex++
                } else if (unitVal != null) {
                    unitsWithPos.add(unitVal to scanIndex)
                    scanIndex++
                } else {
                    if (numbersWithPos.isEmpty() || wordsForName.isEmpty()) {
                        wordsForName.add(token)
                        scanIndex++
                    } else {
                        break
                    }
                }
            }

            // A segment made only of unit tokens, such as a trailing "kg", gives no item, and
            // scanning resumes one token later.
            if (numbersWithPos.isEmpty() && wordsForName.isEmpty()) {
                currentPos++
                continue
            }

            // Match numbers and units to quantity & rate roles
            var price = 0.0
            var pricePos = -1
            
            var qty = 1.0
            var unit = ""
            var qtyPos = -1
            var unitPos = -1

            // Only the first unit counts. The quantity is the number directly before it, so "chini
            // 2 kg 40" gives qty 2 Kg. With "kg 2 chini", no number precedes the unit and qty
            // stays 1.
            if (unitsWithPos.isNotEmpty()) {
                val firstUnit = unitsWithPos[0]
                unit = firstUnit.first
                unitPos = firstUnit.second
                
                // Quantity is the number spoken right before the unit
                val qtyNumMatch = numbersWithPos.find { it.second == unitPos - 1 }
                if (qtyNumMatch != null) {
                    qty = qtyNumMatch.first
                    qtyPos = qtyNumMatch.second
                }
            } else if (numbersWithPos.size >= 2) {
                qty = numbersWithPos[0].first
                qtyPos = numbersWithPos[0].second
            } else if (numbersWithPos.size == 1) {
                val singleNum = numbersWithPos[0]
                // A lone number is a quantity only when the segment starts with it. "chini 40"
                // gives rate 40 at qty 1, while "5 chini" gives qty 5 and rate 0.
                if (singleNum.second != currentPos) {
                    price = singleNum.first
                    pricePos = singleNum.second
                } else {
                    qty = singleNum.first
                    qtyPos = singleNum.second
                }
            }

            // Fallback: the rate is the last number that isn't the quantity
            if (pricePos == -1 && price == 0.0) {
                val remainingNums = numbersWithPos.filter { it.second != qtyPos }
                if (remainingNums.isNotEmpty()) {
                    price = remainingNums.last().first
                    pricePos = remainingNums.last().second
                }
            }

            // Build clean product name keywords
            val keywords = mutableListOf<String>()
            for ((offset, word) in mergedTokens.subList(currentPos, scanIndex).withIndex()) {
                val actualIndex = offset + currentPos
                // Only the chosen quantity, rate and first-unit positions are dropped. Any further
                // numbers or units in the segment stay in the name.
                if (actualIndex == qtyPos || actualIndex == pricePos || actualIndex == unitPos) continue
                keywords.add(word)
            }
            var nameStr = keywords.joinToString(" ").trim()

            // A segment with no name and no positive rate gives no item. For example, "5 kg" alone
            // is dropped, and so is a single leading number like "40", which is read as a
            // quantity.
            if (nameStr.isEmpty() && price <= 0.0) {
                currentPos = scanIndex
                if (currentPos >= mergedTokens.size) break
                continue
            }
            
            // A rate with no name still makes an item. For example, "2 kg 40" gives "General Item"
            // at 2 Kg and 40.00.
            if (nameStr.isEmpty()) nameStr = "General Item"

            // Normalize Units gram and Kg, Ml and Litre dynamically
            var parsedQty = qty
            var parsedUnit = unit
            // This mirrors convertUnit. The spoken rate is kept and applied to the converted
            // amount, so "aata 500 gram 80" gives qty 0.5 Kg and total 40.00.
            if (parsedUnit == "Gm") {
                parsedQty /= 1000.0
                parsedUnit = "Kg"
            }
            if (parsedUnit == "Ml") {
                parsedQty /= 1000.0
                parsedUnit = "Litre"
            }

            // Whole quantities print without decimals. Others are rounded to three places with
            // trailing zeros and any bare dot trimmed, so 1.25 becomes "1.250" and then "1.25".
            val qtyStr = if (parsedQty % 1.0 == 0.0) {
                parsedQty.toInt().toString()
            } else {
                String.format(Locale.US, "%.3f", parsedQty).trimEnd('0').trimEnd('.')
            }
            
            // getEmojiForName lowercases the name itself, so calling it before capitalization
            // changes nothing.
            val emoji = getEmojiForName(nameStr)

            // Capitalize names that contain no Devanagari characters
            if (nameStr.isNotEmpty() && nameStr.none { it.code in 0x0900..0x097F }) {
                nameStr = nameStr.first().uppercase() + nameStr.substring(1)
            }

            // Locale.US keeps a dot as the decimal separator whatever the device locale. The total
            // is the converted quantity times the rate.
            items.add(
                BillItem(
                    emoji = emoji,
                    name = nameStr,
                    qty = qtyStr,
                    unit = parsedUnit,
                    unitPrice = String.format(Locale.US, "%.2f", price),
                    totalPrice = String.format(Locale.US, "%.2f", parsedQty * price)
                )
            )

            // The next segment starts at the token that ended this scan, usually the next item's
            // first name word.
            currentPos = scanIndex
        }

        return items
    }

    /**
     * Combines runs of consecutive number tokens into a single value
     * (e.g. "6" + "80" -> 86), stopping at unit aliases and card brands.
     */
    private fun smartMerge(tokens: List<String>): List<String> {
        val result = mutableListOf<String>()
        var index = 0
        while (index < tokens.size) {
            val t = tokens[index]
            val tVal = t.toDoubleOrNull()
            if (tVal == null) {
                result.add(t)
                index++
                continue
            }

            // Collects the run of numeric tokens that starts at index. The run ends at the first
            // token that does not parse as a number.
            val comp = mutableListOf<String>()
            comp.add(t)
            var tempIdx = index + 1
            while (tempIdx < tokens.size) {
                val nt = tokens[tempIdx]
                if (nt.toDoubleOrNull() != null && !unitAliases.containsKey(nt) && !cardBrands.contains(nt)) {
                    comp.add(nt)
                    tempIdx++
                } else {
                    break
                }
            }

            // A lone number is passed through as it was written. Only runs of two or more are
            // replaced by their combined value.
            if (comp.size > 1) {
                val combinedVal = reconstructIndianNumber(comp)
                result.add(
                    if (combinedVal % 1.0 == 0.0) combinedVal.toLong().toString() else combinedVal.toString()
                )
                index = tempIdx
            } else {
                result.add(t)
                index++
            }
        }
        return result
    }

    /**
     * Returns 0.0 for no parsable numbers, and the value itself for one. Otherwise it returns the
     * plain sum, so ["200000", "50000"] gives 250000.0. Non-numeric strings are dropped by
     * mapNotNull.
     */
    private fun reconstructIndianNumber(numbers: List<String>): Double {
        val nums = numbers.mapNotNull { it.toDoubleOrNull() }
        if (nums.isEmpty()) return 0.0
        if (nums.size == 1) return nums[0]

        // Adds the parts together: e.g. [1, 20, 30, 5] = 56.0
        var total = 0.0
        for (num in nums) {
            if (total == 0.0) {
                total = num
            } else {
                total += num
            }
        }
        return total
    }

    /**
     * Returns the input untouched when it is blank or already holds any Devanagari. Otherwise it
     * tries the cache, then an exact dictionary hit, then replaces every dictionary key found as a
     * whole word. For example, "Sugar 1kg" gives "चीनी 1kg". Words with no entry stay in lowercase
     * English, and every result, changed or not, is cached under the lowercased, trimmed input.
     */
    fun translateToHindi(name: String): String {
        val cleanName = name.lowercase().trim()
        if (cleanName.isEmpty()) return name
        if (cleanName.any { it.code in 0x0900..0x097F }) return name

        // Memory cache lookup
        translationCache[cleanName]?.let { return it }

        translationDict[cleanName]?.let {
            translationCache[cleanName] = it
            return it
        }

        var result = cleanName
        for ((en, hi) in translationDict) {
            val regex = Regex("\\b$en\\b", RegexOption.IGNORE_CASE)
            result = result.replace(regex, hi)
        }
        translationCache[cleanName] = result
        return result
    }

    /**
     * If more than half the characters are a–z, the name counts as English and is returned
     * capitalized. For "abc12", 3 letters exceed 5/2 = 2. Otherwise an exact match on a dictionary
     * value returns the first key in dictionary order, so "दूध" gives "Milk" and not "Doodh".
     * Failing that, each Hindi value is replaced word by word with its key.
     */
    fun translateToEnglish(name: String): String {
        val cleanName = name.lowercase().trim()
        if (cleanName.isEmpty()) return name
        
        val englishCharCount = cleanName.count { it.code in 0x61..0x7A }
        if (englishCharCount > cleanName.length / 2) {
            return if (name.isNotEmpty()) name.first().uppercase() + name.substring(1) else name
        }

        for ((en, hi) in translationDict) {
            if (cleanName == hi) {
                return if (en.isNotEmpty()) en.first().uppercase() + en.substring(1) else en
            }
        }
        var result = cleanName
        for ((en, hi) in translationDict) {
            val regex = Regex("\\b$hi\\b", RegexOption.IGNORE_CASE)
            result = result.replace(regex, en)
        }
        return if (result.isNotEmpty()) result.first().uppercase() + result.substring(1) else result
    }

    /**
     * Filled only by translateToHindi, keyed by lowercased, trimmed input. No code here removes
     * entries, so it grows with each distinct name translated.
     */
    private val translationCache = mutableMapOf<String, String>()

    /**
     * Substring checks are made in order and the first match wins, so "cream biscuit" gets 🧴 from
     * the cream branch, not 🍪. Any name with no match gets 🛍️.
     */
    private fun getEmojiForName(name: String): String {
        val lower = name.lowercase()
        return when {
            lower.contains("ghadi") || lower.contains("watch") || lower.contains("घड़ी") -> "⌚"
            lower.contains("chini") || lower.contains("sugar") || lower.contains("चीनी") -> "🧂"
            lower.contains("doodh") || lower.contains("milk") || lower.contains("दूध") -> "🥛"
            lower.contains("aata") || lower.contains("flour") || lower.contains("आटा") -> "🌾"
            lower.contains("chawal") || lower.contains("rice") || lower.contains("चावल") -> "🍚"
            lower.contains("fair") || lower.contains("lovely") || lower.contains("cream") -> "🧴"
            lower.contains("photo") || lower.contains("frame") || lower.contains("सीनरी") -> "🖼️"
            lower.contains("kaju") || lower.contains("nut") -> "🥜"
            lower.contains("biscuit") || lower.contains("parle") || lower.contains("बिस्किट") -> "🍪"
            lower.contains("visa") || lower.contains("card") || lower.contains("वीज़ा") -> "💳"
            lower.contains("aaloo") || lower.contains("potato") || lower.contains("आलू") -> "🥔"
            lower.contains("pyaaz") || lower.contains("onion") || lower.contains("प्याज") -> "🧅"
            lower.contains("chicken") || lower.contains("murgi") || lower.contains("चिकन") -> "🍗"
            lower.contains("mutton") || lower.contains("meat") || lower.contains("मटन") -> "🥩"
            lower.contains("fish") || lower.contains("macchli") || lower.contains("मछली") -> "🐟"
            else -> "🛍️"
        }
    }
}
