/*
 * Stand-in for the passport's sign-in service, of which the app asks only getuserinfo
 * (index.php?action=getuserinfo&access_token=...). It knows the accounts that are added to it
 * and answers the JSON object with userid and username that Net.getJson reads for a known
 * token, and 404 for any other.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Passport implements HttpHandler
{
	private final Map< String, JSONObject >	users	= new ConcurrentHashMap< String, JSONObject >();

	public void add( String token, String userid, String username ) throws Exception
	{
		users.put( token, new JSONObject().put( "userid", userid ).put( "username", username ) );
	}

	public void handle( HttpExchange exchange ) throws IOException
	{
		Map< String, String > query = StatsServer.fields( String.valueOf( exchange.getRequestURI().getRawQuery() ) );
		JSONObject user = "getuserinfo".equals( query.get( "action" ) ) ? users.get( String.valueOf( query.get( "access_token" ) ) ) : null;
		StatsServer.reply( exchange, user == null ? 404 : 200, user == null ? "{}" : user.toString() );
	}
}
