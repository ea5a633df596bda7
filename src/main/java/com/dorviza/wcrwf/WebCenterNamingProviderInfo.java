package com.dorviza.wcrwf;

import com.dorviza.utl.http.H_TPoster;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Information about the naming provider (host and port) and the version of a WebCenter Application Server,
 * obtained from its SystemAdminServlet.
 * 
 */
public class WebCenterNamingProviderInfo
{
   private static Logger sLogger = Logger.getLogger(WebCenterNamingProviderInfo.class);
   private static final String sSystemAdminServlet = "SystemAdminServlet";
   private static final String sHostTagName = "host";
   private static final String sWebCenterVersionTagName = "WebCenterVersion";
   private static final String sUploadDocumentServlet = "UploadDocumentServlet";
   /**
    * Shared by all calls to create and only used while holding the class lock.
    */
   private static DocumentBuilder sParser = null;

   private final String iHost;
   private final int iPort;
   private final float iWebCenterVersion;
   private final String iWebCenterURL;
   private final String iWebCenterVersionInfo;

   /**
    * @param aHost the host of the naming provider
    * @param aPort the port of the naming provider
    * @param aWebCenterVersion the version of WebCenter to which the info applies
    * @param aWebCenterVersionInfo the version text as reported by WebCenter
    * @param aWebCenterURL the url of the webapp which published the info
    */
   private WebCenterNamingProviderInfo(String aHost, int aPort, float aWebCenterVersion, String aWebCenterVersionInfo, String aWebCenterURL)
   {
      iHost = aHost;
      iPort = aPort;
      iWebCenterVersion = aWebCenterVersion;
      iWebCenterURL = aWebCenterURL;
      iWebCenterVersionInfo = aWebCenterVersionInfo;
   }

   public String getHost()
   {
      return iHost;
   }

   public int getPort()
   {
      return iPort;
   }

   public float getWebCenterVersion()
   {
      return iWebCenterVersion;
   }

   public String getWebCenterVersionInfo()
   {
      return iWebCenterVersionInfo;
   }

   public String getWebCenterURL()
   {
      return iWebCenterURL;
   }

