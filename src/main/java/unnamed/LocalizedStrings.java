/*
 * Loads localized strings, colors and shared settings into one PropertyStore when the class is
 * first used, and answers lookups from it. The constructor picks a locale file from the
 * descriptor's "locales" list and the device locale, falling back to the en_US file. It then loads
 * colors.properties and j2me.properties into the same store. getString checks the application
 * properties first, then the store, and returns "?name?" when neither has the key;
 * getFormattedString, getColor and getHelpUrl build on that lookup.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class LocalizedStrings {

  private static Logger logger = Logger.getInstance();

  /**
   * Declared after logger, so logger is already set when static initialisation runs this
   * constructor.
   */
  private static LocalizedStrings instance = new LocalizedStrings();

  private PropertyStore properties = new PropertyStore();

  private String resourcePath;

  /**
   * These are the tokens that getHelpUrl replaces in the helpURL string.
   */
  private static String brand = "@brand@";
  private static String version = "@version@";
  private static String language = "@lang@";
  private static String type = "@type@";
  private static String vendor = "@vendor@";
  private static String device = "@device@";
  private static String doc = "@doc@";

  private LocalizedStrings()
  {
    try {

      String locales = ((MIDlet) AomClient.getInstance()).getAppProperty("locales");
      logger.fine("Supported locales: " + locales);
      if (locales != null) {
        String systemLocale = System.getProperty("microedition.locale");
        logger.finer("System locale: " + systemLocale);
        String clientLocale = resolveLocale(locales, systemLocale);
        logger.finer("Client locale: " + clientLocale);
        // E.g. a resolved locale "de_DE" loads "/j2me_de_DE.properties".
        resourcePath = "/j2me_" + clientLocale + ".properties";
        logger.finer("Loading localization file " + resourcePath);
        properties.load(this.getClass().getResourceAsStream(resourcePath));
        logger.info("Localized resource file = " + resourcePath + " Device locale " + System.getProperty("microedition.locale"));
      } else {
        // No locales specified in manifest, this is the default
        resourcePath = "/j2me_en_US.properties";
        properties.load(this.getClass().getResourceAsStream("/j2me_en_US.properties"));
      }
    }
    catch (Exception e) {
      // Any exception from choosing or loading the locale file lands here, and the en_US file is
      // tried instead. If that fails too, lookups return "?name?" placeholders unless application
      // properties hold the key.
      logger.warn("Failed to load localizations from " + resourcePath + ". Trying default.");
      resourcePath = "/j2me_en_US.properties";
      try {
        properties.load(this.getClass().getResourceAsStream("/j2me_en_US.properties"));
      }
      catch (Exception e_fallback) {
        logger.error("Failed to load default localizations from" + "/j2me_en_US.properties.");

        logger.warn("No localization data loaded.");
      }
    }

    // A failure here, or for j2me.properties, is only logged, so the remaining file still loads.
    String colorPropertyFileName = "/colors.properties";
    try {
      properties.load(this.getClass().getResourceAsStream(colorPropertyFileName));
      logger.info("Color definition file " + colorPropertyFileName + " loaded.");
    }
    catch (Exception e) {
      logger.error("Failed to load color properties from " + colorPropertyFileName);
      logger.fine(e);
    }
    
    String commonPropertyFileName = "/j2me.properties";
    try {
      properties.load(this.getClass().getResourceAsStream(commonPropertyFileName));
      logger.info("Common definition file " + commonPropertyFileName + " loaded.");
    }
    catch (Exception e) {
      logger.error("Failed to load common properties from " + commonPropertyFileName);
      logger.fine(e);
    }
  }

  public static String getLanguageCode() {
    // E.g. "en_US" gives "en".
    return getLocale().substring(0,2);
  }

  public static String getLocale() {
    // The locale is resolved again on each call rather than cached; a
    // StringIndexOutOfBoundsException during resolution yields "en_US".
    try {
      return instance.resolveLocale(
        ((MIDlet) AomClient.getInstance()).getAppProperty("locales"),
        System.getProperty("microedition.locale")
      );
    }
    catch (StringIndexOutOfBoundsException e) {
      return "en_US";
    }
  }

  /**
   * Returns the width of a 'W' on the default font, or 1.4 times that
   * width when a Chinese resource file is loaded.
   */
  public static int getWideCharWidth(){
    // E.g. a 'W' width of 10 gives 14 when the path contains "zh".
    if (instance.resourcePath.indexOf("zh") != -1) {
      // 1.4 is used as a magic number for Chinese fonts.
      return (int)(Font.getDefaultFont().charWidth('W') * 1.4);
    } else {
      return Font.getDefaultFont().charWidth('W');
    }
  }

  /**
   * Tries the full requested locale, then its first two characters, then falls back to the first
   * entry of the list. E.g. supported "en_US de_DE" and requested "de_AT": there is no exact
   * match, "de" is found at 6, and the entry runs to the end of the string, giving "de_DE".
   * indexOf matches anywhere in the list, not only at the start of an entry.
   */
  private String resolveLocale(String supportedLocales, String requestedLocale) {

    String result = null;

    logger.finer("Resolving resources for device locale '" + requestedLocale +
                 "' from suppported locales (" + supportedLocales + ")");

    // With a null requested locale no matching is tried, and the first listed entry is returned.
    if (requestedLocale != null) {

      // Default if application properties are somehow messed up
      if (supportedLocales == null || supportedLocales.equals("")) {
        supportedLocales = "en_US";
      }

      // See if we can find a match in the available languages
      int pos = supportedLocales.indexOf(requestedLocale);
      if (pos != -1) {
        result = supportedLocales.substring(pos, entryEnd(supportedLocales, pos));
        logger.finer("Locale '" + requestedLocale + "' resolved to '" + result + "'.");

      } else if (requestedLocale.length() > 2) {

        pos = supportedLocales.indexOf(requestedLocale.substring(0,2));
        if (pos != -1) {
          result = supportedLocales.substring(pos, entryEnd(supportedLocales, pos));
          logger.finer("Locale '" + requestedLocale + "' resolved to '" + result + "'.");
        }
      }
    }

    if (result == null) {
      // A single "en_US" is that one entry.
      result = supportedLocales.substring(0, entryEnd(supportedLocales, 0));
      logger.finer("Locale '" + requestedLocale + "' not found even after " +
                   "language search. Defaulting to '" + result + "'.");
    }

    return result;
  }

  /** An entry of the locales list ends at the next space, else the next ';', else at the end. */
  private static int entryEnd(String locales, int pos) {
    int end = locales.indexOf(' ', pos);
    // A separator at index 0 also counts as not found. E.g. "en_US;de_DE" from 0 has no space, so
    // the entry ends at the ';' at 5, giving "en_US".
    if (end <= 0) {
      end = locales.indexOf(';', pos);
    }
    return end > 0 ? end : locales.length();
  }

  /**
   * Replaces each "$name" with substitutions.get(name) and each "$$" with a single '$'; a name is
   * the run of ASCII letters after '$'. E.g. "Hi $user, 5$$" with user mapped to "Ann" gives "Hi
   * Ann, 5$". A name missing from the table appends "null", as StringBuffer.append does for a null
   * Object.
   */
  private static String substitute(String original,
                                   Hashtable substitutions)
  {
    StringBuffer result = new StringBuffer();
    int pos = 0;
    int next = 0;

    while ((pos = original.indexOf('$', next)) >= 0) {

      // Copy up to '$'
      result.append(original.substring(next, pos));
      pos++;
      next = pos;

      if (original.charAt(pos) == '$') {
        result.append('$');
        next++; // Skip second '$'
      }
      else {
        // Advance next past valid variable identifier
        while (next < original.length() && isAsciiLetter(original.charAt(next))) {
          next++;
        }

        // Add found value
        result.append(substitutions.get(original.substring(pos, next)));
      }
    }
    result.append(original.substring(next)); // Append remainder

    return result.toString();
  }

  private static boolean isAsciiLetter(char c) {
    return (c >= 'a' && c <= 'z') || ((c >= 'A' && c <= 'Z'));
  }

  /**
   * Application properties override the loaded files, so a descriptor entry can replace any
   * localized string.
   */
  private String lookupString(String propertyName) {
    String result = ((MIDlet)AomClient.getInstance()).getAppProperty(propertyName);
    if (result == null) {
      result = properties.get(propertyName);
      if (result == null) {
        logger.warn("String not found: " + propertyName);
        result = "?" + propertyName + "?";
      } else {
        logger.finest("Found match for '" + propertyName + "' in properties file: '" + result + "'");
      }
    } else {
      logger.finest("Found match for '" + propertyName + "' in application properties: '" + result + "'");
    }
    return result;
  }

  public static String getString(String propertyName) {
    return instance.lookupString(propertyName);
  }

  public static String getFormattedString(String propertyName,
                                          Hashtable substitution)
  {
    return substitute(getString(propertyName), substitution);
  }

  public static int getColor(String keyName) {
    int result = 0;
    try {
      // Values are hex without a prefix, e.g. "ff0000" gives 16711680. A missing key yields
      // "?key?", which fails to parse, so the color becomes 0 after a warning.
      result = Integer.parseInt(getString(keyName), 16);
    }
    catch (NumberFormatException e) {
      logger.warning("unable to find resource " + keyName);
    }
    return result;
  }

  public static String getHelpUrl() {
    String result = getString("helpURL");
    // Each @token@ is replaced by its URL-encoded value; the last four values are fixed strings.
    result = replaceString(result, brand,
                           urlEncode(getString("provisioning_id")));
    result = replaceString(result, version,
                           urlEncode(getString("extVersion")));
    result = replaceString(result, language,
                           urlEncode(getLocale()));
    result = replaceString(result, type,
                           urlEncode("j2me"));
    result = replaceString(result, vendor,
                           urlEncode("examplevendor"));
    result = replaceString(result, device,
                           urlEncode("j2me"));
    result = replaceString(result, doc,
                           urlEncode("guide"));
    logger.fine("Generated help URL: " + result);
    return result;
  }


  /**
   * Returns an encoded version of the text
   */
  private static String urlEncode(String text) {
    char[] data = text.toCharArray();
    StringBuffer encoded = new StringBuffer();
    for (int i=0; i<data.length; i++) {
      encoded.append (encodeChar(data[i]));
    }
    return encoded.toString();
  }

   /**
   * If the character is not a-Z, 0-9, '-', '_', '.', '!', '~', '*', '\'',
   * '(' or ')' then convert the character to its hex equivalent, with a
   * percentage before it.
   * @param c The character to check
   * @return String The character either left as is or in hex format.
   */
  private static String encodeChar(char c) {
    if ((c >= 'a' && c <= 'z') ||
      (c >= 'A' && c <= 'Z') ||
      (c >= '0' && c <= '9') ||
      (c == '-') ||
      (c == '_') ||
      (c == '.') ||
      (c == '!') ||
      (c == '~') ||
      (c == '*') ||
      (c == '\'') ||
      (c == '(') ||
      (c == ')')
    ) {
      return c + "";
    }

    // Any other character becomes '%' plus its lowercase hex code, e.g. ' ' gives "%20" and '@'
    // gives "%40".
    return "%" + Integer.toHexString(c);
  }

  public static String replaceString (String in, String from, String to) {
    try {
      // The search restarts from the beginning after each replacement. E.g. "a@x@b" with from
      // "@x@" and to "1" gives "a1b".
      int startPos = in.indexOf(from);
      // If "to" contains "from" this never ends.
      while (startPos >= 0) {
        StringBuffer replacement = new StringBuffer();
        replacement.append(in.substring(0,startPos));
        replacement.append(to);
        replacement.append(in.substring(startPos + from.length()));
        in = replacement.toString();
        startPos = in.indexOf(from);
      }
    }
    catch (IndexOutOfBoundsException ioob) {
      // The string as replaced so far is returned after the error is logged.
      logger.errorWithTrace("Strings.replaceString", ioob);
    }
    return in;
  }
}
