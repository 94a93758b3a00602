/*
 * Top-level String extensions that sort OCR text blocks into fields such as name, company, email,
 * web site, phone type and state. Most are plain substring or regex tests built from the small
 * isContains helpers. A few are normalizers that strip labels and punctuation before a value is
 * stored. There is no shared state, so each function stands alone and can be called in any order.
 * The contact-label tests lowercase their input first; the other tests are case-sensitive.
 */
package com.fenratix.circleback.ocr

/**
 * Splits on single spaces and upper-cases only the first character of each piece without
 * lowercasing the rest, so "jOHN doe" becomes "JOHN Doe"; runs of spaces give empty pieces, which
 * are kept.
 */
fun String.toTitleCase(): String = this.split(" ").map { it.capitalize() }.joinToString(" ")

fun String.isEmail() = this.contains(".") && this.contains("@")
/**
 * With no "@", substringAfter returns the whole string, so "example.com" comes back unchanged.
 */
fun String.getDomainFromEmail() = this.substringAfter("@")
fun String.isWebSite() = this.contains(".") && this.contains("www")
fun String.isContainsWWW() = this.contains("www")
fun String.isContainsDot() = this.contains(".")
/**
 * These are substring tests, so ".co" also matches ".com" and ".coffee", and ".in" matches
 * ".info".
 */
fun String.isContainsDotDomains() = this.contains(".io") || this.contains(".au") ||
        this.contains(".us") || this.contains(".nt")||this.contains(".co")||this.contains(".uk")
        ||this.contains(".in")||this.contains(".com")
fun String.isContainsAtTheRate() = this.contains("@")
fun String.isContainsColan() = this.contains(":")
fun String.isContainsComma() = this.contains(",")
/**
 * True if any digit appears anywhere, not only when the whole string is numeric.
 */
fun String.isContainsDigits() = """\d+""".toRegex().containsMatchIn(this)
/**
 * The anchors make the whole string 3 to 50 characters of A-Z or colons only: "CEO:" passes, while
 * "Ceo", "AB" and "JOHN SMITH" (because of the space) fail.
 */
fun String.isUpperCaseWord() = """(^[A-Z:]{3,50}$)""".toRegex().containsMatchIn(this)

/**
 * Used to turn a labelled line into a bare address.
 */
fun String.prepareBlockForEmail(): String {
    return this.toLowerCase().replace("email", "").replace(":", "")
        .replace("e-mail", "").replace(" ", "").replace("\n", "").trim()
}

//check this value has no digits, colons, emails, URLs or domain endings and is longer than 2 chars
fun String.isValidCompany(): Boolean = !this.isContainsAtTheRate() &&
        !this.isContainsWWW() && !this.isContainsDigits() && !this.isContainsColan()
        && !this.isContainsDotDomains() && this.length > 2

//check this value has no digits, colons, emails or URLs and is at least 2 chars long
fun String.isValidName(): Boolean = !this.isContainsAtTheRate() &&
        !this.isContainsWWW() &&  !this.isContainsColan() && !this.isContainsDigits()
        && this.length >= 2

//check that this block could be an email or URL
fun String.couldBeWebSite(): Boolean = this.isContainsWWW() || this.isContainsAtTheRate()
        || this.isContainsDot()

//check that this block could be marked as phone
fun String.canBePhoneNumber() = this.contains("tel") || this.contains("+")

/**
 * Every entry is a case-sensitive substring test, so short entries such as "us", "io" or "au" also
 * match inside longer words; "gmail.com" passes through "gmail".
 */
fun String.isPopularDomain(): Boolean = this.contains("twitter") ||  this.contains("facebook") ||
        this.contains("gmail") || this.contains("yahoo") || this.contains("hotmail") ||
        this.contains("zoho") || this.contains("outlook") || this.contains("yandex")
        || this.contains("inbox") || this.contains("gmx") || this.contains("au")
        || this.contains("io") || this.contains("nt") || this.contains("org") ||
        this.contains("net") || this.contains("http") || this.contains("us")
        ||this.contains("uk")||this.contains("edu")||this.contains("shortmail")
        ||this.contains("www")

