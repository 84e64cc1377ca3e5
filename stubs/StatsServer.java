/*
 * Replacement for the statistics server that com.lanvirel.statistic posts its reports to
 * (XyContext.active_url, reg_url and login_url). It listens on a loopback port, which the JVM's
 * proxy setting (https.proxyHost, https.proxyPort) points the app's https URLs at, and tunnels
 * each CONNECT to its own HTTPS server. That server's key and certificate are the keystore that
 * the build makes with keytool (stats.keystore), and the certificate is the one that
 * HttpsURLConnection trusts, as a device would trust the real server's. It keeps each form post
 * with its kind (active, reglog, loginlog) and fields, and answers a taken report with "200".
 * The passport's getuserinfo is served beside it by the Passport stand-in.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StatsServer
{
	public static class Report
	{
		public final String					kind;
		public final Map< String, String >	fields;

		Report( String kind, Map< String, String > fields )
		{
			this.kind = kind;
			this.fields = fields;
		}

		public String toString()
		{
			return kind + " " + fields;
		}
	}

	public final List< Report >	reports		= new CopyOnWriteArrayList< Report >();
	public final Passport		passport	= new Passport();
	private final HttpsServer	server;
	private final ServerSocket	proxy;

	public StatsServer( int port ) throws Exception
	{
		char[] password = "stats-stub".toCharArray();
		KeyStore keys = KeyStore.getInstance( "PKCS12" );
		try ( InputStream in = new FileInputStream( System.getProperty( "stats.keystore" ) ) )
		{
			keys.load( in, password );
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		keyManagers.init( keys, password );
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		trustManagers.init( keys );
		SSLContext tls = SSLContext.getInstance( "TLS" );
		tls.init( keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null );
		HttpsURLConnection.setDefaultSSLSocketFactory( tls.getSocketFactory() );
		server = HttpsServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.setHttpsConfigurator( new HttpsConfigurator( tls ) );
		for ( final String kind : new String[] { "active", "reglog", "loginlog" } )
			server.createContext( "/market_mobile_" + kind + "_0.html", exchange -> take( kind, exchange ) );
		server.createContext( "/index.php", passport );
		server.start();
		proxy = new ServerSocket( port, 0, InetAddress.getLoopbackAddress() );
		new Thread( this::tunnel ).start();
	}

	public void stop() throws IOException
	{
		proxy.close();
		server.stop( 0 );
	}

	/** Takes each CONNECT, whose head ends with an empty line, and joins it to the HTTPS server. */
	private void tunnel()
	{
		try
		{
			while ( true )
			{
				Socket client = proxy.accept();
				InputStream head = client.getInputStream();
				for ( int last = 0, c; last != 0x0d0a0d0a && ( c = head.read() ) != -1; )
					last = last << 8 | c;
				client.getOutputStream().write( "HTTP/1.1 200 Connection established\r\n\r\n".getBytes( StandardCharsets.US_ASCII ) );
				Socket https = new Socket( InetAddress.getLoopbackAddress(), server.getAddress().getPort() );
				pipe( client, https );
				pipe( https, client );
			}
		}
		catch ( IOException e )
		{
			// The proxy socket is closed: the replacement has stopped.
		}
	}

	private static void pipe( Socket from, Socket to )
	{
		new Thread( () -> {
			try
			{
				from.getInputStream().transferTo( to.getOutputStream() );
				to.shutdownOutput();
			}
			catch ( IOException e )
			{
				// Either end has closed the connection.
			}
		} ).start();
	}

	private void take( String kind, HttpExchange exchange ) throws IOException
	{
		reports.add( new Report( kind, fields( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) ) ) );
		reply( exchange, 200, "200" );
	}

	static Map< String, String > fields( String form )
	{
		Map< String, String > fields = new LinkedHashMap< String, String >();
		for ( String pair : form.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			if ( eq > 0 )
				fields.put( pair.substring( 0, eq ), URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
		}
		return fields;
	}

	static void reply( HttpExchange exchange, int status, String body ) throws IOException
	{
		byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( status, bytes.length );
		OutputStream out = exchange.getResponseBody();
		out.write( bytes );
		out.close();
	}
}
