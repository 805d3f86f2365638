package unnamed;

public class EmailAddressValidator {
    private final static Logger log = Logger.getInstance();
    /**
     * Validate an email address. An email address has to match the following:
     * 1/ must be <= 255 characters 2/ must contain a local part, then @, then a domain 3/ local part
     * must match [0-9a-zA-Z!#$%&'*+-/=?^_`{|}~\.\\] 4/ domain must contain [0-9a-zA-Z\-\.] and must
     * not start or end with '.' or '-'
     *
     * @param address an email address
     * @return true if the address is valid, false otherwise
     */
    public static boolean isValid(String address) {
        log.finest("Testing email address validity: '" + address + "'");
        // first check the total length
        if (address.length() > 255) {
            log.finest("Address too long - failed");
            return false;
        }
        // set up local and domain
        String local;
        String domain;
        // look for @ for domain split
        try {
            // With no '@', indexOf gives -1 and substring throws, which is caught as a failure;
            // the split uses the first '@'.
            local = address.substring(0, address.indexOf('@'));
            domain = address.substring(local.length() + 1);
        } catch (StringIndexOutOfBoundsException e) {
            // in case there was no @
            log.finest("No @ found in address - failed");
            return false;
        }
        // check the local chars are correct
        log.finest("Testing local part of address '" + local + "'");
        if (local.length() == 0 || local.charAt(0) == '.' || local.charAt(local.length() - 1) == '.') {
            log.finest("Empty local part, or '.' was first or last character - failed");
            return false;
        }
        for (int i = 0; i < local.length(); i++) {
            // A character right after a backslash is allowed even when it is not in the local set.
            if (!(isValidLocalChar(local.charAt(i)) || (i > 0 && local.charAt(i - 1) == '\\'))) {
                log.finest("found illegal character '" + local.charAt(i) + "' - failed");
                return false;
            }
        }
        // now check the domain
        log.finest("Testing domain part of address '" + domain + "'");
        if (!isValidDomain(domain)) {
            return false;
        }
        log.finest("Email address valid.");
        return true;
    }
    /**
     * Check whether the given domain name is valid. The name must not start or end with '.' or '-'
     * and may only contain alphanumeric chars, '-' and '.'
     * 
     * @param domain a domain name
     * @return true if the domain is valid
     */
    public static boolean isValidDomain(String domain) {
        // Any exception, such as charAt on an empty domain, is treated as invalid.
        try {
            if (domain.charAt(0) == '.' || domain.charAt(domain.length() - 1) == '.') {
                log.finest("'.' was first or last character - failed");
                return false;
            }
            if (domain.charAt(0) == '-' || domain.charAt(domain.length() - 1) == '-') {
                log.finest("'-' was first or last character - failed");
                return false;
            }
            for (int i = 0; i < domain.length(); i++) {
                if (!isValidDomainChar(domain.charAt(i))) {
                    log.finest("found illegal character '" + domain.charAt(i) + "' - failed");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Allowed characters in the local part of an e-mail address
     * 
     * @param c candidate char
     * @return true if the char is allowed
     */
    private static boolean isValidLocalChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c == '.') || (c == '!') || (c == '#') || (c == '$') || (c == '%') || (c == '&')
                || (c == '\'') || (c == '*') || (c == '+') || (c == '-') || (c == '/') || (c == '=')
                || (c == '?') || (c == '^') || (c == '_') || (c == '`') || (c == '{') || (c == '|')
                || (c == '}') || (c == '~') || (c == '\\');
    }
    /**
     * Allowed characters in domain name part of e-mail address
     * 
     * @param c candidate char
     * @return true if the char is allowed
     */
    private static boolean isValidDomainChar(char c) {
        return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c == '-') || (c == '.'));
    }
}
