/*
 * Looks up user records over HTTPS through a query URL, and logs in through a CAS-style login form
 * when the first response is not already a query result. Every lookup builds a query string and
 * passes it to getQueryResultXML. That method sends a GET. If the reply is not a query result, it
 * scrapes the form's "lt", "execution" and action values, posts credentials on the same
 * HttpClient, and follows at most one redirect. The returned XML is either parsed into a
 * QueryResult by UserUtil and turned into User objects, or checked for "nrao:user" by the
 * XML-returning variants. Each call builds its own client, so per-instance state is just the URL,
 * the default account and password, and the timeout.
 */
package edu.lorvero.network.cas;

import edu.lorvero.user.QueryResult;
import edu.lorvero.user.User;
import edu.lorvero.user.UserProvider;
import edu.lorvero.user.UserProviderException;
import edu.lorvero.user.UserUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.xml.bind.JAXBException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.DefaultHttpParamsFactory;
import org.apache.log4j.Logger;

/**
 * API to query the CAS database via REST. 
 */
public class CASQuery implements UserProvider {

    /**
     * Base query URL; the query string is appended after "?", and only its host and path are used,
     * because scheme and port are forced to PROTOCOL and PORT.
     */
    private String casQueryURL;
    private static final String PROTOCOL = "https";
    private static final int PORT = 443;
    private static final String ERROR_CANT_CONNECT = "can't connect to server at URL";
    private static final String ERROR_INVALID_REDIRECT = "invalid redirect";
    private static final String ERROR_FAILED_LOGIN = "invalid login credentials";
    /**
     * Text searched for in the final page; finding it means the login was rejected.
     */
    private static final String FAILED_LOGIN = "The credentials you provided";
    
    private static final Logger log = Logger.getLogger(CASQuery.class);
    // use what is set as the default in the HttpClient package
    public static final int DEFAULT_SO_TIMEOUT = (new DefaultHttpParamsFactory()).getDefaultParams().
                                                 getIntParameter("http.socket.timeout", 30000);
    
    /**
     * Socket read timeout in milliseconds, applied to each new HttpClient; starts at the library
     * default, or 30000 if the library has none.
     */
    private int timeout = DEFAULT_SO_TIMEOUT;


    /**
     * Default credentials, used by the single-argument query methods and by login().
     */
    private String casQueryAccount;
    private String casQueryPassword;
    private static final String ERROR_INVALID_XML = "XML doesn't validate";
    private static final String ERROR_NO_USER_BY_ID = "no user with id";
    private static final String ERROR_NO_USER_BY_ACCOUNT = "no user with account name";
    private static final String ERROR_NO_USER_BY_GID = "no user with global id";
    
    public CASQuery(String casQueryURL, String casQueryAccount, String casQueryPassword) {
        this.casQueryURL = casQueryURL;
        this.casQueryAccount = casQueryAccount;
        this.casQueryPassword = casQueryPassword;
        
    }
    /**
     * URL-encodes one query value as UTF-8, e.g. "a b" becomes "a+b"; if UTF-8 were unavailable it
     * logs and returns the input unchanged.
     */
    private String encode(String s) {
        String sOut = s;
        try {
            sOut = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("Error encoding '" + s + "'", e);
        }
        return sOut;
    }
    /**
     * Parses the XML fetched with the default account; JAXB parse errors become
     * UserProviderException, while LoginException from the fetch passes through.
     */
    public QueryResult getQueryResult(String queryURL)
        throws UserProviderException, LoginException {
        QueryResult result = null;
        try {
            result = UserUtil.makeQueryResultFromXml(
                    new StringReader(getQueryResultXML(queryURL)));
        } catch (JAXBException e) {
            throw new UserProviderException(e);
        }
        return result;
    }
    
    /**
     * Same as the other overload but logs in with the given credentials, so a rejected password
     * surfaces as LoginException.
     */
    public QueryResult getQueryResult(String queryURL, String accountName, String password) 
        throws UserProviderException, LoginException {
        QueryResult result = null;
        try {
            result = UserUtil.makeQueryResultFromXml(
                    new StringReader(getQueryResultXML(queryURL, accountName, password)));
        } catch (JAXBException e) {
            throw new UserProviderException(e);
        }
        return result;
    }
    
    /**
     * Delegates to the three-argument version with the stored account and password.
     */
    public String getQueryResultXML(String queryString)
            throws UserProviderException, LoginException {
        return getQueryResultXML(queryString, casQueryAccount, casQueryPassword);
    }