/**
 * Lowercases, then removes the listed substrings in order; each replace works on the previous
 * result.
 */
fun String.trimEmailHint(): String {
    return this.toLowerCase()
        .replace("email", "").replace("e", "")
        .replace("e:", "").replace("email:", "")
}

/**
 * Lowercases and looks for an "f" anywhere, which also covers "fax"; if one is found, the result
 * is true only when "office" is absent. "F: 555 1234" gives true.
 */
fun String.isFax() : Boolean = if(this.toLowerCase().contains("f")||
    this.toLowerCase().contains("fax"))
        /**
         * Reached only when an "f" was found; "office" then turns the answer to false.
         */
        !this.toLowerCase().contains("office")
    else
        false

/**
 * The first branch needs a "c" and no "office". The second ignores "office" and accepts any "m",
 * which also covers "cell" and "mobile". "C: 555" and "M 555" both give true.
 */
fun String.isMobile() : Boolean =
    if(!this.toLowerCase().contains("office")&&this.toLowerCase().contains("c")) true
        else if( this.toLowerCase().contains("cell")||this.toLowerCase().contains("m")
            ||this.toLowerCase().contains("mobile")) true
        else false

/**
 * Any "o" is enough, which also covers "main"'s absence and "office"; "O: 555" gives true.
 */
fun String.isWorkPhone() : Boolean =
    if(this.toLowerCase().contains("main")||this.toLowerCase().contains("o")
        ||this.toLowerCase().contains("office")) true
        else false

/**
 * Any "d", "p" or "t" is enough, so "direct", "phone" and "tel" are covered by the single letters;
 * "T: 555" gives true.
 */
fun String.isPhone() : Boolean =
    if(this.toLowerCase().contains("direct")||this.toLowerCase().contains("d")
        ||this.toLowerCase().contains("phone")||this.toLowerCase().contains("p")
        ||this.toLowerCase().contains("tel")||this.toLowerCase().contains("t")) true
        else false

/**
 * Removes spaces, dashes, brackets, parentheses and plus signs, so "+1 (555) 123-4567" becomes
 * "15551234567"; dots and other characters stay.
 */
fun String.normalizeContact() = this.replace(" ","")
    .replace("-","").replace("[","")
    .replace("]","").replace("(","")
    .replace(")","").replace("+","")
    .trim()

/**
 * Lowercases and compares against a fixed list of full names and two-letter codes, returning
 * "United States" on an exact match and "" otherwise. "TX" and "New York" match; "Texas " with a
 * trailing space does not, because the input is never trimmed.
 */
