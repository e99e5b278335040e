package velsavo.zimbra.tray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * Class that extends standard Java Properties adding extra
 * getters and setters in addition to methods to load/save
 * Zimbra specific settings.
 */
@SuppressWarnings("serial")
public class ZimbraSettings extends Properties
{
    /**
     * Zimbra settings file name
     */
    private static final String SETTINGS_FILE = "ZimbraSettings.xml";

    /* Java properties tags in settings file */
    private static final String URL            = "URL";
    private static final String ACCOUNT        = "Account";
    private static final String PASSWORD       = "Password";
    private static final String CHECK          = "Check";
    private static final String USE_PROXY      = "UseProxy";
    private static final String PROXY_TYPE     = "ProxyType";
    private static final String PROXY_HOST     = "ProxyHost";
    private static final String PROXY_PORT     = "ProxyPort";
    private static final String PROXY_AUTH     = "ProxyAuth";
    private static final String PROXY_LOGIN    = "ProxyLogin";
    private static final String PROXY_PASSWORD = "ProxyPassword";

    /**
     * Default check interval in seconds
     */
    private static final int CHECK_DEFAULT = 60;

    /**
     * Instantiates and loads Java Properties from settings file
     * 
     * @throws IOException
     *             if something goes really wrong ;)
     */
    public ZimbraSettings() throws IOException
    {
	// The folder is created on first run; an existing non-directory at that path is treated as
	// fatal rather than overwritten.
	File dir = new File(ZimbraTray.SETTINGS_FOLDER);
	if (!dir.exists())
	{
	    dir.mkdirs();
	}
	else if (!dir.isDirectory())
	{
	    throw new IOException("Wrong settings folder: " + 
		ZimbraTray.SETTINGS_FOLDER);
	}

	File f = new File(dir, SETTINGS_FILE);
	if (f.exists())
	{
	    // Any load failure is only logged, so the instance still comes up, holding no properties,
	    // and every getter falls back to its default.
	    FileInputStream fis = null;
	    boolean loaded = false;
	    try
	    {
		fis = new FileInputStream(f);
		this.loadFromXML(fis);
		loaded = true;
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	    finally
	    {
		if (fis != null)
		{
		    fis.close();
		}
	    }
	    // unreadable settings file - keep a timestamped copy out of the way
	    if (!loaded)
	    {
		// drop whatever was read before the failure
		this.clear();
		// Strip separators from the timestamp so it fits in a file name, e.g. "2010-03-04
		// 05:06:07.8" becomes "2010030405060708".
		String sdt = new Timestamp(
		    System.currentTimeMillis()).toString().
		    replace("-", "").replace(":", "").
		    replace(" ", "").replace(".", "");
		// The bad file is moved aside so the next save starts fresh; if the rename fails it is
		// deleted instead, losing its contents.
		boolean ret = f.renameTo(new File(dir, SETTINGS_FILE + "." + sdt));
		if (!ret)
		{
		    f.delete();
		}
	    }
	}
    }

    /**
     * Gets Zimbra inbox URL
     * 
     * @return Zimbra inbox URL
     * @throws MalformedURLException
     */
    public URL getURL() throws MalformedURLException
    {
	// Throws when no URL was ever stored, since a null spec is not a valid URL; callers treat that
	// as "not configured".
	return new URL(getProperty(URL));
    }

    /**
     * Sets Zimbra inbox URL
     * 
     * @param url
     *            Zimbra inbox URL
     */
    public void setURL(URL url)
    {
	this.setProperty(URL, url.toString());
    }

    /**
     * Gets Zimbra user name
     * 
     * @return Zimbra user name
     */
    public String getAccount()
    {
	// Missing string settings come back as "" so callers never need a null check.
	String retval = getProperty(ACCOUNT);
	return (retval != null ? retval : "");
    }

    /**
     * Sets Zimbra user name
     * 
     * @param account
     *            Zimbra user name
     */
    public void setAccount(String account)
    {
	this.setProperty(ACCOUNT, account);
    }

    /**
     * Gets Zimbra user password
     * 
     * @return Zimbra user password
     */
    public String getPassword()
    {
	String retval = getProperty(PASSWORD);
	return (retval != null ? retval : "");
    }

    /**
     * Sets Zimbra user password
     * 
     * @param password
     *            Zimbra user password
     */
    public void setPassword(String password)
    {
	this.setProperty(PASSWORD, password);
    }

    /**
     * Gets check interval
     * 
     * @return Check interval in seconds
     */
    public int getCheck()
    {
	int retval;
	try
	{
	    // A missing or non-numeric value falls back to the default instead of failing.
	    retval = Integer.parseInt(this.getProperty(CHECK));
	}
	catch (Exception e)
	{
	    retval = CHECK_DEFAULT;
	}
	return retval;
    }

    /**
     * Sets check interval
     * 
     * @param check
     *            Check interval in seconds
     */
    public void setCheck(int check)
    {
	this.setProperty(CHECK, Integer.toString(check));
    }

    /**
     * Gets true if we'll use proxy, false otherwise
     * 
     * @return true if we'll use proxy, false otherwise
     */
    public boolean getUseProxy()
    {
	boolean retval;
	try
	{
	    // parseBoolean yields false for null or any text other than "true", so the catch is only a
	    // guard.
	    retval = Boolean.parseBoolean(this.getProperty(USE_PROXY));
	}
	catch (Exception e)
	{
	    retval = false; // no proxy by default
	}
	return retval;
    }

    /**
     * Sets useProxy
     * 
     * @param useProxy
     *            useProxy
     */
    public void setUseProxy(boolean useProxy)
    {
	this.setProperty(USE_PROXY, Boolean.toString(useProxy));
    }

    /**
     * Gets proxy type
     * 
     * @return Proxy type
     */
    public Proxy.Type getProxyType()
    {
	Proxy.Type retval;
	try
	{
	    // valueOf rejects null and unknown names; both fall back to DIRECT.
	    retval = Proxy.Type.valueOf(this.getProperty(PROXY_TYPE));
	}
	catch (Exception e)
	{
	    retval = Proxy.Type.DIRECT; // no proxy by default
	}
	return retval;
    }

    /**
     * Sets Zimbra proxy type
     * 
     * @param type
     *            Zimbra proxy type
     */
    public void setProxyType(Proxy.Type type)
    {
	this.setProperty(PROXY_TYPE, type.toString());
    }

    /**
     * Gets Zimbra proxy host
     * 
     * @return Zimbra proxy host
     */
    public String getProxyHost()
    {
	String retval = getProperty(PROXY_HOST);
	return (retval != null ? retval : "");
    }

    /**
     * Sets Zimbra proxy host
     * 
     * @param host
     *            Zimbra proxy host
     */
    public void setProxyHost(String host)
    {
	this.setProperty(PROXY_HOST, host);
    }

    /**
     * Gets Zimbra proxy port
     * 
     * @return Zimbra proxy port
     */
    public int getProxyPort()
    {
	int retval;
	try
	{
	    retval = Integer.parseInt(this.getProperty(PROXY_PORT));
	}
	catch (Exception e)
	{
	    // Fallback port when none is stored or it does not parse.
	    retval = 1;
	}
	return retval;
    }

    /**
     * Sets Zimbra proxy port
     * 
     * @param port
     *            Zimbra proxy port
     */
    public void setProxyPort(int port)
    {
	this.setProperty(PROXY_PORT, Integer.toString(port));
    }

    /**
     * Gets true if proxy authorization is needed, false otherwise
     * 
     * @return true if proxy authorization is needed, false otherwise
     */
    public boolean getUseProxyAuth()
    {
	boolean retval;
	try
	{
	    retval = Boolean.parseBoolean(this.getProperty(PROXY_AUTH));
	}
	catch (Exception e)
	{
	    retval = false; // no proxy auth by default
	}
	return retval;
    }

    /**
     * Sets useProxyAuth
     * 
     * @param useProxyAuth
     *            useProxyAuth
     */
    public void setUseProxyAuth(boolean useProxyAuth)
    {
	this.setProperty(PROXY_AUTH, Boolean.toString(useProxyAuth));
    }

    /**
     * Gets proxy login
     * 
     * @return Proxy login
     */
    public String getProxyLogin()
    {
	String retval = getProperty(PROXY_LOGIN);
	return (retval != null ? retval : "");
    }

    /**
     * Sets Zimbra proxy login
     * 
     * @param login
     *            Zimbra proxy login
     */
    public void setProxyLogin(String login)
    {
	this.setProperty(PROXY_LOGIN, login);
    }

    /**
     * Gets proxy password
     * 
     * @return Proxy password
     */
    public String getProxyPassword()
    {
	String retval = getProperty(PROXY_PASSWORD);
	return (retval != null ? retval : "");
    }

    /**
     * Sets Zimbra proxy password
     * 
     * @param password
     *            Zimbra proxy password
     */
    public void setProxyPassword(String password)
    {
	this.setProperty(PROXY_PASSWORD, password);
    }

    /**
     * Saves Zimbra settings in settings file
     */
    public void save()
    {
	FileOutputStream fos = null;
	try
	{
	    // Writes a temporary file and then replaces the settings file with it, so a failed write
	    // leaves the old file whole; failures are only logged, so callers cannot tell whether the
	    // save succeeded.
	    File temp = new File(ZimbraTray.SETTINGS_FOLDER, SETTINGS_FILE + ".tmp");
	    fos = new FileOutputStream(temp);
	    this.storeToXML(fos, null, "UTF-8");
	    fos.close();
	    Files.move(temp.toPath(), new File(ZimbraTray.SETTINGS_FOLDER,
		SETTINGS_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	catch (IOException ioe)
	{
	    ioe.printStackTrace();
	}
	finally
	{
	    try
	    {
		if (fos != null)
		{
		    fos.close();
		}
	    }
	    catch (IOException ioe)
	    {
		ioe.printStackTrace();
	    }
	}
    }

    /**
     * Applies proxy settings
     */
    public void applyProxySettings()
    {
	if (getUseProxy())
	{
	    // Only one of the HTTP or SOCKS property pairs is set at a time, so a switch of proxy type
	    // does not leave the other one active.
	    if (getProxyType().equals(Proxy.Type.HTTP))
	    {
		System.setProperty("http.proxyHost", getProxyHost());
		System.setProperty("http.proxyPort", Integer
		    .toString(getProxyPort()));
		System.clearProperty("socksProxyHost");
		System.clearProperty("socksProxyPort");
	    }
	    else if (getProxyType().equals(Proxy.Type.SOCKS))
	    {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.setProperty("socksProxyHost", getProxyHost());
		System.setProperty("socksProxyPort", Integer
		    .toString(getProxyPort()));
	    }
	    else
	    // direct or unknown proxy type - clear all
	    {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("socksProxyHost");
		System.clearProperty("socksProxyPort");
	    }

	    if (getUseProxyAuth())
	    {
		// Credentials are read on each challenge, so later changes to login or password take
		// effect without installing a new authenticator. Only the proxy gets them: an HTTP
		// proxy asks as a proxy, a SOCKS proxy as a server under the SOCKS5 protocol.
		class ProxyAuthenticator extends Authenticator
		{
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication()
		    {
			if (getRequestorType() != RequestorType.PROXY
			    && !"SOCKS5".equals(getRequestingProtocol()))
			{
			    return null;
			}
			return new PasswordAuthentication(getProxyLogin(),
			    getProxyPassword().toCharArray());
		    }
		}
		Authenticator.setDefault(new ProxyAuthenticator());
	    }
	    else
	    {
		// Removes any authenticator installed by an earlier call.
		Authenticator.setDefault(null);
	    }
	}
	else
	{
	    // No proxy: clears the proxy host and port properties and removes the authenticator.
	    Authenticator.setDefault(null);
	    System.clearProperty("http.proxyHost");
	    System.clearProperty("http.proxyPort");
	    System.clearProperty("socksProxyHost");
	    System.clearProperty("socksProxyPort");
	}
    }
}