    /**
     * Runs the query, logging in through the CAS login form first if the
     * server asks for it.
     * @param queryString
     * @param accountName
     * @param password
     * @return the query result XML
     * @throws UserProviderException
     * @throws LoginException
     */
    public String getQueryResultXML(String queryString, String accountName, String password)
    throws UserProviderException, LoginException {
        // The caller's query string becomes the query part of the full URL, e.g. base +
        // "?userById=7".
        queryString = casQueryURL + "?" + queryString;
        String result = null;
        try {
            URL u = new URL(queryString);
            HttpClient client = new HttpClient();
            client.getParams().setSoTimeout(timeout);
            // Host comes from the URL, but the connection always uses https on port 443 whatever
            // scheme or port the URL names.
            client.getHostConfiguration().setHost(u.getHost(), PORT, PROTOCOL);
            // getFile returns path plus query, e.g. "/cas/query?userById=7", which is what the GET
            // requests.
            String path = u.getFile();
            GetMethod authget = new GetMethod(path);
            log.debug("+++ URL: " + u.toString());
            client.executeMethod(authget);
            int statusCode = authget.getStatusCode();
            // Any non-200 reply to the first GET is a provider error, never a login failure.
            if(statusCode != HttpStatus.SC_OK) {
                // just for good measure, do this ...  
                authget.releaseConnection();
                // a non-200 response on a GET means we have a something technically invalid,
                // and thus a normal UserProvider exception. 
                log.error(ERROR_CANT_CONNECT + " " + path);
                throw new UserProviderException(ERROR_CANT_CONNECT + " " + path);
            }
            // get the response page from the return
            String response = streamToString(authget.getResponseBodyAsStream());
            // if this is a good answer, skip the login stuff.
            if (response != null && response.contains("nrao:query-result")) {
                // A page already holding the query-result element needs no login, so the form
                // scraping and post are skipped.
                return response;
            }
            
            log.debug("+++ reponse +++\n" + response);
            // get action
            // get ticket
            // <form method="post" name="fm1" action="/cas/login;jsessionid=
            // B3E90EB958E6AC7FAD424963DBA08A3B?service=http%3a%2f%2flocalhost%3a8080%2fuser%2fjob%3casq%3aServerInfo%2f%3e" onsubmit="disableButton();">
            log.debug("index1: " + response.indexOf("action="));
            log.debug("index2: " + response.indexOf(" method="));
            log.debug("indexOf lt: " + response.indexOf("name=\"lt\"", 0));
            // The login ticket field is required; without it there is no form to submit, and the
            // call fails as a provider error.
            int c1 = response.indexOf("name=\"lt\"", 0);
            if (c1 == -1) {
                authget.releaseConnection();
                log.error("no login form in reply from " + path);
                throw new UserProviderException("no login form in reply from " + path);
            }
            
            int i = 0;
            StringBuilder sb = new StringBuilder();
            // The offset 17 is the length of `name="lt" value="`, so the loop copies the value up
            // to its closing quote, e.g. `name="lt" value="LT-1"` gives "LT-1"; this depends on
            // that exact attribute layout, and a missing quote throws an index exception that the
            // outer catch wraps.
            while (response.charAt(c1+17+i) != '\"') {
                sb.append(response.charAt(c1+17+i++));
            }
            String lt = sb.toString();
            // Skips the 8 characters of `action="` and stops one before " method=" to drop the
            // closing quote, so `action="/cas/login" method=` gives "/cas/login"; action must
            // precede method in the page.
            String action = response.substring(response.indexOf("action=") + 8, 
                                                      response.indexOf(" method=") - 1);
            // Stays null when the form has no execution field; the post then omits that parameter.
            String eKey = null;
            if(response.contains("name=\"execution\"")) {
                c1 = response.indexOf("name=\"execution\"", 0);
                i = 0;
                sb = new StringBuilder();
                // The offset 24 is the length of `name="execution" value="`, read the same way as
                // the ticket.
                while (response.charAt(c1+24+i) != '\"') {
                    sb.append(response.charAt(c1+24+i++));
                }
                eKey = sb.toString();
            }
            // clean up last stuff
            authget.releaseConnection();
            
            log.debug("action: " + action);
            log.debug("login ticket: " + lt);
            log.debug("execution: " + eKey);

            // The scraped action is a path; it is posted on the same client and host configuration
            // as the GET.
            PostMethod authpost = new PostMethod(action);

            // Prepare login parameters
            NameValuePair ltP = new NameValuePair ("lt", lt);
            NameValuePair userid = new NameValuePair ("username", accountName);
            NameValuePair passwd = new NameValuePair ("password", password);
            // The post always carries _eventId=submit together with username, password and the
            // ticket.
            NameValuePair evntid = new NameValuePair ("_eventId", "submit");

            if(eKey == null) {
                authpost.setRequestBody(new NameValuePair[] {
                                  userid, passwd, ltP, evntid
                });
            } else {
                NameValuePair exeid = new NameValuePair ("execution", eKey);
                authpost.setRequestBody(new NameValuePair[] {
                                  userid, passwd, ltP, exeid, evntid
                });
            }
            authpost.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is taken from the form-encoded entity built above.
            authpost.addRequestHeader("Content-Length", 
                    String.valueOf(authpost.getRequestEntity().getContentLength()));
            client.executeMethod(authpost);

            statusCode = authpost.getStatusCode();
            log.debug("status code " + statusCode);

            // A 200 reply body is taken as the result; the failure-text check below decides
            // whether it was a successful login.
            if(statusCode == HttpStatus.SC_OK) {
                result = streamToString(authpost.getResponseBodyAsStream());
                authpost.releaseConnection();
                log.debug("SC_OK");
                log.debug("+++ result +++\n" + result);
            } else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY ||
                statusCode == HttpStatus.SC_MOVED_PERMANENTLY ||
                statusCode == HttpStatus.SC_SEE_OTHER ||
                statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {

                // Get new location.
                Header header = authpost.getResponseHeader("location");
                // Released before the redirect is followed, since the Location value has already
                // been read.
                authpost.releaseConnection();
                log.debug("+++ moved, chasing it +++");

                if(header == null) {
                    log.error(ERROR_INVALID_REDIRECT);
                    throw new UserProviderException(ERROR_INVALID_REDIRECT);
                }
                String newuri = header.getValue();
                log.debug("+++ newuri: " + newuri);
                // An empty Location falls back to the site root.
                if((newuri == null) || (newuri.equals(""))) {
                  newuri = "/";
                }

                // Only one redirect is followed, always with GET, and its status is not checked;
                // its body becomes the result.
                GetMethod redirect = new GetMethod(newuri);
                client.executeMethod(redirect);

                result = streamToString(redirect.getResponseBodyAsStream());
                // clean up
                redirect.releaseConnection();

                log.debug("+++ new result +++\n" + result);
            } else {
                // Any other status leaves result null, which is reported below as a failed login.
                authpost.releaseConnection();
            }
        } catch (UserProviderException cex) {
            // Rethrown as is so the generic catch below does not wrap it a second time.
            throw cex;
        } catch (Exception ex) {
            // Any other failure, such as a malformed URL, I/O error or index error from the
            // scraping, becomes a provider error.
            throw new UserProviderException(ex);
        }
        
        // Did we get a valid login? 
        if (result == null || result.indexOf(FAILED_LOGIN) > 0) {
            // A null result, or a page with the failure text after its first character, counts as
            // bad credentials.
            log.debug("+++ failed login");
            throw new LoginException(ERROR_FAILED_LOGIN);
        }
        
        return result;
    }
    public int getTimeout() {
        return this.timeout;
    }

    
    /**
     * Looks up by account name with the stored credentials and returns the first match; an empty
     * result raises LoginException, not UserProviderException.
     */
    public User getUserByAccountName(String accountName)
            throws UserProviderException, LoginException {
        QueryResult queryResult = getQueryResult(
                "userByAccountNameEquals=" + encode(accountName));
        List<User> l = User.fromQuery(queryResult);
        if(l.isEmpty()) {
            log.error(ERROR_NO_USER_BY_ACCOUNT + " " + accountName);
            throw new LoginException(ERROR_NO_USER_BY_ACCOUNT + " " + accountName);
        }
        return l.get(0);
    }
    
