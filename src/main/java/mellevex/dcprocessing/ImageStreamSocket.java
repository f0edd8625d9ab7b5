/*
 * Bridges a viewer's WebSocket session to an ImageStreamer. onOpen builds a streamer for the
 * session and registers this endpoint as its connector, and associate and disassociate set and
 * clear the streamer that later messages go to. onMessage hands each text message to that streamer
 * by its first character, and the two send methods carry binary and text frames back to the
 * viewer. onClose discards whatever streamer is associated then.
 */
package mellevex.dcprocessing;

import mellevex.util.Helper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * The viewer's connection to its ImageStreamer: binary messages carry the image bytes and ping
 * payloads, text messages the headers. Each text message of the viewer calls the streamer by its
 * first letter (README lists them); calls with a result answer with the same letter and the result.
 */
@ServerEndpoint( "/imagestream" )
public class ImageStreamSocket implements ImageStreamer.ImageStreamConnector
{
    Session m_session = null;
    /**
     * Stays null until associate runs, and onMessage calls it without a null check, so associate
     * must come before the first text message.
     */
    ImageStreamer m_streamer = null;

    @OnOpen
    public void onOpen( Session session )
    {
        m_session = session;
        ImageStreamer streamer = new ImageStreamer( this, session.getId() );
        streamer.addConnector( this );
    }

    @OnMessage
    public void onMessage( String message )
    {
        // For example "P" plus its argument calls SetParameters with the argument and answers "P"
        // followed by the result.
        String arg = message.substring( 1 );
        switch( message.charAt( 0 ) )
        {
            case 'S': send( "S" + m_streamer.initStudyTable( arg ) ); break;
            case 'T': send( "T" + m_streamer.newTable( arg ) ); break;
            case 'A': m_streamer.PingReturned( arg ); break;
            case 'M': m_streamer.startMetric(); break;
            case 'I': m_streamer.initMetric( Float.parseFloat( arg ) ); break;
            case 'P': send( "P" + m_streamer.SetParameters( arg ) ); break;
            case 'B': m_streamer.ScaleBandwidth( Float.parseFloat( arg ) ); break;
            case 'G': send( "G" + m_streamer.GetStatistics() ); break;
            case 'K': m_streamer.enablePackedPackets(); break;
            case 'X': m_streamer.setStop(); break;
            case 'V': send( "V" + m_streamer.isValid() ); break;
            case 'N': send( "N" + m_streamer.isRunning() ); break;
            case 'Q': send( "Q" + m_streamer.id() ); break;
            default: Helper.ERRORLOG( "IMGSTREAM unknown message " + message );
        }
    }

    @OnClose
    public void onClose()
    {
        if( m_streamer != null )
        {
            m_streamer.Discard();
        }
    }

    /**
     * Both send methods lock this endpoint, so binary and text frames sent from different threads
     * go out one after the other on the blocking remote. A failed send is only logged, and the
     * caller sees no error.
     */
    public synchronized void send( byte[] data, int offset, int length )
    {
        try
        {
            m_session.getBasicRemote().sendBinary( ByteBuffer.wrap( data, offset, length ) );
        }
        catch( IOException e )
        {
            Helper.ERRORLOG( "IMGSTREAM send failed " + e.getMessage() );
        }
    }

    public synchronized void send( String data )
    {
        try
        {
            m_session.getBasicRemote().sendText( data );
        }
        catch( IOException e )
        {
            Helper.ERRORLOG( "IMGSTREAM send failed " + e.getMessage() );
        }
    }

    /**
     * The viewer's address as the WebSocket container records it for the session.
     */
    public String getIP()
    {
        Object addr = m_session.getUserProperties().get( "javax.websocket.endpoint.remoteAddress" );
        if( addr instanceof InetSocketAddress )
        {
            return ( (InetSocketAddress)addr ).getAddress().getHostAddress();
        }
        // When the container stored no address, String.valueOf gives "null".
        return String.valueOf( addr );
    }

    public void associate( ImageStreamer streamer )
    {
        m_streamer = streamer;
    }

    public void disassociate( ImageStreamer streamer )
    {
        // Only the streamer held now can clear the link, so an older streamer detaching leaves a
        // newer one in place.
        if( m_streamer == streamer )
        {
            m_streamer = null;
        }
    }
}
