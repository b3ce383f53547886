package tesla3.stubs;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;

/**
 * STAND-IN SETTING (not part of the apps): the setting of a run that points the apps' fixed
 * {@code https://….example} addresses at the tracking server's stand-in. Installed once per JVM as
 * java.net.URL's stream handler factory, it sends http and https to any {@code *.example} host to
 * 127.0.0.1:port and refuses every other host at once, so no run reaches outside the machine. The
 * port and the hosts made to fail are system properties, shared by every copy of this class (one per
 * Robolectric sandbox).
 */
public final class ExampleHosts {

    private static final String PORT = "tesla3.stub.port";
    private static final String DOWN = "tesla3.stub.down";
    private static final String INSTALLED = "tesla3.stub.installed";

    /** Made before the factory is set, so it keeps the JDK's own http handler. */
    private static final URL LOCAL_HTTP;

    static {
        try {
            LOCAL_HTTP = new URL("http://127.0.0.1/");
        } catch (MalformedURLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ExampleHosts() {
    }

    /** Points every *.example host at this port; no host is made to fail. */
    public static synchronized void install(int port) {
        System.setProperty(PORT, String.valueOf(port));
        System.setProperty(DOWN, "");
        if (System.getProperty(INSTALLED) == null) {
            URL.setURLStreamHandlerFactory(protocol ->
                    protocol.equals("http") || protocol.equals("https") ? new Handler(protocol) : null);
            System.setProperty(INSTALLED, "true");
        }
    }

    /** Connections to this host are refused from now on, as if it were down. */
    public static synchronized void fail(String host) {
        System.setProperty(DOWN, System.getProperty(DOWN, "") + "," + host);
    }

    private static final class Handler extends URLStreamHandler {
        private final String protocol;

        Handler(String protocol) {
            this.protocol = protocol;
        }

        @Override
        protected int getDefaultPort() {
            return protocol.equals("https") ? 443 : 80;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String host = url.getHost().toLowerCase();
            String port = System.getProperty(PORT);
            boolean down = Arrays.asList(System.getProperty(DOWN, "").split(",")).contains(host);
            if (port == null || !host.endsWith(".example") || down) {
                throw new ConnectException("refused by the stand-in's setting: " + host);
            }
            return new URL(LOCAL_HTTP, "http://127.0.0.1:" + port + url.getFile()).openConnection();
        }
    }
}