   /**
    * Obtains the WebCenter Application Server host and port from a WebCenter Application Server application installed on the URL aWebCenterURL in the
    * web applications server.
    * 
    * @param aWebCenterURL the URL of the WebCenter web application
    * @return the information about the host and port of the naming provider
    * @throws WebCenterIsNotDeployedException An exception indicating that the WebCenter URL is not a WebCenter server
    * @throws UnsupportedWebCenterVersionException An exception indicating that the WebCenter server versions is not supported
    * @throws URISyntaxException An exception indicating that the WebCenter URL is not valid
    * @throws MalformedURLException An exception indicating that the WebCenter URL cannot be resolved
    * @throws IOException An exception indicating that a problem occurred while connecting to the WebCenter server
    */
   public static WebCenterNamingProviderInfo create(String aWebCenterURL) throws WebCenterIsNotDeployedException,
       UnsupportedWebCenterVersionException, URISyntaxException, MalformedURLException, IOException
   {
      String backstageServer = null;
      String query = null;
      String fragment = null;
      try
      {
         if (!aWebCenterURL.endsWith("/")) aWebCenterURL += "/"; // this is necessary so that a resolve does not replace the last part
         URI url = new URI(aWebCenterURL);

         // At this moment, it is not clear which argument should be passed to this servlet call.
         query = "backstage_server=" + backstageServer;

         URI relativeURI = new URI(null, null, sSystemAdminServlet, query, fragment);
         url = url.resolve(relativeURI);
         String urlString = url.toString();

         sLogger.debug("Connecting to:" + urlString);

         HttpURLConnection connection;
         H_TPoster hTPoster = new H_TPoster(new URL(urlString));
         try
         {
            // IOException is rethrown unchanged so that a FileNotFoundException reaches the outer
            // handler that tells a missing WebCenter apart from an unsupported one; only other
            // checked exceptions are wrapped.
            connection = hTPoster.GetConnForGet(true);
         }
         catch (IOException ioe)
         {
            throw ioe;
         }
         catch (Exception e)
         {
            throw new RuntimeException("Error while retrieving the WebCenter Application Server info for " + aWebCenterURL, e);
         }

         // The parser is built once and shared by all callers; creating it under the class lock
         // keeps concurrent first calls from building two.
         synchronized (WebCenterNamingProviderInfo.class)
         {
            if (sParser == null)
            {
               DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
               // the response comes from the network, so external entities and DTDs are not resolved
               documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
               documentBuilderFactory.setExpandEntityReferences(false);
               sParser = documentBuilderFactory.newDocumentBuilder();
            }
         }
         // HttpURLConnection reports a 404 here as FileNotFoundException, which is the case
         // handled at the end of this method.
         InputStream inputStream = connection.getInputStream();
         InputSource inputSource = new InputSource(inputStream);
         Document xmlDoc;
         // A DocumentBuilder must not parse from several threads at once, so every use of the
         // shared parser holds the same lock that guards its creation.
         try
         {
            synchronized (WebCenterNamingProviderInfo.class)
            {
               xmlDoc = sParser.parse(inputSource);
            }
         }
         finally
         {
            inputStream.close();
         }

         String webCenterVersion;
         // Only the first WebCenterVersion element in the document is used; any further ones are
         // ignored.
         final NodeList webCenterVersionTags = xmlDoc.getElementsByTagName(sWebCenterVersionTagName);
         // It is not mandatory for the response of SystemAdminServlet to have a WebCenterVersion Tag.
         // If it is missing, the webCenterVersion is taken to be 6.1.
         if (webCenterVersionTags.getLength() == 0)
         {
            webCenterVersion = "6.1";
         }
         else
         {
           webCenterVersion = webCenterVersionTags.item(0).getTextContent();
         }
         if (webCenterVersion != null) webCenterVersion = webCenterVersion.trim();

         // translate the version text (e.g. 6.1.2) to a number which is then compared to the minimum WebCenter version
         float version = 0;
         // Leading non-digits and any trailing text are skipped, so "v6.1.2-beta" yields 6, 1 and
         // 2. Text without any digit does not match, leaves version at 0 and is rejected below as
         // unsupported.
         final Matcher m = Pattern.compile("[^\\d]*(\\d+)(\\.\\d+)?(\\.\\d+)?.*").matcher(webCenterVersion);
         if (m.matches())
         {
            String versionMajor = m.group(1);
            int major = versionMajor == null ? 0 : Integer.parseInt(versionMajor);

            String versionMinor = m.group(2);
            int minor = versionMinor == null ? 0 : Integer.parseInt(versionMinor.substring(1));

            String versionPatch = m.group(3);
            int patch = versionPatch == null ? 0 : Integer.parseInt(versionPatch.substring(1));

            // Each part is weighted by position and summed, so "6.1.2" gives 6 + 0.01 + 0.0002 = 6.0102,
            // "6.10" gives 6.1 and "7" gives 7.0; missing minor or patch parts count as 0, and minor
            // and patch parts up to 99 keep the order of the versions. The minimum, 6.1, is 6.01.
            version = major + .01f * minor + .0001f * patch;
         }

         if (version < 6.01f)
         {
            throw new UnsupportedWebCenterVersionException(webCenterVersion);
         }

         final NodeList tags = xmlDoc.getElementsByTagName(sHostTagName);
         int numberOfHostTags = tags.getLength();
         // Exactly one host element is accepted; none or several both fail.
         if (numberOfHostTags != 1)
         {
            throw new RuntimeException("Response from " + sSystemAdminServlet + " must contain 1 " + sHostTagName + " element instead of "
                + numberOfHostTags);
         }

         String hostAndPort = tags.item(0).getTextContent();
         int portSeparatorPos = hostAndPort.indexOf(":");
         // A missing colon (-1) or an empty host before it (0) is rejected.
         if (portSeparatorPos <= 0)
         {
            throw new RuntimeException("Host tagname must contain host and port " + hostAndPort);
         }
         String host = hostAndPort.substring(0, portSeparatorPos);
         if (host.equals("localhost"))
         {
            // The replacement is the host of the URL the caller gave, so the result points at the
            // address that was actually reachable.
            host = url.getHost();// because localhost can be e.g. a internally routed ip address which is not accessible from outside the network
         }
         // Text after the first colon must be a plain integer, otherwise NumberFormatException
         // escapes this method unchecked.
         int port = Integer.parseInt(hostAndPort.substring(portSeparatorPos + 1));

         // The stored URL is the caller's URL with the trailing slash added.
         return new WebCenterNamingProviderInfo(host, port, version, webCenterVersion, aWebCenterURL);
      }
      catch (FileNotFoundException fnfe) // happens when SystemAdminServlet cannot be found
      {
         /*
          * SystemAdminServlet is not found, so we check whether UploadDocumentServlet can be reached to distinguish between an unexisting WebCenter and an
          * incompatible version of WebCenter. In the latter case, another exception is thrown.
          */
         if (isWebCenterURL(aWebCenterURL))
         {
            throw new UnsupportedWebCenterVersionException(sSystemAdminServlet + " cannot be found", fnfe);
         }
         else
         {
            throw new WebCenterIsNotDeployedException(aWebCenterURL, fnfe);
         }
      }
      catch (ParserConfigurationException pce)
      {
         throw new RuntimeException("XML problem while retrieving the WebCenter Application Server info for " + aWebCenterURL, pce);
      }
      catch (SAXException se)
      {
         throw new RuntimeException("XML parser exception while retrieving the WebCenter Application Server info for " + aWebCenterURL, se);
      }
   }

