/*
 * Base thread for HTTP connections, holding a DefaultHttpClient, an optional proxy host and the
 * owning service; each subclass decides how the proxy is set and removed.
 */
package cn.torribex.net.connect;

import cn.torribex.service.TorribexService;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpConn extends Thread
{
	protected DefaultHttpClient mHttpclient = new DefaultHttpClient();
	protected HttpHost mProxy = null;

	//The service's context
	protected TorribexService mService = null;
	
	protected HttpConn(TorribexService ct)
	{
		super();
		mService = ct;
	}
	
	public abstract void setProxy();
	public abstract void removeProxy();
}
