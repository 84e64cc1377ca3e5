/*
 * Replacement for the statistics server that com.lanvirel.statistic posts its reports to
 * (XyContext.active_url, reg_url and login_url). It listens on a loopback port, which the JVM's
 * proxy setting (http.proxyHost, http.proxyPort) points the app's URLs at, keeps each form post
 * with its kind (active, reglog, loginlog) and fields, and answers a taken report with "200".
 * The passport's getuserinfo is served beside it by the Passport stand-in.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
	private final HttpServer	server;

	public StatsServer( int port ) throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		for ( final String kind : new String[] { "active", "reglog", "loginlog" } )
			server.createContext( "/market_mobile_" + kind + "_0.html", exchange -> take( kind, exchange ) );
		server.createContext( "/index.php", passport );
		server.start();
	}

	public void stop()
	{
		server.stop( 0 );
	}

	private void take( String kind, HttpExchange exchange ) throws IOException
	{
		boolean post = "POST".equals( exchange.getRequestMethod() );
		if ( post )
			reports.add( new Report( kind, fields( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) ) ) );
		reply( exchange, post ? 200 : 405, post ? "200" : "" );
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
