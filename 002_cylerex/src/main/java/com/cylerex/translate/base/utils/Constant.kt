package com.cylerex.translate.base.utils

internal const val KEY_EVENT_ACTION = "key_event_action"

internal const val KEY_EVENT_EXTRA = "key_event_extra"

internal const val TYPE_FIREBASE = 0

internal const val TYPE_GOOGLE_VISION = 1

internal const val MAX_DIMENSION = 1200

/**
 * Each list is joined once, on first read, into one comma-separated string, e.g. "af,ca,da,…,vi".
 * The firebase and Google Vision source lists currently share no code.
 */
internal val firebaseSourceSupportLanguages: String by lazy {
    listOf(
        "af", // Afrikaans               南非语
        "ca", // Catalan                加泰隆语
        "da", // Danish                 丹麦语
        "nl", // Dutch                  荷兰语
        "en", // English                英语
        "fi", // Finnish                芬兰语
        "fr", // French                 法语
        "de", // German                 德语
        "hu", // Hungarian              匈牙利语
        "it", // Italian                意大利语
        "no", // Norwegian              挪威语
        "pl", // Polish                 波兰语
        "pt", // Portuguese             葡萄牙语
        "ro", // Romanian               罗马尼亚语
        "es", // Spanish                西班牙语
        "sv", // Swedish                瑞典语
        "tr", // Turkish                土耳其语
        "sw", // Swahili                斯瓦希里语
        "sq", // Albanian               阿尔巴尼亚语
        "hr", // Croatian               克罗地亚语
        "cs", // Czech                  捷克语
        "et", // Estonian               爱沙尼亚语
        "tl", // Filipino               菲律宾语
        "is", // Icelandic              冰岛语
        "id", // Indonesian             印度尼西亚语
        "lv", // Latvian                拉脱维亚语
        "lt", // Lithuanian             立陶宛语
        "ms", // Malay                  马来语
        "sr", // Serbian                塞尔维亚语
        "sk", // Slovak                 斯洛伐克语
        "sl", // Slovenian              斯洛文尼亚语
        "vi"  // Vietnamese             越南语
    ).joinToString(",")
}

/**
 * Hebrew is "iw" here but "he" in targetSupportLanguages, so comparing the two lists by exact code
 * will not match Hebrew. The trailing comma after "yi" is legal Kotlin and adds no empty entry.
 */
internal val googleVisionLanguages: String by lazy {
    listOf("ar", // Arabic                 阿拉伯语
        "hy", // Armenian               亚美尼亚语
        "be", // Belarusian             白俄罗斯语
        "bn",   // Bengali                孟加拉(印度)
        "bg", // Bulgarian              保加利亚语
        "zh", // Chinese                中文
        "el", // Greek                  希腊语
        "gu",   // Gujarati               古吉拉特语
        "iw",   // Hebrew or he           希伯来语
        "hi", // Hindi                  印地语
        "ja", // Japanese               日语
        "kn",   // Kannada                坎纳达语
        "km", // Khmer                  高棉语
        "ko", // Korean                 朝鲜语
        "lo", // Lao                    老挝语
        "mk", // Macedonian             马其顿语
        "ml",   // Malayalam              马来雅拉姆语
        "mr",   // Marathi                马拉地语
        "ne",   // Nepali                 尼泊尔语
        "fa", // Persian                波斯语
        "pa",   // Punjabi                旁遮普语
        "ru", // Russian                俄语
        "ta", // Tamil                  泰米尔语
        "te", // Telugu                 泰卢固语
        "th", // Thai                   泰语
        "uk", // Ukrainian              乌克兰语
        "yi", // Yiddish                意第绪语
    ).joinToString(",")
}

/**
 * Codes here are not all two letters ("haw", "ceb", "hmn"), and both "nb" and "no" are listed. A
 * plain substring test on the joined string can match inside a longer code, e.g. "ha" inside
 * "haw", so compare whole entries between commas.
 */
internal val targetSupportLanguages: String by lazy {
    listOf(
        "en",
        "hi",
        "de",
        "lo",
        "ps",
        "pt",
        "lt",
        "hr",
        "lv",
        "hu",
        "hy",
        "uk",
        "yo",
        "mg",
        "ur",
        "ig",
        "mk",
        "haw",
        "ml",
        "mn",
        "af",
        "mr",
        "uz",
        "id",
        "ms",
        "el",
        "mt",
        "eo",
        "is",
        "it",
        "am",
        "my",
        "es",
        "zh",
        "he",
        "et",
        "eu",
        "ar",
        "vi",
        "nb",
        "ja",
        "ne",
        "az",
        "fa",
        "zu",
        "ro",
        "nl",
        "be",
        "fi",
        "ru",
        "bg",
        "bn",
        "fr",
        "bs",
        "fy",
        "ka",
        "si",
        "sk",
        "sl",
        "ga",
        "sn",
        "so",
        "gd",
        "ca",
        "sq",
        "sr",
        "kk",
        "km",
        "kn",
        "sv",
        "ko",
        "sw",
        "gl",
        "ta",
        "gu",
        "ky",
        "cs",
        "xh",
        "pa",
        "te",
        "tg",
        "th",
        "cy",
        "lb",
        "ha",
        "pl",
        "da",
        "tr",
        "co",
        "ht",
        "jv",
        "rw",
        "ku",
        "la",
        "mi",
        "ny",
        "or",
        "sm",
        "st",
        "sd",
        "su",
        "tl",
        "tt",
        "tk",
        "ug",
        "yi",
        "ceb",
        "hmn",
        "no"
    ).joinToString(",")
}
