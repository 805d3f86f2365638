package unnamed;

public interface ServerSettings {
    /**
     * Settings for one server account, including credentials, plain and secure ports, and keys.
     */
    public int getTimeout();
    public void setTimeout(int timeout);
    public String getAccount();
    public String getHost();
    public int getMaxSize();
    public String getPath();
    public int getRetryCount();
    public String getDisplayName();
    public int getVersion();
    public String getServerName();
    public String getPassword();
    public String getUser();
    public String getAccountName();
    public byte[] getPrivateKey();
    public byte[] getCertificate();
    public String getProtocol();
    
    public boolean isEnabled();
    public boolean isSecure();
    
    public void reset();
    public void save();
    /**
     * Sets credentials, both ports and the path in one call.
     */
    public void configure(String username, String password, int port, int securePort, String path);
    public void applyProperties(PecProperty[] props);
    public void setAuthentication(String user, String password, String realm);
    public void setPassword(String value);
    public void setUser(String value);
    public void setVersion(int value);
    public void setOption(String option, int value);
    
    public int getPort();
    public int getSecurePort();
}