fun String.getCountryForState(): String =
    if(this.toLowerCase()==("michigan")
        ||this.toLowerCase()==("washington")
        ||this.toLowerCase()==("south carolina")
        ||this.toLowerCase()==("virgin islands")
        ||this.toLowerCase()==("arkansas")
        ||this.toLowerCase()==("tennessee")
        ||this.toLowerCase()==("district of columbia")
        ||this.toLowerCase()==("illinois")
        ||this.toLowerCase()==("alaska")
        ||this.toLowerCase()==("hawaii")
        ||this.toLowerCase()==("missouri")
        ||this.toLowerCase()==("kansas")
        ||this.toLowerCase()==("massachusetts")
        ||this.toLowerCase()==("nevada")
        ||this.toLowerCase()=="oregon"
        ||this.toLowerCase()==("alabama")
        ||this.toLowerCase()==("florida")
        ||this.toLowerCase()==("arizona")
        ||this.toLowerCase()==("colorado")
        ||this.toLowerCase()==("california")
        ||this.toLowerCase()==("oklahoma")
        ||this.toLowerCase()==("northern mariana islands")
        ||this.toLowerCase()==("wisconsin")
        ||this.toLowerCase()==("georgia")

        ||this.toLowerCase()==("ak")
        ||this.toLowerCase()==("al")
        ||this.toLowerCase()==("ar")
        ||this.toLowerCase()==("as")
        ||this.toLowerCase()==("az")
        ||this.toLowerCase()==("ca")
        ||this.toLowerCase()==("co")
        ||this.toLowerCase()==("ct")
        ||this.toLowerCase()==("dc")
        ||this.toLowerCase()==("de")
        ||this.toLowerCase()==("fl")
        ||this.toLowerCase()==("fm")
        ||this.toLowerCase()==("ga")
        ||this.toLowerCase()==("gu")
        ||this.toLowerCase()==("hi")
        ||this.toLowerCase()==("ia")
        ||this.toLowerCase()==("id")
        ||this.toLowerCase()==("il")
        ||this.toLowerCase()==("in")
        ||this.toLowerCase()==("ks")
        ||this.toLowerCase()==("ky")
        ||this.toLowerCase()==("la")
        ||this.toLowerCase()=="ma"
        ||this.toLowerCase()==("md")
        ||this.toLowerCase()==("me")
        ||this.toLowerCase()==("mh")
        ||this.toLowerCase()==("mi")
        ||this.toLowerCase()==("mn")
        ||this.toLowerCase()==("mo")
        ||this.toLowerCase()==("mp")
        ||this.toLowerCase()==("ms")
        ||this.toLowerCase()==("mt")
        ||this.toLowerCase()==("nc")
        ||this.toLowerCase()==("nd")
        ||this.toLowerCase()==("ne")
        ||this.toLowerCase()==("nh")
        ||this.toLowerCase()==("nj")
        ||this.toLowerCase()==("nm")
        ||this.toLowerCase()==("nv")
        ||this.toLowerCase()==("ny")
        ||this.toLowerCase()==("oh")
        ||this.toLowerCase()==("ok")
        ||this.toLowerCase()==("or")
        ||this.toLowerCase()==("pa")
        ||this.toLowerCase()==("pr")
        ||this.toLowerCase()==("pw")
        ||this.toLowerCase()==("ri")
        ||this.toLowerCase()==("sc")
        ||this.toLowerCase()==("sd")
        ||this.toLowerCase()==("tn")
        ||this.toLowerCase()==("tx")
        ||this.toLowerCase()==("ut")
        ||this.toLowerCase()==("va")
        ||this.toLowerCase()==("vi")
        ||this.toLowerCase()==("vt")
        ||this.toLowerCase()==("wa")
        ||this.toLowerCase()==("wi")
        ||this.toLowerCase()==("wv")
        ||this.toLowerCase()==("wy")
        ||this.toLowerCase()==("guam")
        ||this.toLowerCase()==("iowa")
        ||this.toLowerCase()==("ohio")
        ||this.toLowerCase()=="utah"
        ||this.toLowerCase()==("idaho")
        ||this.toLowerCase()==("maine")
        ||this.toLowerCase()==("palau")
        ||this.toLowerCase()=="texas"
        ||this.toLowerCase()==("federated states of micronesia")
        ||this.toLowerCase()==("kentucky")
        ||this.toLowerCase()==("maryland")
        ||this.toLowerCase()=="rhode island"
        ||this.toLowerCase()==("vermont")
        ||this.toLowerCase()=="new jersey"
        ||this.toLowerCase()=="new mexico"
        ||this.toLowerCase()=="north carolina"
        ||this.toLowerCase()==("new hampshire")
        ||this.toLowerCase()==("nebraska")
        ||this.toLowerCase()==("delaware")
        ||this.toLowerCase()==("pennsylvania")
        ||this.toLowerCase()==(("minnesota"))
        ||this.toLowerCase()==("puerto rico")
        ||this.toLowerCase()==("montana")
        ||this.toLowerCase()==("new york")
        ||this.toLowerCase()==("north dakota")
        ||this.toLowerCase()==("american samoa")
        ||this.toLowerCase()==("south dakota")
        ||this.toLowerCase()==("mississippi")
        ||this.toLowerCase()==("virginia")
        ||this.toLowerCase()==("west virginia")
        ||this.toLowerCase()==("connecticut")
        ||this.toLowerCase()==("wyoming")
        ||this.toLowerCase()==("marshall islands")
        ||this.toLowerCase()==("indiana")
        ||this.toLowerCase()==("louisiana")
    ) "United States"
    else ""
