/*
 * Runs a loopback-only MongoDB wire protocol server. start binds the socket and starts a daemon
 * accept thread, which hands each client socket to a cached pool of daemon workers. Each worker
 * keeps one MongoContext and one operation factory for its whole connection: it reads
 * length-prefixed little-endian messages, executes them through the context and writes the
 * serialized replies. close sets the volatile stopping flag, which is passed to every execution
 * and silences error logging during shutdown.
 */
package oracle.ml;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The MongoDB wire protocol listener: accepts connections on 127.0.0.1
 * and runs each message through the connection's MongoContext.
 */
public final class MongoListener implements Closeable
{
  static final Logger LOG = Logger.getLogger(MongoListener.class.getName());

  private final ServerSocket socket;
  private final MongoSharedServices shared;
  /**
   * Daemon threads, so open client connections do not keep the JVM running.
   */
  private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "mongo-connection");
    t.setDaemon(true);
    return t;
  });
  private volatile boolean stopping;

  private MongoListener(ServerSocket socket, MongoSharedServices shared)
  {
    this.socket = socket;
    this.shared = shared;
  }

  /**
   * Starts the listener on 127.0.0.1 at the port of the setting
   * {@value MongoConfiguration#PORT} (27017 unless set), over the pool.
   */
  public static MongoListener start(Map<String, String> settings, DataSource pool) throws IOException
  {
    MongoConfiguration conf = new MongoConfiguration(settings);
    ServerSocket socket = new ServerSocket();
    // Bound to the loopback address only; port 0 takes a free port, which getPort then reports.
    socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), conf.getPort()));
    MongoListener listener = new MongoListener(socket, new MongoSharedServices(conf, pool));
    Thread accept = new Thread(listener::accept, "mongo-listener");
    accept.setDaemon(true);
    accept.start();
    return listener;
  }

  public int getPort()
  {
    return socket.getLocalPort();
  }

  private void accept()
  {
    // Ends when close closes the socket; the accept that this interrupts throws, and the warning
    // is skipped because the socket is already closed.
    while (!socket.isClosed())
    {
      try
      {
        Socket client = socket.accept();
        workers.execute(() -> serve(client));
      }
      catch (IOException e)
      {
        if (!socket.isClosed())
          LOG.warning(e.getMessage());
      }
    }
  }

  /** Reads messages (int32 LE length, then the rest) and writes the replies until the client leaves. */
  private void serve(Socket client)
  {
    // One context per connection, closed in the finally block however the loop ends.
    MongoContext ctx = new MongoContext(shared, new MongoStats());
    ctx.setClientInfo(client.getInetAddress().getHostAddress(), client.getPort(), -1);
    MongoOpFactory factory = new MongoOpFactory();
    try (Socket s = client)
    {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      byte[] len = new byte[4];
      while (true)
      {
        try
        {
          // A clean EOF before a new length ends the session, while an EOF inside a body
          // propagates to the outer catch.
          in.readFully(len);
        }
        catch (EOFException e)
        {
          break;
        }
        int size = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // The length counts its own 4 bytes, so a size of 100 reads 96 more; below the 16-byte
        // header or above 48 MiB the connection is dropped.
        if (size < MongoOp.HEADER_SIZE || size > 48 * 1024 * 1024)
          break;
        byte[] body = new byte[size - 4];
        in.readFully(body);
        ByteBuffer buf = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        MongoOp op = factory.readOperation(buf);
        // a request with moreToCome gets no reply
        boolean noReply = op instanceof MongoOpMsg && ((MongoOpMsg) op).hasMoreToCome();
        MongoOp res = ctx.execute(op, stopping);
        if (res != null && !noReply)
        {
          // The buffer is sized from res.size() and only the bytes serialize wrote, up to its
          // position, are sent.
          ByteBuffer reply = ByteBuffer.allocate(res.size()).order(ByteOrder.LITTLE_ENDIAN);
          res.serialize(reply);
          out.write(reply.array(), 0, reply.position());
          out.flush();
        }
      }
    }
    catch (Exception e)
    {
      if (!stopping && LOG.isLoggable(Level.FINE))
        LOG.fine(MongoServer.renderException(e));
    }
    finally
    {
      ctx.close();
    }
  }

  @Override
  public void close() throws IOException
  {
    // The flag is set before the socket closes so the accept thread and workers see it;
    // shutdownNow then interrupts the workers.
    stopping = true;
    socket.close();
    workers.shutdownNow();
  }
}