   /**
    * Probes UploadDocumentServlet to decide whether the URL hosts WebCenter. Only a
    * FileNotFoundException yields false; any other failure, including Errors, yields true.
    */
   private static boolean isWebCenterURL(String aWebCenterURL)
   {
      try
      {
         if (!aWebCenterURL.endsWith("/")) aWebCenterURL += "/"; // this is necessary so that a resolve does not replace the last part
         URI url = new URI(aWebCenterURL);
         URI relativeURI = new URI(null, null, sUploadDocumentServlet, null, null);
         url = url.resolve(relativeURI);
         H_TPoster hTPoster = new H_TPoster(new URL(url.toString()));
         HttpURLConnection connection = hTPoster.GetConnForGet(true);
         try
         {
            connection.getInputStream().read(); // read 1 byte. We don't use the information read; a missing URL throws FileNotFoundException
         }
         finally
         {
            connection.disconnect();
         }
         return true;
      }
      catch (FileNotFoundException fnfe)
      {
         return false;
      }
      catch (Throwable t)
      {
         // in case of other errors, we assume that it is really a WebCenter URL
         return true;
      }
   }

   /**
    * An exception indicating that the WebCenter server versions is not supported
    */
   public static class UnsupportedWebCenterVersionException extends Exception
   {
      /**
       * An exception indicating that the WebCenter server versions is not supported
       * 
       * @param aMessage A message that explains the problem
       * @param aCause the cause of the problem
       */
      public UnsupportedWebCenterVersionException(String aMessage, Throwable aCause)
      {
         super(aMessage, aCause);
      }

      /**
       * An exception indicating that the WebCenter server versions is not supported
       * 
       * @param aMessage A message that explains the problem
       */
      public UnsupportedWebCenterVersionException(String aMessage)
      {
         super(aMessage);
      }
   }

   /**
    * An exception indicating that the WebCenter server URL cannot be found
    */
   public static class WebCenterIsNotDeployedException extends Exception
   {
      /**
       * An exception indicating that the WebCenter server URL cannot be found
       * 
       * @param aMessage A message that explains the problem
       * @param aCause the cause of the problem
       */
      public WebCenterIsNotDeployedException(String aMessage, Throwable aCause)
      {
         super(aMessage, aCause);
      }

      /**
       * An exception indicating that the WebCenter server URL cannot be found
       * 
       * @param aMessage A message that explains the problem
       */
      public WebCenterIsNotDeployedException(String aMessage)
      {
         super(aMessage);
      }
   }
}
