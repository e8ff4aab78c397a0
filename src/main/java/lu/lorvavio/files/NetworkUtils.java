package lu.lorvavio.files;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import browser.launcher.core.UrlLauncher;
import lu.lorvavio.afelo.AfeloProperties;
import org.apache.commons.net.ftp.FTP;
import platform.mac.browser.MacUrlOpener;

/**
 * This class holds myriad useful functions for working with network URLs.
 */
public class NetworkUtils {
    
    // Common network URL fragments/prefixes
    public static final String HTTP_SCHEME = "http";
    public static final String HTTP_PREFIX = "http://";
    public static final String FTP_PREFIX = "ftp://";
    public static final String WWW_PREFIX = "www";
    
    public static int serverPort = 80;

    /**
     * Opens a URL in the user's default web browser
     * 
     * @param url
     *            the URL to open in a web browser
     * @throws Exception
     *             if the browser could not be launched
     */
    public static void openUrl(String url) throws Exception {
        
        if (!FileUtils.isMac()) {
            new UrlLauncher(null).openUrl(url);
        }
        else {
            MacUrlOpener.debug = false;
            MacUrlOpener
                    .openUrl(url);
        }
    }

    /**
     * Verifies if a URL is reachable
     * 
     * @param url
     *            the URL to check
     * @return true if the URL is reachable, false if not reachable
     */
    public static boolean isReachable(String url) {
        
        if ((!url.startsWith("http")) && (!url.startsWith("www"))) {
            return false;
        }

        try {
            new URL(url).openStream().close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Determines whether the specified site URL contains the gateway marker
     * 
     * @param url
     *            the URL to evaluate
     * @return true if the site contains the gateway marker
     * @throws IOException
     *             if the URL can't be opened
     */
    public static boolean hasGatewayMarker(URL url) throws IOException {

        boolean hasMarker = false;

        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

        String strLine = "";

        while ((strLine = br.readLine()) != null) {

            if (strLine.indexOf("afelo_gateway") > 0) {

                hasMarker = true;
                break;
            }
        }

        br.close();

        return hasMarker;
    }

    /**
     * Detects a proxy configuration from ProxySelector, using a fixed HTTP URI for detection.
     */
    public static void configureProxy() {
        
        String proxyHost, proxyPort;
        List<Proxy> proxyList = null;
        try {
            proxyList = ProxySelector.getDefault().select(new URI("http://www.vendor-portal.example"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (proxyList != null) {
                for (Proxy proxy : proxyList) {
                        InetSocketAddress addr = (InetSocketAddress)proxy.address();
                        if (addr != null) {
                                proxyHost = addr.getHostName();
                                System.getProperties().put("proxySet", "true");
                                System.getProperties().put("proxyHost", proxyHost);
                                proxyPort = Integer.toString(addr.getPort());
                                System.getProperties().put("proxyPort", proxyPort);
                        }
                }
        }
    }

    /**
     * Determines whether the specified site URL contains the gateway marker
     * 
     * @param urlPath
     *            the URL to evaluate
     * @return true if the site contains the gateway marker, false if not or if it can't be read
     * @throws MalformedURLException
     *             if the URL is invalid
     */
    public static boolean isGatewayUrl(String urlPath) throws MalformedURLException, IOException {

        URL url = new URL(urlPath);

        boolean hasMarker = false;

        try {

            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

            String strLine = "";

            while ((strLine = br.readLine()) != null) {

                if (strLine.indexOf("afelo_gateway") > 0) {

                    hasMarker = true;
                    break;
                }
            }

            br.close();
        } catch (Exception e) {
            return false;
        }

        return hasMarker;
    }

    /**
     * Reads the gateway path from a web site's gateway meta tag
     * 
     * @param urlPath
     *            the URL to query for the gateway path
     * @return the path to the gateway CGI, or an empty string if not found
     * @throws MalformedURLException
     */
    public static String readGatewayPath(String urlPath) throws MalformedURLException {

        URL url = new URL(urlPath);

        String startMarker = "<meta name=\"afelo_gateway\" content=\"";
        String endMarker = "\" />";

        String gatewayCgiPath = "";
        
        try {

            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

            String strLine = "";

            while ((strLine = br.readLine()) != null) {

                // Look for the meta tag
                if (strLine.indexOf(startMarker) >= 0
                        && (strLine.indexOf(endMarker) > 0 || strLine.indexOf("\">") > 0)) {
                 // Extract the gateway CGI from the meta tag line
                    int endIndex = -1;
                    if (strLine.indexOf(endMarker) > 0) {
                        endIndex = strLine.indexOf(endMarker);
                    } else {
                        endIndex = strLine.indexOf("\">");
                    }

                    gatewayCgiPath = strLine.substring(strLine.indexOf(startMarker) + startMarker.length(), endIndex);
                    break;
                }
            }

            br.close();

        } catch (IOException e) {
        } 

        return gatewayCgiPath;
    }

    /**
     * Builds the redirect URL
     * 
     * @param targetPath if this is non-null, it is appended as the redirect target
     * 
     * @return the redirect URL
     */
    public static String buildRedirectUrl(String targetPath) {

        // Add the target parameter, if given
        String url = REDIRECT_URL;

        if (targetPath != null) {
            url += "?target=" + targetPath;
        }

        return url;
    }

    /**
     * Check the credentials for the given URL.
     * 
     * @param urlPath the URL to check
     * @param user the login username
     * @param password the login password
     * @return true if the login was successful, false if not
     * @throws IOException
     */
    public static boolean checkLogin(String urlPath, String user, String password) throws IOException {

        if (isGatewayUrl(urlPath) && isReachable(urlPath)) {

            URL siteUrl = new URL(urlPath);

            // Build the login URL for the gateway
            String gatewayCgiPath = readGatewayPath(urlPath);
            
            String loginUrlPath = "http://" + siteUrl.getHost() + ":"
                    + extractPort(urlPath) + gatewayCgiPath;
            URL loginUrl = new URL(loginUrlPath);

            // The fields go in the body of a form POST, as in the program's other gateway
            // requests, so the password is not part of the address
            HttpURLConnection login = (HttpURLConnection) loginUrl.openConnection();
            login.setDoOutput(true);
            login.getOutputStream().write(("mode=afelo_login&username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));

            BufferedReader br = new BufferedReader(new InputStreamReader(login
                    .getInputStream()));

            String strLine = "";
            int lineCount = 0;

            while ((strLine = br.readLine()) != null) {

                // The first line must be an XML declaration; a line containing "yes" confirms the login
                if (lineCount++ == 0 && strLine.indexOf("<?xml version=\"1.0\"") < 0) {
                    br.close();
                    return false;
                }
                if (strLine.indexOf("yes") > 0) {
                    br.close();
                    return true;
                }
            }

            br.close();
        }

        return false;
    }

    /**
     * Returns a value queried from an attribute-less XML tag in the latest update information
     * 
     * @param tag
     *            the XML tag object to query
     * @return the text between the opening and closing tag, or null if not found
     */
    public static String getUpdateValue(String tag) throws IOException {

        String openTag = "<" + tag + ">";
        String closeTag = "</" + tag + ">";
        
        String url = UPDATE_URL + "?serial=" + AfeloProperties.getInstance().getProperty("uuid") +
        		"&language=" + AfeloProperties.getInstance().getProperty("language");
        URL updateUrl = new URL(url);

        BufferedReader br = new BufferedReader(new InputStreamReader(updateUrl
                .openStream()));

        String strLine = "";
        String returnString = null;

        while ((strLine = br.readLine()) != null) {

            if (strLine.indexOf(openTag) >= 0 && strLine.indexOf(closeTag) > 0) {
                returnString = strLine.substring(strLine.indexOf(openTag)
                        + openTag.length(), strLine.indexOf(closeTag));
                break;
            }
        }

        br.close();

        return returnString;
    }
    
    /**
     * Returns whether a port is open on a machine, with a 30 second timeout.
     * 
     * @param host
     * @param port
     * @return true if a connection could be established
     */
    public static boolean isPortOpen(String host, int port) {
        
        return isPortOpen(host, port, 30000);
    }
    
    /**
     * Returns whether a port is open
     * 
     * @param host
     * @param port
     * @param timeout milliseconds after which an unconnected socket is closed
     * @return true if a connection could be established
     */
    public static boolean isPortOpen(String host, int port, final int timeout) {
        
        final Socket socket = new Socket();

        Thread t = new Thread (new Runnable () {
            public void run () {
                try {
                    Thread.sleep (timeout);
                } catch (InterruptedException e) {
                    // interrupted once the socket is connected
                    return;
                }
                if (!socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (IOException ioex) {
                    }
                }
            }
            
        });
        t.start();

        try {

            socket.connect(new InetSocketAddress(host, port));
            t.interrupt();
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Parses a URL and returns a standard HTTP form where needed
     * 
     * @param url
     *            a URL to convert
     * @return an HTTP URL
     */
    public static String toHttpUrl(String url) {

        String httpUrl = url;

        // URL already properly formed; return it
        if (url.startsWith(HTTP_PREFIX)) {
            return url;
        }

        // HTTP string is in URL, but not at beginning; cut it
        if (url.indexOf(HTTP_PREFIX) > 0) {
            httpUrl = url.substring(url.indexOf(HTTP_PREFIX));
            return httpUrl;
        }

        // If the URL is in the form of file:\\\ or similar, cut it
        if (url.indexOf("://") > 0) {
            httpUrl = url.substring(url.lastIndexOf("://") + "://".length());
        }

        // Add prefix
        httpUrl = "http://" + httpUrl;

        return httpUrl;
    }

    /**
     * Parses a URL and returns a standard FTP form where needed
     * 
     * @param url
     *            a URL to convert
     * @return an FTP URL
     */
    public static String toFtpUrl(String url) {

        // Normalize to an HTTP URL first
        String httpUrl = toHttpUrl(url);

        // Change http:// to ftp://
        return httpUrl.replaceFirst("http://", "ftp://");
    }
    
    /**
     * Extracts the port from a valid HTTP or FTP URL
     * @param input an HTTP or FTP URL
     * @return the port as a String representation; 80 is returned if no port is given or there is an error
     */
    
    public static String extractPort(String input) {
        String port = "";
        try {
            port = input.replaceAll("^(http:\\/\\/|ftp:\\/\\/|)(.+?)(:(\\d+|)|)(\\/[^\\/]{1}.*)?$", "$4");
            if (port.equals("")) {
                port = "80";
            } 
        } catch (Exception e) {
            port = "80";
        }
        return port;
    }

    /**
     * Assesses a user-inputted URL for validity and returns a properly formed URL.
     * 
     * Allows the user, for example, to type a host starting with "www." or "ftp." in the browse text field.
     * 
     * @param url a String representing the partial or complete URL to resolve
     * @return a properly formed URL
     * @throws MalformedURLException if the URL could not be resolved or is invalid
     * @throws NotGatewayException if the URL exists but it is not a recognized gateway site
     */
    public static String resolveUrl(String url) throws MalformedURLException, NotGatewayException, Exception {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        } 
        serverPort = Integer.parseInt(extractPort(url));
        if (url.startsWith("ftp.")) {
            // Special case: the user has entered a host starting with "ftp."
            url = FTP_PREFIX + url;
        } 
        // Authenticate URL string (i.e. append "http://", "ftp://", etc.)
        else if (url.startsWith(FTP_PREFIX) || url.startsWith("http://")) {
            // Do nothing
        } else if (!url.startsWith(WWW_PREFIX + ".")) {
            // Try various prefixes
            return resolveWithPrefixes(url);
        } else {
            url = "http://" + url;
        }
        // Use java.net.URL class to verify that the URL is valid
        URL parsedUrl = new URL(url);
        // An unregistered host name throws UnknownHostException here
        InetAddress.getByName(parsedUrl.getHost());
        // Check validity
        if (url.startsWith("http://")) {
            if (!(isPortOpen(parsedUrl.getHost(), serverPort, 2000))) {
                throw new Exception();
            } else if (!NetworkUtils.isGatewayUrl(url)) {
                throw (new NetworkUtils()).new NotGatewayException();
            } 
        } else if (!(isPortOpen(parsedUrl.getHost(), FTP.DEFAULT_PORT, 2000))) {
            throw new Exception();
        } 
        return url;
    }
    
    /**
     * Attempts to resolve a valid URL by trying various prefixes
     * 
     * @param url a String representing the partial URL to resolve
     * @return a properly formed URL
     * @throws MalformedURLException if the URL could not be resolved or is invalid
     * @throws NotGatewayException if the URL exists but it is not a recognized gateway site
     */
    
    private static String resolveWithPrefixes(String url) throws MalformedURLException, NotGatewayException, Exception {
        // The user has entered a bare host name - try various prefixes
        try {
            return resolveUrl(HTTP_PREFIX + url);
        } catch (MalformedURLException ex2) {
            // A MalformedURLException indicates an invalid URL, not an error on the part of the server, so throw back to user
            throw ex2;
        } catch (Exception ex2) {
            // Try the next prefix
        }

        Exception wwwException = null;
        try {
            return resolveUrl(WWW_PREFIX + "." + url);
        } catch (Exception ex2) {
            wwwException = ex2;
        }

        try {
            return resolveUrl(FTP_PREFIX + url);
        } catch (Exception ex2) {
            // Try the next prefix
        }

        try {
            return resolveUrl("ftp." + url);
        } catch (Exception ex2) {
            // Notify user of invalid address - using the error from trying 'www.'
            throw wwwException;
        }
    }

    public static final String UPDATE_URL = "http://www.app-updates.example/cgi-bin/app/getupdate";
    public static final String REDIRECT_URL = "http://www.app-updates.example/cgi-bin/app/redirect";
    public class NotGatewayException extends Exception {
    }
}
