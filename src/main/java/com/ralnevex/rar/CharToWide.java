package com.ralnevex.rar;

import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Converts raw archive name bytes to a String by trying candidates in order: the last pair that
 * worked, the default pair, every known pair, and finally unkToEng, which cannot fail. The oem
 * flag selects which member of a pair is used.
 */
public class CharToWide {
    /**
     * Linked collections keep initMaps insertion order. Both the fallback iteration in convert and
     * the "first known locale" choice follow that order.
     */
    private HashMap localeToCharset = new LinkedHashMap();
    private HashSet allCharsets = new LinkedHashSet();
    private SortedMap charsets = Charset.availableCharsets();

    // Cached decoder to speed up multiple conversions with same charset.
    private CharsetDecoder lastDec;
    // Last used charset pair of converter.
    private CharsetPair lastCharsetPair;
    // Charset pair set on converter initialization according to user or system settings.
    private CharsetPair defCharsetPair;

    // This class stores ANSI and OEM charset names for specific user language.
    class CharsetPair {
        String ansi, oem;
        CharsetPair(String _ansi, String _oem) {
            ansi = _ansi;
            oem = _oem;
        }
    }

    CharToWide() {
        // Creates locales to charsets map.
        initMaps();

        // Read the charset locale selected in preferences.
        SharedPreferences settings = SystemF.getSharedPref();
        String userLocale = settings.getString("prefs_arc_charset", "");

        // If user selected some locale, try to use it.
        if (userLocale.isEmpty() || !localeToCharset.containsKey(userLocale)) {
            // If specific locale is not selected by user or we do not support it, 
            // try to guess it according to the system default locale or region.
            userLocale = getDefaultLocale();
        }
        // This is null when getDefaultLocale returns "" or a locale whose charsets are
        // unavailable. convert checks for that case.
        defCharsetPair = (CharsetPair) localeToCharset.get(userLocale);
    }

    public String convert(byte[] data, boolean oem) {
        String dataStr=null;
        CharsetPair cp;

        // Try the last successful charset first.
        if (lastCharsetPair != null) {
            // Once a pair has decoded some data, it is tried before the default pair on every
            // later call.
            dataStr = convertCharset(data, oem ? lastCharsetPair.oem : lastCharsetPair.ansi);
            if (dataStr != null)
                return dataStr;
        }

        // Then try the default charset.
        if (defCharsetPair != null) {
            dataStr = convertCharset(data, oem ? defCharsetPair.oem : defCharsetPair.ansi);
            if (dataStr != null) {
                lastCharsetPair = defCharsetPair;
                return dataStr;
            }
        }

        // If default charset fails, then try all other charsets.
        Iterator i = allCharsets.iterator();
        while (i.hasNext()) {
            cp = (CharsetPair) i.next();

            dataStr = convertCharset(data, oem ? cp.oem : cp.ansi);
            if (dataStr != null) {
                // Remember last successful charset name.
                lastCharsetPair = cp;
                return dataStr;
            }
        }

        // All charsets failed, use emergency algorithm.
        return unkToEng(data);
    }

    // Returns null if data can not be decoded with the specified charset.
    private String convertCharset(byte[] data, String charset) {
        String dataStr=null;
        Charset cs;
        CharsetDecoder dec = null;
        CharBuffer out;

        cs = (Charset) charsets.get(charset);
        if (cs != null) {
            // Only one decoder is cached, so alternating charsets rebuild it each time. A
            // CharsetDecoder is not thread-safe, so one instance must not convert from several
            // threads at once.
            if (lastDec != null && lastDec.charset().equals(cs))
                dec = lastDec;
            else {
                dec = cs.newDecoder();
                // REPORT makes bad or unmappable bytes throw, which is how a wrong charset is
                // detected. Replacing them instead would let the first charset always succeed.
                dec.onMalformedInput( CodingErrorAction.REPORT );
                dec.onUnmappableCharacter( CodingErrorAction.REPORT );

                // Remember the decoder to reuse it for the same charset.
                lastDec = dec;
            }
            ByteBuffer in = ByteBuffer.wrap(data);

            try {
                // decode(ByteBuffer) resets the decoder before use, so reusing the cached one
                // carries no state from the previous call.
                out = dec.decode(in);
            }
            catch(Exception e) {
                return null;
            }

            if (out != null)
                dataStr = out.toString();
        }
        return dataStr;
    }

