package com.fenratix.circleback.ocr.fieldsProcessors

import com.fenratix.circleback.ocr.Patterns
import com.fenratix.circleback.ocr.ScanItem
import com.fenratix.circleback.ocr.isFax
import com.fenratix.circleback.ocr.isMobile
import com.fenratix.circleback.ocr.isPhone
import com.fenratix.circleback.ocr.isWorkPhone
import com.fenratix.circleback.ocr.normalizeContact
import com.fenratix.circleback.ocr.results.NumberType
import com.fenratix.circleback.ocr.results.OCRResultData
import com.google.android.gms.vision.text.TextBlock
import java.util.Locale

/**
 * Finds phone numbers (7 to 15 digits, with optional "+" country code, area code in brackets and
 * extension) and stores each once in data.numbers with its kind, read from the label in front of
 * it ("Tel:", "M", "Fax", "Office Phone") or, when there is none, from a label right after it
 * ("555-1234 (cell)"):
 *  - fax words give OCR_FAX; "cell" gives OCR_PHONE_CELL; mobile words give OCR_PHONE_MOBILE;
 *  - office, work, direct, main and plain phone words give OCR_PHONE_WORK;
 *  - home words, or no label at all, give OCR_PHONE_OTHER.
 * One- and two-letter labels ("F", "M", "C", "O", "T", "Ph") are read with the Utility
 * predicates isFax, isMobile, isWorkPhone and isPhone.
 */
class NumberProcessor(blockList: ArrayList<TextBlock>, data: OCRResultData)
{
    private val phoneRegex = Patterns.PHONE.toRegex(RegexOption.IGNORE_CASE)
    private val notAPhoneRegex = Patterns.NOT_A_PHONE.toRegex()
    private val wordRegex = """\p{L}+""".toRegex()

    /************************************************************************
    - FUNCTION:    init

    - PURPOSE:     Reads each line, left to right. The label of a number is
                   looked for only in the text between it and the previous
                   number, so "T 555-1111 F 555-2222" types both correctly.
     *************************************************************************/
    init {

        for (line in blockList.toLines().flatten())
        {
            // where the text that may hold the next label starts
            var labelStart = 0

            val matches = phoneRegex.findAll(line).toList()
            for ((index, match) in matches.withIndex())
            {
                // text after the number, up to the next number
                val nextStart = matches.getOrNull(index + 1)?.range?.first ?: line.length
                val after = line.substring(match.range.last + 1, nextStart)

                var type = typeForLabel(labelWords(line.substring(labelStart, match.range.first)))
                labelStart = match.range.last + 1

                // "555-1234 (m)" or "555-1234 mobile": a short label right after the number
                if (type == null)
                {
                    val trailing = trailingLabel(after)
                    type = typeForLabel(trailing)
                    if (type != null)
                    {
                        labelStart = nextStart
                    }
                }

                for (number in splitNumbers(match.value.trim()))
                {
                    addNumber(data, number, type ?: ScanItem.Type.OCR_PHONE_OTHER)
                }
            }
        }
    }

    /************************************************************************
    - FUNCTION:    addNumber

    - PURPOSE:     Adds a number that has 7 to 15 digits and is not a zip+4
                   code or a range of years, once per set of digits.
     *************************************************************************/
    private fun addNumber(data: OCRResultData, value: String, type: ScanItem.Type)
    {
        val number = value.trimSeparators().lowercase(Locale.getDefault())
        val digits = digitsOf(number)

        if (digits.length !in 7..15 || notAPhoneRegex.matches(number)) return

        if (data.numbers.none { digitsOf(it.number) == digits })
        {
            data.numbers.add(NumberType(number, type))
        }
    }

    /************************************************************************
    - FUNCTION:    splitNumbers

    - PURPOSE:     OCR often reads two numbers separated by one space as one
                   run of digits ("555-1111 555-2222"). A run without a
                   country code that has more than 12 digits is split at a
                   space where both sides are whole numbers of 7 to 10
                   digits written with "-" or ".".
     *************************************************************************/
    private fun splitNumbers(value: String): List<String>
    {
        val digits = digitsOf(value)
        if (digits.length <= 12 || value.startsWith("+") || value.startsWith("00"))
            return listOf(value)

        for ((index, char) in value.withIndex())
        {
            if (!char.isWhitespace()) continue

            val left = value.substring(0, index).trim()
            val right = value.substring(index + 1).trim()
            if (digitsOf(left).length in 7..10 && digitsOf(right).length in 7..10 &&
                left.any { it == '-' || it == '.' } && right.any { it == '-' || it == '.' })
            {
                return listOf(left, right)
            }
        }
        return listOf(value)
    }

