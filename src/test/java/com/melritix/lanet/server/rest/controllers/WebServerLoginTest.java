/*
 * Starts an embedded Jetty server on a free loopback port, serving the web resource folder with a
 * Jersey servlet under /data, then walks through a browser session with a cookie-keeping HTTP
 * client. An unauthenticated report request is redirected to the login form, and a form login
 * lands on the report list. A stored static report page is then served, and after logout the same
 * request goes back to the login form. Last, a login posted from the root page greets the user.
 * Users come from the shared RestApiFixture.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.tech.reporting.ReportNameListPage;
import com.melritix.lanet.server.web.configuration.LiveActionBinder;
import com.melritix.lanet.server.websecurity.LoginResource;
import com.melritix.lanet.server.websecurity.LogoutResource;
import com.melritix.lanet.server.websecurity.RootResource;

import java.io.File;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web server's pages as HttpServerBundleActivator serves them: the shipped LiveActionWebServer
 * folder (its WEB-INF/web.xml and login.htm) and the Jersey pages under /data, with the server's
 * users of RestApiFixture behind WebRealm.
 */
class WebServerLoginTest {

    @Test
    void aWebUserLogsInSeesTheReportListAndAReportAndLogsOut(@TempDir File appData) throws Exception {
        // The fixture supplies the user store the web realm checks; the admin user added below is
        // the one that logs in.
        RestApiFixture api = RestApiFixture.get();
        api.addUser("wendy", Role.ADMIN, "Wendy-pw1");

        // The resource root is the grandparent of the login page on the test classpath, that is,
        // the folder holding the web server folder, which becomes the app resource directory.
        File resources = new File(WebServerLoginTest.class.getResource("/LiveActionWebServer/login.htm").toURI()).getParentFile().getParentFile();
        FileLocations fileLocations = new FileLocationsImpl(appData, appData, resources);
        // The report sits under the app data directory with its date folder written as
        // year_month_day. The test later reaches it at a /data/reports path where year, month and
        // day are separate segments.
        File report = new File(appData, "web_legacy/static_reports/qos/2024_5_6/Top_Talkers");
        report.mkdirs();
        Files.writeString(new File(report, "index.html").toPath(), "<html>top talkers report</html>");

        WebAppContext context = new WebAppContext();
        context.setResourceBase(fileLocations.getAppResourceDir() + "/LiveActionWebServer");
        // Parent loader priority makes the web app load classes from the test classpath first
        // instead of from its own WEB-INF.
        context.setParentLoaderPriority(true);
        // Jersey scans the web package for resources and also registers the root, login and logout
        // resources. A binder supplies the file locations and a FreeMarker configuration whose
        // templates load relative to ReportNameListPage.
        ResourceConfig config = new ResourceConfig()
                .packages("com.melritix.lanet.server.web")
                .register(RootResource.class)
                .register(LoginResource.class)
                .register(LogoutResource.class)
                .register(new LiveActionBinder(fileLocations, FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates"), true));
        // Only paths under /data reach Jersey; other requests are handled as the web app's own
        // web.xml in the resource base configures them.
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/data/*");
        // Port 0 lets the system pick a free port, which is read back from the first connector
        // once the server has started.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(context);
        server.start();
        try {
            String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // The cookie manager keeps the session cookie across requests. NORMAL follows every
            // redirect except one from HTTPS to HTTP, so each response below is the final page
            // after redirects.
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();

            HttpResponse<String> loginPage = browser.send(HttpRequest.newBuilder(URI.create(base + "/data/reports/qos/2024/5/6")).build(), HttpResponse.BodyHandlers.ofString());
            // The response URI is the one after redirects, so a path under /data/auth/login shows
            // the protected request was sent to the login page.
            assertTrue(loginPage.uri().getPath().startsWith("/data/auth/login"), loginPage.uri().toString());
            assertTrue(loginPage.body().contains("name=\"password\""), loginPage.body());

            // The form login is posted straight to the login path; after its redirects the client
            // must land on the report list, which names the user and links the report folder.
            HttpResponse<String> list = browser.send(HttpRequest.newBuilder(URI.create(base + "/data/auth/login"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("username=wendy&password=Wendy-pw1")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, list.statusCode(), list.body());
            assertTrue(list.body().contains("logged in as wendy"), list.body());
            assertTrue(list.body().contains("/data/reports/qos/2024/5/6/Top_Talkers/"), list.body());

            // With the session cookie set, the report's index.html comes back with exactly the
            // text written above.
            HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(base + "/data/reports/qos/2024/5/6/Top_Talkers/")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertEquals("<html>top talkers report</html>", page.body());

            // Logout is reached through the link on the list page. Afterwards, the same report
            // request must go to the login page again, showing the session cookie no longer
            // authenticates.
            assertTrue(list.body().contains("<a href='/data/logout'>"), list.body());
            HttpResponse<String> loggedOut = browser.send(HttpRequest.newBuilder(URI.create(base + "/data/logout")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, loggedOut.statusCode(), loggedOut.uri().toString());
            assertTrue(loggedOut.body().contains("url=/data/"), loggedOut.body());
            HttpResponse<String> again = browser.send(HttpRequest.newBuilder(URI.create(base + "/data/reports/qos/2024/5/6")).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(again.uri().getPath().startsWith("/data/auth/login"), again.uri().toString());

            // the root page's form posts back to the page's own URL, also when it was opened as /data
            HttpResponse<String> root = browser.send(HttpRequest.newBuilder(URI.create(base + "/data")).build(), HttpResponse.BodyHandlers.ofString());
            // root.uri() is the URL after any redirect of /data, so the form goes to the address
            // the root page actually ended up at.
            HttpResponse<String> rootLogin = browser.send(HttpRequest.newBuilder(root.uri())
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("username=wendy&password=Wendy-pw1")).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(rootLogin.body().contains("<b>wendy</b> logged in"), rootLogin.body());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
