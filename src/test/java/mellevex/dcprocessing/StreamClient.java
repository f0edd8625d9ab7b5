package mellevex.dcprocessing;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;

/**
 * Hand-run client of the image stream endpoint, a stand-in viewer: sends each argument after the
 * URL as a text message, then waits until nothing came for a second (at most three); prints each
 * text message and each binary message's size, and echoes the pings "A..." back.
 */
public class StreamClient
{
    static volatile long ms_last = System.currentTimeMillis();

    static synchronized void send(WebSocket ws, String text)
    {
        ws.sendText(text, true).join();
    }

    public static void main(String[] args) throws Exception
    {
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(args[0]), new WebSocket.Listener()
        {
            StringBuilder m_text = new StringBuilder();
            int m_bytes = 0;

            public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last)
            {
                m_text.append(data);
                if (last)
                {
                    System.out.println(m_text);
                    if (m_text.charAt(0) == 'A')
                        send(w, m_text.toString());
                    m_text.setLength(0);
                }
                ms_last = System.currentTimeMillis();
                w.request(1);
                return null;
            }

            public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last)
            {
                m_bytes += data.remaining();
                if (last)
                {
                    System.out.println("[" + m_bytes + " bytes]");
                    m_bytes = 0;
                }
                ms_last = System.currentTimeMillis();
                w.request(1);
                return null;
            }
        }).join();
        for (int i = 1; i < args.length; i++)
        {
            send(ws, args[i]);
            long start = System.currentTimeMillis();
            do
                Thread.sleep(200);
            while (System.currentTimeMillis() - ms_last < 1000 && System.currentTimeMillis() - start < 3000);
        }
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
