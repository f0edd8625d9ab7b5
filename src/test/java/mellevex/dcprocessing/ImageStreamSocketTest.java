/*
 * Drives ImageStreamSocket as a viewer would. It opens the socket on a Session built with
 * java.lang.reflect.Proxy and sends text commands through onMessage. Everything the endpoint sends
 * is collected in m_got, in order. The tests read that queue with next() and check the protocol.
 * One test checks table requests streamed in chunks with R headers, W and EI replies and the
 * streamer log. Another checks metric probing, another the benchmark exchange, and one checks the
 * limit of eight connector slots. open() and close() bracket each test with onOpen and onClose.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The viewer's side of the image stream, played through a stand-in WebSocket session that keeps
 * what the endpoint sends.
 */
public class ImageStreamSocketTest
{
    private static final String STUDY = "1.2.826.12.stream";
    /**
     * The proxy's send calls fill this queue, and the test thread drains it. Its blocking poll is
     * what lets next() wait.
     */
    private final LinkedBlockingQueue<Object> m_got = new LinkedBlockingQueue<Object>();
    private ImageStreamSocket m_socket;

    @Before
    public void open()
    {
        // The LOG folder must exist for streamer.log, which the table test reads.
        new File(IMEnvBase.getEnv("LOG")).mkdirs();
        RepositoryHandler.createLocation(RepositoryHandler.CACHE, STUDY, true);
        RepositoryHandler.createLocation(RepositoryHandler.DATA, STUDY, true);
        // The first argument of every send call is recorded. A ByteBuffer is copied out from its
        // position to its limit, so assertArrayEquals can compare plain arrays. Text goes in as it
        // is.
        RemoteEndpoint.Basic basic = (RemoteEndpoint.Basic) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RemoteEndpoint.Basic.class }, (p, m, a) -> {
                    if (a[0] instanceof ByteBuffer)
                    {
                        ByteBuffer b = (ByteBuffer) a[0];
                        byte[] d = new byte[b.remaining()];
                        b.get(d);
                        m_got.add(d);
                    }
                    else
                        m_got.add(a[0]);
                    return null;
                });
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("javax.websocket.endpoint.remoteAddress", new InetSocketAddress("127.0.0.1", 40000));
        // getId gives "s1" and getUserProperties gives the map. Every other Session method,
        // getBasicRemote among them, returns the recording endpoint.
        Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
                (p, m, a) -> m.getName().equals("getId") ? "s1" : m.getName().equals("getUserProperties") ? props : basic);
        m_socket = new ImageStreamSocket();
        m_socket.onOpen(session);
    }

    @After
    public void close()
    {
        m_socket.onClose();
    }

    private Object next() throws InterruptedException
    {
        // Waits up to 20 seconds, so a missing reply fails the test instead of hanging it.
        Object o = m_got.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing came", o);
        return o;
    }

    @Test
    public void tableStreamsFilesWaitsForMissingImageAndEnds() throws Exception
    {
        String cache = RepositoryHandler.getLocation(RepositoryHandler.CACHE, STUDY);
        String data = RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY);
        byte[] a = new byte[10000];
        byte[] b = new byte[5000];
        new Random().nextBytes(a);
        new Random().nextBytes(b);
        Files.write(new File(cache, "a.bin").toPath(), a);
        Files.write(new File(cache, "b.bin").toPath(), b);
        // a 2x2 image, drawn into the cache by Frame when the viewer asks for img_1.jpg
        Helper.writeTextFile(data + "/img.dump", "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.3]\n"
                + "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n"
                + "(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0\n(7fe0,0010) OB 00\\40\\80\\ff\n");
        // dump2dcm turns the text dump into the DICOM file img in the study's data folder. It must
        // exit with 0.
        assertEquals(0, Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dump2dcm", data + "/img.dump", data + "/img" }, null).getExitCode());

        // The S command selects the study, and the reply "Strue" confirms it.
        m_socket.onMessage("S" + STUDY);
        assertEquals("Strue", next());
        // Rows are separated by ':' and fields by ';', with the file name in the fourth field. Row
        // 1 points two folders up, out of the cache.
        m_socket.onMessage("T7:1;-1;0;../../b.bin;0;-1:0;-1;0;a.bin;0;-1:2;-1;0;b.bin;0;-1:3;-1;0;img_1.jpg;0;-1:4;-1;0;gone_1.jpg;0;-1");

        Map<String, ByteArrayOutputStream> rows = new HashMap<String, ByteArrayOutputStream>();
        String order = "";
        String header = null;
        Object o;
        while (!"D7".equals(o = next()))
        {
            if (o instanceof byte[])
            {
                // the bytes of the R header before them
                String[] h = header.substring(1).split(";");
                assertEquals("7", h[0]);
                // h[4] is the length of the chunk that follows. h[3] must equal the bytes already
                // received for that row. For example, a second chunk of a's 10000 bytes starts at
                // the length of the first.
                assertEquals(Integer.parseInt(h[4]), ((byte[]) o).length);
                ByteArrayOutputStream row = rows.computeIfAbsent(h[1], k -> new ByteArrayOutputStream());
                if (row.size() == 0)
                    order += "R" + h[1] + " ";
                assertEquals("bytes in order", row.size(), Integer.parseInt(h[3]));
                row.write((byte[]) o);
            }
            else if (((String) o).startsWith("R"))
                header = (String) o;
            else if (!o.equals("Ttrue"))
                order += ((String) o).substring(0, ((String) o).indexOf(';') + 2) + " ";
        }
        // the first row, 1, leaves the cache folder and is dropped; the missing image that Frame
        // cannot draw fails with -1
        assertEquals("R0 R2 W7;3 R3 W7;4 EI7;4 ", order);
        assertArrayEquals(a, rows.get("0").toByteArray());
        assertArrayEquals(b, rows.get("2").toByteArray());
        // Row 3 must match the img_1.jpg that was drawn into the cache while streaming.
        assertArrayEquals(Files.readAllBytes(new File(cache, "img_1.jpg").toPath()), rows.get("3").toByteArray());
        assertEquals((byte) 0xff, rows.get("3").toByteArray()[0]);

        // SIGUSR2 reopens the transfer log, writing out what it holds
        Helper.runCommandEx(new String[] { "kill", "-USR2", "" + ProcessHandle.current().pid() }, null);
        // Polls for up to 100 × 50 ms, that is 5 seconds, until the reopened log shows the last
        // file.
        String log = "";
        for (int i = 0; i < 100 && !log.contains("img_1.jpg"); i++, Thread.sleep(50))
            log = Helper.readTextFile(IMEnvBase.getEnv("LOG") + "/streamer.log");
        assertTrue(log, log.contains("[127.0.0.1] START " + cache + "/a.bin"));
        assertTrue(log, log.contains("[127.0.0.1] START " + cache + "/b.bin"));
        assertTrue(log, log.contains("[127.0.0.1] START " + cache + "/img_1.jpg"));

        // more viewer connections take the next slots, up to eight
        for (int i = 1; i < 8; i++)
            assertEquals(i, m_socket.m_streamer.addConnector(new ImageStreamSocket()));
        // This socket holds slot 0, so seven more take slots 1 to 7 and a ninth is refused with
        // -1.
        assertEquals(-1, m_socket.m_streamer.addConnector(new ImageStreamSocket()));
    }

    @Test
    public void metricProbesEightSmallThenLargeAndMeasures() throws Exception
    {
        // Each probe arrives as bytes and then a text line. f[1] must equal the byte count. A
        // sequence number above 8 expects 1024 bytes, and one up to 8 expects 65536. Each line is
        // echoed back to get the next probe.
        m_socket.onMessage("M");
        Object o;
        int payload = 0;
        int small = 0;
        int large = 0;
        while (!((o = next()) instanceof String && ((String) o).startsWith("M")))
        {
            if (o instanceof byte[])
            {
                payload = ((byte[]) o).length;
                continue;
            }
            String[] f = ((String) o).substring(1).split(";");
            assertEquals(payload, Integer.parseInt(f[1]));
            assertEquals((String) o, Integer.parseInt(f[0]) > 8 ? 1024 : 65536, payload);
            if (payload == 1024)
                small++;
            else
                large++;
            m_socket.onMessage((String) o);
        }
        assertEquals(8, small);
        assertEquals(9, large);
        // The closing M line has five fields, and the fifth must parse as a positive float.
        String[] m = ((String) o).substring(1).split(";");
        assertEquals(5, m.length);
        assertTrue((String) o, Float.parseFloat(m[4]) > 0);
    }

    @Test
    public void benchmarkStartsReportsAndEnds() throws Exception
    {
        // After START BENCHMARK, the first "SAFETY LAST PONG" line is answered once with X. Every
        // line starting with A is echoed back until END BENCHMARK arrives.
        m_socket.onMessage("SBENCHMARK");
        boolean started = false;
        boolean reported = false;
        Object o;
        while (!"END BENCHMARK".equals(o = next()))
        {
            started |= "START BENCHMARK".equals(o);
            if (o instanceof byte[])
                continue;
            String msg = (String) o;
            if (msg.startsWith("SAFETY LAST PONG") && started && !reported)
            {
                reported = true;
                m_socket.onMessage("X");
            }
            if (msg.startsWith("A"))
                m_socket.onMessage(msg);
        }
        assertTrue(reported);
    }
}