    /************************************************************************
    - FUNCTION:    labelWords

    - PURPOSE:     Returns the label words just in front of a number,
                   nearest last: at most three words, stopping at the first
                   word that is not a label. "john@acme.com Tel:" gives
                   ["tel"], "Office Phone" gives ["office", "phone"].
     *************************************************************************/
    private fun labelWords(text: String): List<String>
    {
        val words = wordRegex.findAll(text.lowercase(Locale.getDefault())).map { it.value }.toList()

        val label = ArrayList<String>()
        for (word in words.asReversed())
        {
            if (label.size == 3 || !isLabelWord(word)) break
            label.add(0, word)
        }
        return label
    }

    /************************************************************************
    - FUNCTION:    trailingLabel

    - PURPOSE:     Returns the label words right after a number when they
                   are all there is before the next number: "(cell)",
                   " - M", " mobile".
     *************************************************************************/
    private fun trailingLabel(text: String): List<String>
    {
        val words = wordRegex.findAll(text.lowercase(Locale.getDefault())).map { it.value }.toList()
        return if (words.size in 1..2 && words.all { isLabelWord(it) }) words else emptyList()
    }

    /************************************************************************
    - FUNCTION:    isLabelWord

    - PURPOSE:     True for a known label word, or any word of one or two
                   letters (abbreviations such as "M", "F", "Ph").
     *************************************************************************/
    private fun isLabelWord(word: String): Boolean =
        word.length <= 2 || word in FAX_WORDS || word in CELL_WORDS || word in MOBILE_WORDS ||
        word in WORK_WORDS || word in HOME_WORDS

    /************************************************************************
    - FUNCTION:    typeForLabel

    - PURPOSE:     Returns the kind of number a label names, or null when
                   there is no label. Fax wins over mobile, mobile over
                   work, so "Mobile Phone" is a mobile and "Office Fax" a fax.
     *************************************************************************/
    private fun typeForLabel(words: List<String>): ScanItem.Type?
    {
        if (words.isEmpty()) return null

        val full = words.filter { it.length > 2 }
        val short = words.filter { it.length <= 2 }

        return when
        {
            full.any { it in FAX_WORDS } -> ScanItem.Type.OCR_FAX
            full.any { it in CELL_WORDS } -> ScanItem.Type.OCR_PHONE_CELL
            full.any { it in MOBILE_WORDS } -> ScanItem.Type.OCR_PHONE_MOBILE
            full.any { it in HOME_WORDS } -> ScanItem.Type.OCR_PHONE_OTHER
            full.any { it in WORK_WORDS } -> ScanItem.Type.OCR_PHONE_WORK
            short.isNotEmpty() -> typeForAbbreviation(short.last())
            else -> null
        }
    }

    /************************************************************************
    - FUNCTION:    typeForAbbreviation

    - PURPOSE:     Reads a one- or two-letter label: "F" fax, "C" cell,
                   "M"/"Mo" mobile, "O"/"W"/"T"/"P"/"D"/"Ph" work, "H" home.
                   "TF" (toll free) and "W" are checked first, as the
                   Utility predicates would take "TF" for a fax.
     *************************************************************************/
    private fun typeForAbbreviation(label: String): ScanItem.Type? = when
    {
        label == "tf" || label == "w" -> ScanItem.Type.OCR_PHONE_WORK
        label == "h" -> ScanItem.Type.OCR_PHONE_OTHER
        label.isFax() -> ScanItem.Type.OCR_FAX
        label.contains("c") -> ScanItem.Type.OCR_PHONE_CELL
        label.isMobile() -> ScanItem.Type.OCR_PHONE_MOBILE
        label.isWorkPhone() || label.isPhone() -> ScanItem.Type.OCR_PHONE_WORK
        else -> null
    }

    /************************************************************************
    - FUNCTION:    digitsOf

    - PURPOSE:     The digits of a number, without the extension.
     *************************************************************************/
    private fun digitsOf(number: String): String =
        number.lowercase(Locale.getDefault())
            .split("ext", "x", "poste", "int", "#").first()
            .normalizeContact().filter { it.isDigit() }

    companion object
    {
        private val FAX_WORDS = setOf("fax", "facsimile", "telefax", "télécopie", "telecopie")

        private val CELL_WORDS = setOf("cell", "cellular", "cellphone", "cel")

        private val MOBILE_WORDS = setOf(
            "mobile", "mob", "mobil", "portable", "port", "cellulare", "gsm", "handy")

        private val WORK_WORDS = setOf(
            "tel", "tél", "tele", "phone", "telephone", "téléphone", "telefono", "office", "work",
            "main", "direct", "dir", "bureau", "ufficio", "toll", "free", "switchboard",
            "standard", "centralino", "business", "bus", "voice")

        private val HOME_WORDS = setOf("home", "domicile", "casa", "res", "residence")
    }
}
