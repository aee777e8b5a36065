/*
 * Runs one TCP session to the push server on the thread that calls run, and reconnects after each
 * failure until stop. After connecting, the server's first 8 bytes are kept as a cookie. From then
 * on every message each way is a frame: a 4-byte little-endian header (body length as unsigned
 * short, command byte, sequence byte) and a body in the default charset. Other threads queue
 * frames through sendMessage into a shared send buffer that the loop flushes when the channel is
 * writable. Received frames are parsed one at a time, and a SUCCESS or FAILED reply is matched to
 * its request by sequence number and reported to the PushListener on the session thread.
 */
package cn.fensadex.service;

import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.utility.DeviceInfo;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushSession implements Runnable
{
    /**
     * Session thread; sendMessage compares against it to choose between changing interest ops
     * directly and waking the selector.
     */
    private Thread                  _currentThread;
    private volatile boolean        _stopped = false;
    /**
     * Null while not connected; sendMessage drops messages in that state.
     */
    private SelectionKey            _selectionKey;
    private SocketChannel           _channel;

    /**
     * Package to version, sent whole in each subscribe; registering a package again replaces its
     * version.
     */
    private Map<String, String>     _services = new HashMap<String, String>(); // key: service, value: version
    private Charset                 charset = Charset.defaultCharset();

    private PushListener            _pushListener = null;  // Listener from extern
    private String                  _host = null;
    private int                     _port = 0;
    private ByteBuffer              _sendBuffer;
    private ByteBuffer              _readBuffer;

    /**
     * Sequence of the last queued frame, cycling 1 to 255, then 0.
     */
    private int                     sequence = 0;
    /**
     * Command sent under each sequence value, so a reply's sequence finds the request it answers;
     * zeroed on each reconnect.
     */
    protected byte[]                _commands = new byte[256];
    /**
     * Eight bytes the server sends first; non-null means the handshake is done and frames may be
     * exchanged.
     */
    protected byte[]                _cookie = null;

    /**
     * Five minutes: a quiet select of this length leads to an IDLE keep-alive.
     */
    public final long               SELECT_TIMEOUT = 300000;

    public final byte               IDLE = 0;
    public final byte               SUCCESS = 1;
    public final byte               FAILED = 2;
    public final byte               MESSAGE = 3;

    public final byte               ONLINE = 8;  // devid,model,type,brand,osver,langid
    public final byte               SUBSCRIBE = 9;
    public final byte               REPORT = 10;


    public PushSession(String host, int port)
    {
        _host = host;
        _port = port;
        // Both buffers start at 8192 bytes; sendMessage and the read path enlarge them when a
        // frame needs more.
        _sendBuffer = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        _readBuffer = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
    }

    //
    // service: package name
    // version: the version of app
    //
    public void registService(String service, String version)
    {
        _services.put(service, version);
    }

    public void setPushListener(PushListener listener)
    {
        _pushListener = listener;
    }

    /**
     * True from the moment a connect starts, not only after the handshake.
     */
    public boolean isConnected()
    {
        return (_channel != null);
    }

    public void stop()
    {
        // run checks the flag only before each new connection, so the thread exits after the
        // current connection ends and onError returns; the interrupt can cut short a sleep or
        // select on the way.
        _stopped = true;
        if (_currentThread != null)
            _currentThread.interrupt();
    }

    //
    // for keep connect
    //
    public void idle()
    {
        // Does nothing before the handshake; the run loop itself queues IDLE after a quiet select.
        if (_cookie != null)
            sendMessage(IDLE, null);
    }

    //
    // devid,model,type,brand,osver,langid
    //
    public void deviceOnline(DeviceInfo device)
    {
        // Builds the ONLINE body as a JSON object of six string fields from device.
        StringBuilder sb = new StringBuilder(256);
        sb.append("{\"devid\":\"").append(device.getDevid());
        sb.append("\", \"type\":\"").append(device.getType());
        sb.append("\", \"model\":\"").append(device.getModel());
        sb.append("\", \"brand\":\"").append(device.getBrand());
        sb.append("\", \"osver\":\"").append(device.getOsver());
        sb.append("\", \"langid\":\"").append(device.getLangid());
        sb.append("\"}");
        sendMessage(ONLINE, sb.toString());
    }

    public void deviceSubscribe(String devid)
    {
        // With no registered service nothing is sent, so onSubscribed is not called.
        if (_services.size() < 1)
            return;

        StringBuilder sb = new StringBuilder(256);
        sb.append("{\"devid\":\"").append(devid);
        sb.append("\", \"items\":[");

        boolean first = true;
        Set<Map.Entry<String, String>> entries = _services.entrySet();
        for (Map.Entry<String, String> entry: entries)
        {
            // Commas go only between items, e.g. two services give items [{service,
            // version},{service, version}].
            if (first)
                first = false;
            else
                sb.append(',');
            sb.append("{\"service\":\"").append(entry.getKey());
            sb.append("\", \"version\":\"").append(entry.getValue());
            sb.append("\"}");
        }
        sb.append("]}");
        sendMessage(SUBSCRIBE, sb.toString());
    }

    public void deviceReport(String devid)
    {
        sendMessage(REPORT, null);
    }

    public String cmdToString(byte cmd)
    {
        return (cmd == IDLE) ? "IDLE" : ((cmd == SUCCESS) ? "SUCCESS" : ((cmd == FAILED) ? "FAILED" :
            ((cmd == MESSAGE) ? "MESSAGE" : ((cmd == ONLINE) ? "ONLINE" : ((cmd == SUBSCRIBE) ? "SUBSCRIBE" : ((cmd == REPORT) ? "REPORT" : "UNKNOWN"))))));
    }

    protected void sendMessage(byte cmd, String msg)
    {
        // Before a connection registers its key, and after it drops, the message is discarded
        // rather than queued.
        if (_selectionKey == null)
            return;

        // Lock shared with the flush in run, so a frame is never half-appended when the buffer is
        // written out.
        synchronized (_sendBuffer)
        {
            // total is the bytes already queued plus this frame: 4 header bytes and the encoded
            // body.
            int total = _sendBuffer.position();
            byte[] data = null;

            total += 4;
            if (msg != null && msg.length() > 0)
            {
                data = msg.getBytes(charset);
                total += data.length;
            }

            // Grows by copying the queued bytes into a buffer of twice the capacity; e.g. 8000
            // queued plus a 300-byte body gives 8304, over 8192, and moves to 16384.
            if (total > _sendBuffer.limit())
            {
                _sendBuffer.limit(_sendBuffer.position());
                _sendBuffer.rewind();
                ByteBuffer temp = ByteBuffer.allocate(_sendBuffer.capacity() << 1).order(ByteOrder.LITTLE_ENDIAN);
                temp.put(_sendBuffer);
                _sendBuffer.clear();
                _sendBuffer = temp;
            }

            // Advanced before use, so the first frame carries 1 and 255 is followed by 0.
            if (++sequence == 256)
                sequence = 0;
            // A null or empty body gives a header-only frame with length 0.
            if (data == null || data.length == 0)
            {
                _sendBuffer.putShort((short)0);
                _sendBuffer.put(cmd); //cmd
                _sendBuffer.put((byte)sequence); //sequence
            }
            else
            {
                // The length field holds 0 to 65535 bytes, as the reader decodes it unsigned.
                _sendBuffer.putShort((short)data.length);
                _sendBuffer.put(cmd); //cmd
                _sendBuffer.put((byte)sequence); //sequence
                _sendBuffer.put(data);
            }
            // Remembered so onResponse can map a reply with this sequence back to its command.
            _commands[sequence] = cmd;

            StringBuilder sb = new StringBuilder(32);
            sb.append(">> ").append(cmdToString(cmd));
            sb.append("(seq:"+sequence+") ").append(msg);
            CommonTool.log(Log.INFO, sb.toString());

            // Only the session thread sets interest ops here. Another thread wakes the selector,
            // and the loop's quiet-select path then sets write interest (the cookie is set) and
            // skips IDLE because this frame is pending.
            if ((_selectionKey.interestOps()&SelectionKey.OP_WRITE) == 0)
            {
                if (Thread.currentThread() == _currentThread)
                    _selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                else
                    _selectionKey.selector().wakeup();
            }
        }
    }

    // the 4-byte header plus the body length it starts with, a little-endian unsigned short
    private int frameLength()
    {
        // e.g. header bytes 0x2C 0x01 give 4 + 44 + 256 = 304.
        return 4 + (_readBuffer.get(0) & 0xFF) + 0x100 * (_readBuffer.get(1) & 0xFF);
    }

    protected void onResponse(byte cmd, byte seq, String msg)
        throws Exception
    {
        // A batch is acknowledged by queuing SUCCESS with the next local sequence before parsing,
        // so a body that fails to parse is still acknowledged.
        if (cmd == MESSAGE)
        {
            sendMessage(SUCCESS, null);
            try
            {
                String service, crdate, content;
                // The body is a JSON array of objects; a parse error stops at that item, after
                // earlier items were already delivered.
                JSONArray arr = new JSONArray(msg);
                for (int i=0; i<arr.length(); i++)
                {
                    JSONObject json = arr.getJSONObject(i);
                    int msgId = json.optInt("msgid");
                    // isNull covers both a missing key and a JSON null, so either reaches onNotice
                    // as Java null; content defaults to an empty string.
                    service = json.isNull("service") ? null : json.optString("service");
                    crdate = json.isNull("crdate") ? null : json.optString("crdate");
                    content = json.optString("content");
                    _pushListener.onNotice(service, content, crdate, msgId);
                }
            }
            catch (Exception ex)
            { } // no-json
            return;
        }
        else if (cmd == SUCCESS || cmd == FAILED)
        {
            boolean success = (cmd == SUCCESS);
            // The byte is signed, so the mask turns e.g. -56 into index 200; a sequence never sent
            // maps to 0, which matches no branch below.
            cmd = _commands[seq&0xFF];

            if (cmd == ONLINE)
                _pushListener.onOnlined(success);
            else if (cmd == SUBSCRIBE)
                _pushListener.onSubscribed(success);
            else if (cmd == REPORT)
                _pushListener.onReported(success);
        }
    }

    @Override
    public void run()
    {
        // Stored so sendMessage and stop can recognise or reach the session thread.
        _currentThread = Thread.currentThread();

        while (!_stopped)
        {
            boolean connect_error = false;
            Selector selector = null;

            try
            {
                // connect to host
                CommonTool.log(Log.INFO, "connection: "+_host);

                _channel = SocketChannel.open();
                selector = Selector.open();
                _channel.configureBlocking(false);
                // Non-blocking connect; finishConnect is then polled once a second, and the tenth
                // failed poll, about nine seconds in, throws ConnectException.
                _channel.connect(new InetSocketAddress(_host, _port));

                int count = 0;
                _cookie = null;
                while (!_channel.finishConnect())
                {
                    if (++count == 10)
                        throw new ConnectException("Connection failed");
                    Thread.sleep(1000);
                }
                if (!_channel.isConnected())
                    throw new ConnectException("Connection failed");

                // Only read interest until the cookie arrives, so nothing is flushed before the
                // handshake.
                _selectionKey = _channel.register(selector, SelectionKey.OP_READ);

                while (true)
                {
                    // Clearing the set makes the next select replace the key's ready ops instead
                    // of adding to the old ones.
                    selector.selectedKeys().clear();
                    // a whole frame left from the last read is handled without waiting
                    boolean framed = _readBuffer.position() >= frameLength();
                    count = framed ? selector.selectNow() : selector.select(SELECT_TIMEOUT);
                    // A timeout or a wakeup from sendMessage lands here. After the handshake it
                    // sets write interest and queues IDLE only when nothing is pending, so a quiet
                    // link sends a keep-alive about every five minutes.
                    if (count == 0 && !framed)
                    {
                        Thread.sleep(1000);
                        if (_cookie != null)
                        {
                            _selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                            if (_sendBuffer.position() == 0)
                                sendMessage(IDLE, null);
                        }
                        continue;
                    }

                    //Device Online
                    if (_cookie == null)
                    {
                        CommonTool.log(Log.INFO, "_cookie == null");
                        // The first 8 bytes from the server are the cookie; bytes after them stay
                        // in the buffer as the start of the first frame.
                        count = _channel.read(_readBuffer);
                        if (count < 0)
                            throw new SocketException("channel connect failed");
                        if (_readBuffer.position() >= 8)
                        {
                            _readBuffer.flip();
                            _cookie = new byte[8];
                            _readBuffer.get(_cookie);
                            _readBuffer.compact();

                            // onConnected runs on this thread and queues ONLINE or SUBSCRIBE,
                            // which the write interest then flushes.
                            _selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                            _pushListener.onConnected();
                        }
                    }
                    else if (framed || _selectionKey.isReadable())
                    {
                        CommonTool.log(Log.INFO, "_selectionKey.isReadable()");

                        int bytes;
                        // -1 means the server closed, which ends this connection through the catch
                        // below.
                        count = _channel.read(_readBuffer); // return count
                        if (count < 0)
                            throw new SocketException("channel read failed");

                        count = _readBuffer.position();
                        if (count < 4)
                        {
                            CommonTool.log(Log.WARN, "count < 4");
                            continue;
                        }
                        bytes = frameLength();
                        // A frame longer than the buffer gets a new buffer of exactly its length,
                        // holding the bytes read so far.
                        if (bytes > _readBuffer.capacity())
                        {
                            _readBuffer.flip();
                            ByteBuffer temp = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
                            temp.put(_readBuffer);
                            _readBuffer = temp;
                        }
                        // Partial frame: wait for more data, since framed stays false until it is
                        // complete.
                        if (count < bytes)
                        {
                            CommonTool.log(Log.INFO, "count < bytes: "+count+" "+bytes);
                            continue;
                        }

                        String msg = null;
                        // Parses exactly one frame; any further frames stay buffered after compact
                        // and are taken on later turns through selectNow.
                        _readBuffer.flip();
                        count = _readBuffer.getShort() & 0xFFFF; // length
                        byte cmd = _readBuffer.get(); // cmd
                        byte seq = _readBuffer.get(); // sequence
                        if (count == 0)
                        {
                            msg = "";
                        }
                        else
                        {
                            byte[] data = new byte[count];
                            _readBuffer.get(data);
                            msg = new String(data, charset);
                        }
                        _readBuffer.compact(); // keeps the bytes of the next frame

                        StringBuilder sb = new StringBuilder(64);
                        sb.append("<< ").append(cmdToString(cmd));
                        sb.append("(seq:"+seq+") ").append(msg);
                        CommonTool.log(Log.INFO, sb.toString());

                        onResponse(cmd, seq, msg);
                    }
                    else if (_selectionKey.isWritable())
                    {
                        CommonTool.log(Log.INFO, "_selectionKey.isWritable()");
                        // Write interest is dropped first and restored only if bytes remain, so
                        // the selector stops reporting writable once the queue is empty.
                        _selectionKey.interestOps(SelectionKey.OP_READ);
                        if (_sendBuffer.position() != 0)
                        {
                            synchronized(_sendBuffer)
                            {
                                _sendBuffer.flip();
                                _channel.write(_sendBuffer);
                                _sendBuffer.compact(); // what was not sent goes next time
                                if (_sendBuffer.position() != 0)
                                    _selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                            }
                        }
                    }
                }
            }
            catch (ConnectException ex)
            {
                // Connect failures make onError start its backoff at 60 s instead of 6 s.
                connect_error = true;
                CommonTool.log(Log.WARN, ex.getMessage());
            }
            catch (SocketTimeoutException ex)
            {
                // A timeout whose message starts with "connect" also counts as a connect failure.
                if (ex.getMessage().startsWith("connect"))
                    connect_error = true;
                CommonTool.log(Log.WARN, ex.getMessage());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Runs after every way out of the loop; selector is null if opening the channel
            // failed, and that close error is ignored.
            try
            { _channel.close(); }
            catch (Exception ex)
            { }
            try
            { selector.close(); }
            catch (Exception ex)
            { }

            // clear session
            _channel = null;
            // Zeroing means a late reply with an old sequence matches nothing. The send buffer is
            // left as is, so frames queued earlier go out after the next handshake.
            for (int i=0; i<_commands.length; i++)
                _commands[i] = 0;
            _cookie = null;
            // A null key makes sendMessage drop messages until the next connection registers.
            _selectionKey = null;
            _readBuffer.clear();

            // Called on this thread, which sleeps there before the next connect attempt.
            _pushListener.onError(connect_error);
        }
    }
}