    /**
     * Uses the account's own credentials for both login and lookup, so a returned User also shows
     * that the password was accepted.
     */
    public User getUserByAccountName(String accountName, String password)
            throws UserProviderException, LoginException {
        QueryResult queryResult = getQueryResult(
                "userByAccountNameEquals=" + encode(accountName), accountName, password);
        List<User> l = User.fromQuery(queryResult);
        if(l.isEmpty()) {
            log.error(ERROR_NO_USER_BY_ACCOUNT + " " + accountName);
            throw new LoginException(ERROR_NO_USER_BY_ACCOUNT + " " + accountName);
        }
        return l.get(0);
    }


    /**
     * Widens the int to long and delegates.
     */
    public User getUserByGlobalId(int id) throws UserProviderException,
            LoginException {
        return getUserByGlobalId(new Long(id).longValue());
    }

    /**
     * Returns the first user with this global id; none found raises LoginException.
     */
    public User getUserByGlobalId(long id) throws UserProviderException,
            LoginException {
        QueryResult queryResult = getQueryResult("userByGlobalId=" + id);
        List<User> l = User.fromQuery(queryResult);
        if(l.isEmpty()) {
            log.error(ERROR_NO_USER_BY_GID + " " + id);
            throw new LoginException(ERROR_NO_USER_BY_GID + " " + id);
        }
        return l.get(0);
    }

