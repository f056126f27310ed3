// Part of the stand-ins of stubs/: the TCP listener they share, on 127.0.0.1, a thread for each connection.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Binds 127.0.0.1:port (0 = any free port); once started, accepts until closed and runs
 * serve(socket) for each connection on its own thread, closing the socket when serve returns.
 * close() ends the listener and every open connection.
 */
abstract class Listener
{
	final ServerSocket server;
	final ArrayList<Socket> clients = new ArrayList<Socket>();
	volatile boolean running = true;

	Listener(int port) throws IOException
	{
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Serves one connection until it ends. */
	abstract void serve(Socket s);

	/** Starts accepting; the subclass calls it once its own fields are set. */
	final void start(final String name)
	{
		Thread t = new Thread(name + "-accept")
		{
			@Override
			public void run()
			{
				acceptLoop(name);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close()
	{
		running = false;
		closeQuietly(server);
		synchronized(clients)
		{
			for(int i = 0; i < clients.size(); i++)
			{
				closeQuietly(clients.get(i));
			}
			clients.clear();
		}
	}

	void acceptLoop(String name)
	{
		while(running)
		{
			final Socket s;
			try
			{
				s = server.accept();
			}
			catch(IOException e)
			{
				break;
			}
			synchronized(clients)
			{
				if(!running)
				{
					closeQuietly(s);
					break;
				}
				clients.add(s);
			}
			Thread t = new Thread(name + "-conn")
			{
				@Override
				public void run()
				{
					try
					{
						serve(s);
					}
					finally
					{
						closeQuietly(s);
						synchronized(clients)
						{
							clients.remove(s);
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	static void closeQuietly(java.io.Closeable c)
	{
		try
		{
			c.close();
		}
		catch(IOException e)
		{
		}
	}

	/** A stand-in's main: waits on s until the thread is interrupted, so that the server runs until the process ends. */
	static void waitForever(Object s)
	{
		synchronized(s)
		{
			while(true)
			{
				try
				{
					s.wait();
				}
				catch(InterruptedException e)
				{
					break;
				}
			}
		}
	}
}