    /**
     * Last resort that maps every byte to exactly one character. Printable ASCII is kept. '|',
     * '*', '?', control bytes and bytes of 128 and above become lowercase letters. For example,
     * 0xC8 (200) gives (200-128)%26=20, which is 'u'. '*' (42) becomes 170, giving 42%26=16, which
     * is 'q'.
     */
    private String unkToEng(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte ch : data) {
            int uch = ch & 0xff;
            if (uch == '|' || uch == '*' || uch == '?')
                uch += 128;
            if (uch < ' ')
                uch += 128;
            if (uch>=128)
                uch = 'a' + (uch - 128) % ('Z'-'A'+ 1);
            sb.append((char)uch);
        }
        return sb.toString();
    }

    /**
     * Both charsets must exist on the device, so every stored pair can be looked up in
     * convertCharset.
     */
    private void addMap(String userLocale, String ansiCharset, String oemCharset) {
        // Add only charsets available in the system.
        if (charsets.containsKey(ansiCharset) &&
            charsets.containsKey(oemCharset))
            localeToCharset.put(userLocale,
                new CharsetPair(ansiCharset, oemCharset));
    }

    private void initMaps() {
        // Windows ANSI and OEM charsets for each user locale.
        String[] slavCharsets = { "ru","sr","uk","bg" };
        for (String userLocale : slavCharsets)
            addMap(userLocale, "windows-1251", "IBM866");
        addMap("vi", "windows-1258", "windows-1258");
        addMap("zh_CN", "GB18030", "GB18030");
        addMap("zh_TW", "x-IBM950", "x-IBM950");
        addMap("ja", "Shift_JIS", "Shift_JIS");
        addMap("ko", "x-IBM949", "x-IBM949");
        addMap("tr", "windows-1254", "IBM857");
        addMap("ar", "windows-1256", "x-IBM720");
        addMap("el", "windows-1253", "x-IBM737");
        addMap("iw", "windows-1255", "IBM862");
        addMap("lv", "windows-1257", "IBM775");
        addMap("lt", "windows-1257", "IBM775");
        addMap("th", "x-iso-8859-11", "x-iso-8859-11");

        String[] westEurCharsets = { "pt","de","fr","es","ca","it","nl","da","sv","nb","fi" };
        for (String userLocale : westEurCharsets)
            addMap(userLocale, "windows-1252", "IBM850");

        String[] centEurCharsets = { "cs","sk","hu","ro","sl","hr","pl" };
        for (String userLocale : centEurCharsets)
            addMap(userLocale, "windows-1250", "IBM852");

        allCharsets.addAll(localeToCharset.values());
    }

    public Map getLocaleNames() {
        Locale[] locales = Locale.getAvailableLocales();
        Map<String, String> localeNames = new TreeMap<String, String>();
        for (Locale locale : locales) {
            String language = locale.getLanguage();
            // Skip duplicate "sr" entries.
            if (language.equals("sr") && localeNames.containsValue(language))
                continue;
            String country = locale.getCountry();
            if (!country.isEmpty())
                language += "_" + country;
            if (localeToCharset.containsKey(language)) {
                // TreeMap orders the result by display name. Values are the keys that
                // localeToCharset accepts.
                localeNames.put(locale.getDisplayName().toString(), language);
            }
        }
        return localeNames;
    }

    public String getDefaultLocale() {
        // Chinese is bound to zh_CN or zh_TW depending on region.
        String foundLocale;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Only Taiwan maps to zh_TW. Every other Chinese region, including no region at all, maps
        // to zh_CN.
        if (language.equals("zh"))
            language += country.equals("TW") ? "_TW" : "_CN";
        // English is deliberately skipped because it names no legacy charset, so the time zone
        // decides instead.
        if (!language.equals("en") && localeToCharset.containsKey(language)) {
            // System language is supported, use it.
            foundLocale = language;
        } else {
            // If system uses English or unsupported language, let's try to guess
            // charset according to time zone.
            String timeZone = TimeZone.getDefault().getID();

            String[] russianZones = {
                "Europe/Kaliningrad",
                "Europe/Moscow",
                "Europe/Simferopol",
                "Europe/Volgograd",
                "Europe/Samara",
                "Asia/Yekaterinburg",
                "Asia/Omsk",
                "Asia/Novosibirsk",
                "Asia/Novokuznetsk",
                "Asia/Krasnoyarsk",
                "Asia/Irkutsk",
                "Asia/Chita",
                "Asia/Yakutsk",
                "Asia/Khandyga",
                "Asia/Vladivostok",
                "Asia/Sakhalin",
                "Asia/Ust-Nera",
                "Asia/Magadan",
                "Asia/Srednekolymsk",
                "Asia/Kamchatka",
                "Asia/Anadyr",
                "Europe/Minsk",
                "Europe/Kiev",
                "Europe/Uzhgorod",
                "Europe/Zaporozhye"  };

            String[] brazilianZones = {
                "America/Noronha",
                "America/Belem",
                "America/Fortaleza",
                "America/Recife",
                "America/Araguaina",
                "America/Maceio",
                "America/Bahia",
                "America/Sao_Paulo",
                "America/Campo_Grande",
                "America/Cuiaba",
                "America/Santarem",
                "America/Porto_Velho",
                "America/Boa_Vista",
                "America/Manaus",
                "America/Eirunepe",
                "America/Rio_Branco",

                "Europe/Lisbon"  };

            // Flat list of pairs. An even index holds a time zone ID and the following odd index
            // holds its locale.
            String[] timeZoneAndLocales = {

            "Asia/Shanghai", "zh_CN",
            "Asia/Urumqi", "zh_CN",

            "Europe/Berlin", "de",
            "Europe/Busingen", "de",

            "Europe/Prague", "cs",

            "Europe/Copenhagen", "da",

            "Europe/Tallinn", "lv",

            "Europe/Madrid", "es",

            "Europe/Helsinki", "fi",

            "Europe/Paris", "fr",

            "Europe/Athens", "el",

            "Asia/Hong_Kong", "zh_CN",

            "Europe/Zagreb", "hr",

            "Asia/Jerusalem", "iw",

            "Asia/Tokyo", "ja",

            "Asia/Seoul", "ko",

            "Europe/Vilnius", "lt",

            "Europe/Riga", "lv",

            "Europe/Monaco", "fr",

            "Europe/Warsaw", "pl",

            "Europe/Belgrade", "sr",

            "Asia/Singapore", "zh_CN",

            "Europe/Ljubljana", "sl",

            "Europe/Bratislava", "sk",

            "Asia/Bangkok", "th",

            "Europe/Istanbul", "tr",

            "Asia/Taipei", "zh_TW",

            "Europe/Zurich", "de",

            "Europe/Amsterdam", "nl",
            "Europe/Brussels", "nl",

            "Europe/Oslo", "nb"

            };

            // The Belarusian and Ukrainian zones here map to "ru". All Slavic locales share the
            // same charset pair, so decoding is unaffected.
            if (Arrays.asList(russianZones).contains(timeZone)) {
                foundLocale = "ru";
            } else if (Arrays.asList(brazilianZones).contains(timeZone)) {
                foundLocale = "pt";
            } else if (timeZone.contains("Argentina")) {
                foundLocale = "es";
            } else {
                // Try to guess languages and charsets according to time zone.
                foundLocale = null;
                // The bound length-1 keeps i+1 within the array.
                for (int i = 0; i < timeZoneAndLocales.length-1; i += 2) {
                    if (timeZone.equals(timeZoneAndLocales[i])) {
                        foundLocale = timeZoneAndLocales[i+1];
                        break;
                    }
                }
                if (foundLocale == null) {
                    // Use the first known locale, or empty string if none.
                    foundLocale = "";
                    // This takes the first key in insertion order. The result stays "" only when
                    // no charset pair was available at all.
                    for (Object lc : localeToCharset.keySet()) {
                        foundLocale = (String) lc;
                        break;
                    }
                }
            }
        }
        return foundLocale;
    }
}