    public User getUserById(int id) throws UserProviderException, LoginException {
        return getUserById(new Long(id).longValue());
    }

    /**
     * Same as the global-id lookup, but by the "userById" query.
     */
    public User getUserById(long id) throws UserProviderException,
            LoginException {
        QueryResult queryResult = getQueryResult("userById=" + id);
        List<User> l = User.fromQuery(queryResult);
        if(l.isEmpty()) {
            log.error(ERROR_NO_USER_BY_ID + " " + id);
            throw new LoginException(ERROR_NO_USER_BY_ID + " " + id);
        }
        return l.get(0);
    }
    
    /**
     * Returns the raw XML and only checks that it contains "nrao:user"; it does not parse it.
     */
    public String getUserXMLByAccountName(String accountName) 
            throws UserProviderException, LoginException {
        String queryString = "userByAccountNameEquals=" + encode(accountName);
        log.debug("querying URL " + queryString);
        String queryXML = getQueryResultXML(queryString);
        if(queryXML == null || queryXML.indexOf("nrao:user") == -1) {
            log.error(ERROR_NO_USER_BY_ACCOUNT + " " + accountName);
            throw new LoginException(ERROR_NO_USER_BY_ACCOUNT + " " + accountName);
        }   
        return queryXML;
    }
    /**
     * Widens the int to long and delegates.
     */
    public String getUserXMLByGlobalId(int id) throws UserProviderException,
        LoginException {
        return getUserXMLByGlobalId(new Long(id).longValue());
    }
    public String getUserXMLByGlobalId(long id) throws UserProviderException,
        LoginException {
        String queryString = "userByGlobalId=" + id;
        log.debug("querying URL " + queryString);
        String queryXML = getQueryResultXML(queryString);
        if(queryXML == null || queryXML.indexOf("nrao:user") == -1) {
            log.error(ERROR_NO_USER_BY_GID + " " + id);
            throw new LoginException(ERROR_NO_USER_BY_GID + " " + id);
        }   
        return queryXML;
    }
    /**
     * Widens the int to long and delegates.
     */
    public String getUserXMLById(int id) throws UserProviderException, LoginException {
        return getUserXMLById(new Long(id).longValue());
    }
    public String getUserXMLById(long id) throws UserProviderException,
    LoginException {
        String queryString = "userById=" + id;
        log.debug("querying URL " + queryString);
        String queryXML = getQueryResultXML(queryString);
        if(queryXML == null || queryXML.indexOf("nrao:user") == -1) {
            log.error(ERROR_NO_USER_BY_ID + " " + id);
            throw new LoginException(ERROR_NO_USER_BY_ID + " " + id);
        }   
        return queryXML;
    }

    /**
     * Unlike the single-user lookups, no match gives an empty list rather than an exception.
     */
    public List<User> getUsersByGroupName(String groupName)
            throws UserProviderException, LoginException {
        return User.fromQuery(getQueryResult("usersByGroupEquals="
                + encode(groupName)));
    }

    /**
     * Logs in as the stored account with its stored password and returns that user.
     */
    public User login() throws UserProviderException, LoginException {
        return getUserByAccountName(casQueryAccount);
    }

    public User login(String accountName, String password)
            throws UserProviderException, LoginException {
        return getUserByAccountName(accountName, password);
    }

    /**
     * Affects only later calls, since each call reads the timeout when it builds its client.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Reads the body line by line and appends "\n" after each line, so line endings become "\n"
     * and a trailing newline is added. The platform default charset is used. A null stream yields
     * null, which getQueryResultXML treats as a failed login.
     */
    private String streamToString(InputStream inputStream) throws UserProviderException {
        
        StringBuilder result = new StringBuilder();
        BufferedReader reader = null;
        if (inputStream == null){
        	//this should never happen, but if it does...
        	return null;
        }
        
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));

            if(reader == null){
               System.err.println("Yoiks!");
            }

            String line = null;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }

            reader.close();

        } catch (Exception ex) {
            log.error("", ex);
            throw new UserProviderException(ex);
        }

        return result.toString();
    }
}
