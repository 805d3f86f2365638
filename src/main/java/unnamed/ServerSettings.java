/*
 * Declares the server and account settings the client reads and updates: host, path and ports,
 * provisioning id and key, enterprise, mobile and desktop addresses, user identity, time zone
 * offset, and activation and SMS state. InvitationCanvas builds its activation URL from getHost,
 * getPort or getSecurePort, and getPath.
 */
package unnamed;

public interface ServerSettings {
    public String getHost();
    public String getPath();
    public String getDisplayName();
    public String getPassword();
    public String getProvisioningId();
    public String getProvisioningKey();
    public String getEnterpriseAddress();
    public String getMobileAddress();
    public String getDesktopAddress();
    public String getActivationPath();
    public String getMainHost();
    public int getMainPort();
    public String getUserId();
    public String getIdentifier();
    public byte[] getRelayServerKey();
    public int getTimezoneOffset();
    public boolean isActivated();
    public boolean isSmsSent();
    
    public void applyProperties(PecProperty[] props);
    public void setMainServer(String host, int port);
    public void setActivationInfo(String host, String path, int securePort, int insecurePort, String invitationPath);
    public void setAddresses(String enterpriseAddress, String mobileAddress, String desktopAddress);
    public void setProvisioningId(String provisioningId);
    public void setProvisioningKey(String provisioningKey);
    public void setTimezoneOffset(int timezoneOffset);
    public void markSmsSent();
    
    public int getPort();
    public int getSecurePort();
}
