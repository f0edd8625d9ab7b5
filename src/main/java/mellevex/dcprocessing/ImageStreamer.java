/*
 * Streams image files in chunks to a set of data connectors, taken in turn, at a rate tuned by
 * round-trip pings sent over a separate controller connector. A study definition maps indices to
 * cache folders; each table definition lists up to 32 file rows, and a new table is built beside
 * the current one, takes over rows it shares with it, and is then swapped in before a worker
 * thread is started if none runs. The worker in run fills a packet of up to B bytes from the
 * current rows, sends one text header listing each chunk and then the bytes to one connector,
 * moves to the next connector and sleeps out the rest of D ms. PingReturned turns pong round-trip
 * times into a bandwidth estimate that sets B and D; an optional benchmark mode sends random-byte
 * pings instead of files. The worker takes TABLE_LOCK, then the streamer's own monitor, then
 * CONNECTOR_LOCK, and newTable takes the first two in the same order.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class ImageStreamer implements Runnable
{
	/**
	 * The path is fixed once at class load from what IMEnvBase returns for LOG, and the one static
	 * Logger is shared by every streamer instance in the JVM.
	 */
	private static final String LOGFILENAME = IMEnvBase.getEnv( "LOG" ) + "/streamer.log";
    private static Logger logger = new Logger( LOGFILENAME );

    /**
     * Guards the on-demand runner ID and the name of the file being retrieved, which ImgOnDemand
     * threads read and change.
     */
    Object ONDEMAND_RUNNER_LOCK = new Object();
    int m_nOnDemandRunnerID = -1;
    String m_strOnDemandBeingRetrieved = null;
    /**
     * Check-and-set under the lock: returns false only when s equals the name recorded last;
     * otherwise it records s and returns true. So only an immediate repeat is refused: claiming
     * "a", "b", then "a" succeeds each time, while "b" twice in a row fails the second time.
     */
    boolean isNotCurrentlyBeingRetrieved( String s )
    {
    	synchronized( ONDEMAND_RUNNER_LOCK )
    	{
    		if( m_strOnDemandBeingRetrieved != null && 
    			s != null &&
    			s.equals( m_strOnDemandBeingRetrieved ) )
    		{
    			return false;
    		}
    		m_strOnDemandBeingRetrieved = s;
    		return true;
    	}
    }
    
    void setCurrentRetrieveTarget( String s )
    {
        synchronized( ONDEMAND_RUNNER_LOCK )
        {
        	m_strOnDemandBeingRetrieved = s;
        }       	 
    }
    
    /**
     * Each ImgOnDemand sets this when its run begins; an older runner that finds a different table
     * ID here stops, so the most recently started runner wins.
     */
    void SetOnDemandRunnerID( int nID )
    {
    	synchronized( ONDEMAND_RUNNER_LOCK )
    	{
    		m_nOnDemandRunnerID = nID;
    	}    		
    }
    
    /**
     * One client link: the byte-array send carries chunk payloads and ping filler, the string send
     * carries headers and control messages such as W, EI, D, A and M.
     */
    public interface ImageStreamConnector
    {
        public void send(byte[] data, int offset, int length);
        public void send(String data);
        public String getIP();
        public void associate( ImageStreamer streamer );
        public void disassociate( ImageStreamer streamer );
    }

    /**
     * Built by initStudyTable; new tables resolve each row's study index to a cache folder through
     * it.
     */
    StudyStreamTable studyTable = null;
    
    static int maxConnectors = 8;
    /**
     * Slots are filled from index 0 upward; numConnectors counts the used ones and nextConnector
     * cycles over only those.
     */
    ImageStreamConnector[] connectors = new ImageStreamConnector[maxConnectors];
    int numConnectors = 0;
    
    /**
     * Carries pings, the metric result and benchmark reports; it is not one of the data connectors
     * the worker rotates through.
     */
    ImageStreamConnector controllerConnector = null;
    
    /**
     * Returns the slot index of the new connector, or -1 when all 8 slots are taken. associate
     * runs before numConnectors grows, all under CONNECTOR_LOCK, so the new slot only joins the
     * rotation once it is associated.
     */
    public int addConnector( ImageStreamConnector newConn )
    {
    	synchronized( CONNECTOR_LOCK )
    	{
	        if( numConnectors == maxConnectors )
	        {
	            return -1;
	        }
	        connectors[ numConnectors ] = newConn;
	        newConn.associate( this );
	        numConnectors++;
	        return numConnectors - 1;
    	}
    }

    /**
     * Detaches the controller and every data connector from this streamer and empties their slots,
     * under the same lock the worker uses to pick a connector.
     */
    void discardConnectors()
    {
    	synchronized( CONNECTOR_LOCK )
    	{
	        controllerConnector.disassociate(this);
	        controllerConnector = null;
	        for( int nConn = 0; nConn < numConnectors; nConn++ )
	        {
	            connectors[nConn].disassociate(this);
	            connectors[nConn] = null;
	        }
    	}
    }
    
    /**
     * Double buffer: tables[currentTableIdx] is the one streamed, while the other slot only holds
     * a freshly built table until swapTables promotes it.
     */
    ImgStreamTable[] tables = new ImgStreamTable[2];
    int currentTableIdx = 0;
    
    ImgStreamTable currentTable()
    {
        return tables[currentTableIdx];
    }

    ImgStreamTable otherTable()
    {
        return tables[ ( currentTableIdx + 1) % 2];
    }

    void setOtherTable( ImgStreamTable table )
    {
        tables[ ( currentTableIdx + 1) % 2] = table;
    }

    /**
     * The order matters: after the index flips, the old table is cleaned up first, closing only
     * the rows the new table did not take over (those not marked bCopied), and only then are the
     * copied flags cleared on the new table, so those shared rows can be closed by the next swap
     * or discard.
     */
    void swapTables()
    {
    	synchronized( TABLE_LOCK )
    	{
    		currentTableIdx = ( currentTableIdx + 1 ) % 2;
    		if( otherTable() != null )
    		{
    			otherTable().cleanUp();
    		}
    		setOtherTable( null );
    		if( currentTable() !=  null )
    		{
    			currentTable().clearCopiedFlag();
    		}
    	}
    }
    
    /**
     * Closes the current table's rows that are not marked as copied and empties the slot; the
     * worker's next check then finds no table and returns.
     */
    void discardCurrentTable()
    {
    	synchronized( TABLE_LOCK )
    	{
	        if( tables[currentTableIdx] != null )
	        {
	            tables[currentTableIdx].cleanUp();
	        }
	        tables[currentTableIdx] = null;
    	}
    }

    /**
     * Upper bound for the packet size B, which SetBW_KBpms clamps to, so a whole packet always
     * fits in buffer.
     */
    static final int maxbuffer = 1048576;
    /**
     * Packet assembly area owned by the worker: each chunk from nextChunk lands at
     * curBytesInBuffer and the filled part is sent once the packet ends.
     */
    byte[] buffer = new byte[maxbuffer];
    
    /**
     * Worker thread created by startStream; a new one replaces it once the previous run has ended.
     */
    Thread runner = null;
    
    /**
     * running is set when a worker starts and cleared when run or runBenchmarkMode ends; stopped
     * asks the worker to end at its next loop check.
     */
    volatile boolean running = false;
    volatile boolean stopped = false;

    /**
     * Kept until the constructor stores the caller's id; it begins each bandwidth statistics line.
     */
    String streamerId = "EMPTY";
    
    /**
     * When set, the worker keeps adding chunks, possibly from several rows, to one packet until B
     * bytes are used; otherwise every chunk is sent as its own packet.
     */
    boolean packedPackets = false;
    boolean BSENDSAFETY = true;    // on a crude way , prevents overflowing the outputBuffer to often
    boolean ISDEBUGGING = Syslog.debugLogEnabled();
    
    public boolean isValid()
    {
        return studyTable.isValid();
    }

    public String id()
    {
        return streamerId;
    }

    public void enablePackedPackets()
    {
        packedPackets = true;
    }

    /**
     * The controller connector is only stored here; data connectors are added separately through
     * addConnector.
     */
    public ImageStreamer( ImageStreamConnector controllerConnector, String id )
    {
        this.streamerId = id;
        this.controllerConnector = controllerConnector;        
    }

    /**
     * "BENCHMARK" and "BENCHMARK2" start the random-data benchmark at once, with and without the
     * overflow brake controlled by BSENDSAFETY, and always return true. Any other text is a
     * semicolon-separated list of study UIDs; the result tells whether at least one of them
     * resolved to a cache folder.
     */
    public boolean initStudyTable( String studyDef )
    {
    	if( studyDef.equals("BENCHMARK") )
    	{
    		BSENDSAFETY = true;
    		bBenchmarkMode = true;
    		stopped = false;
    		startStream();
    		return true;
    	}
    	else if( studyDef.equals("BENCHMARK2") )
    	{
    		BSENDSAFETY = false;
    		bBenchmarkMode = true;
    		stopped = false;
    		startStream();
    		return true;    		
    	}
    	else
    	{
    		// not benchmark mode
    		bBenchmarkMode = false;
	        studyTable = new StudyStreamTable( studyDef );
	        return studyTable.isValid();
    	}
    }

    /**
     * Builds the new table against the current one so rows it shares keep their open streams and
     * read positions, then swaps it in and starts a worker if none runs. A parse error leaves both
     * tables as they were and returns false. Because this holds TABLE_LOCK and the streamer's
     * monitor, the same locks the worker holds while deciding to exit, the new table is picked up
     * either by the running worker or by the one started here.
     */
    public boolean newTable( String tableDef )
    {
    	synchronized( TABLE_LOCK )
    	{
    	    synchronized( this )
    	    {    	    
    	    	// Taken before parsing, so creationTime marks when newTable began rather than when
    	    	// the table was ready.
    	    	long t = System.nanoTime();
    	        ImgStreamTable newtable = null;
    	        try
    	        {
    	            newtable = new ImgStreamTable( tableDef, currentTable(), studyTable );        
    	        }
    	        catch (Exception e)
    	        {
    	            return false;
    	        }
    	        newtable.creationTime = t; 
    	        setOtherTable( newtable );
    	        swapTables();
    	        startStream();
    	        return true;
    	    }
    	}
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public void setStop()
    {
        stopped = true;
    }

    /**
     * With the current table gone, the worker's next check returns; no "D" message goes out then,
     * because that message needs a current table.
     */
    public void Discard()
    {
        discardConnectors();
        discardCurrentTable();        
        stopped = true;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Reads one chunk of at most maxLen bytes from the current row into buf at offset and appends
     * its description to concatenatedHeader. Returns the byte count, 0 when nothing was read, or a
     * negative error code; -1 is returned untouched when there is no valid table or no connector.
     * After an error the row is dropped, and after the row's last byte the table moves to its next
     * kept row.
     */
    int nextChunk( int maxLen, byte[] buf, int offset, ImgStreamTable table, ImageStreamConnector conn )
    {

        if( table == null || !table.isValid() || conn == null)
        {
        	return -1;
        }

        ImgStreamTableRow row = table.currentRow();

        int chunkLength = row.getChunk( maxLen, buf, offset );
        
        // image not yet on disk: notify the client that it is waiting, then retry
        if( -10 == chunkLength )
        {
        	String tableId = Long.toString( table.tableId );
        	String id = Long.toString( row.id );
        	conn.send( "W"+tableId+";"+id+";"+"1" );
        	chunkLength = row.getChunk( maxLen, buf, offset );
        }

        
        if( chunkLength > 0 )
        {

            String tableId = Long.toString( table.tableId );
            String id = Long.toString( row.id );
            String length = Long.toString( row.flength );
            // getChunk has already moved row.from past the bytes just read, so subtracting gives
            // the chunk's file offset: a 4096-byte read starting at 0 leaves from at 4096 and
            // yields offs 0.
            String offs = Long.toString( row.from - chunkLength );
            String size = Integer.toString( chunkLength );
            
            if( row.firstchunk )
            {
            	// a new image started transferring, log it to the transfer log
            	logger.log( "[" + conn.getIP() + "] START " + row.fileName );
            }
            
            long currentTimeNs = System.nanoTime();
            // Entries are appended with no separator between them, each starting with "R", and
            // carry the send time in ns and the current smoothed bandwidth bwAcc.
            concatenatedHeader+= "R" + tableId + ";" + id + ";" + length + ";" + offs + ";" + size + ";" + currentTimeNs + ";" + bwAcc;
            if( ISDEBUGGING && bVerboseStreamDebug )
            {
            	Helper.DEBUG( "IMAGESTREAM pushing [" + conn.getIP() + "] " + length + ";" + offs + ";" + size + ";" + row.fileName );
            }
        }

        // Codes from getChunk: -1 for a file that cannot be found or created (and for a read at
        // end of file), -2 open failed, -3 seek failed, -4 read failed, -5 creation threw or the
        // wait for the image ran out.
        if( chunkLength < 0 )
        {
            conn.send( "EI" + Long.toString(table.tableId)+";" + Long.toString( row.id ) + ";" + Long.toString( chunkLength ) + ";" + row.fileName );
            Helper.ERRORLOG( "IMGSTREAM error streaming file " + Long.toString(chunkLength) + " for file " + Long.toString(row.id) );
            table.discardCurrentRow();
            return chunkLength;
        }        
        else if( row.isDone() )
        {
            table.nextValidRow();
        }
               
        return chunkLength;
    }

    /**
     * Starts a worker only when none was ever created or the last one has finished; running is set
     * before start inside this synchronized method, so a second call cannot launch a duplicate.
     */
    public synchronized void startStream()
    {
        if( runner == null || !running )
        {
            runner = new Thread( this, "imgstream" );
            running = true;
            stopped = false;
            runner.start();
        }
    }

    /**
     * Index of the connector that receives the next packet.
     */
    int currentConnectorIdx = 0;

    ImageStreamConnector currentConnector()
    {
        return connectors[currentConnectorIdx];
    }

    /**
     * Moves round the filled slots only: with 3 connectors the index goes 0, 1, 2, 0.
     */
    public void nextConnector()
    {
        currentConnectorIdx = ( currentConnectorIdx + 1 ) % numConnectors;
    }

    /**
     * Rolling average over a time window split into timeSlots equal slots, each holding a sum of
     * values and a sample count.
     */
    class RollingAvgStore
    {
        int bufRoll;       // number of buffers
        long bufTimeSlot;  // ns
        int curBuf = 0;
        long lastBufTime = 0;
        float[] slots;
        int[] samples;
        float lastValue = 0.0f;
        
        /**
         * time is an age, turned into a number of slots back from the current one and capped at
         * the oldest slot. With a 5 s window in 10 slots, an age of 1.2 s gives bb 2, the slot two
         * before curBuf.
         */
        public float getAvg( long time )
        {
            int bb = (int) (time / bufTimeSlot);
            if( bb > bufRoll-1 )
            {
                bb = bufRoll-1;
            }
            bb = ( curBuf + bufRoll - bb ) % bufRoll;
            return slots[bb] / samples[bb];
        }

        public RollingAvgStore( long windowTime, int timeSlots )
        {
            bufRoll = timeSlots;
            slots = new float[bufRoll];
            samples = new int[bufRoll];
            bufTimeSlot = windowTime / bufRoll;
            curBuf = 0;
            lastBufTime = 0;
            for( int b = 0; b < bufRoll; b++ )
            {
                slots[b] = 0;
                samples[b] = 0;
            }
        }

        /**
         * Gaps longer than two slots are filled with lastValue as one sample each, at most bufRoll
         * of them. With 0.5 s slots, a value 1.6 s after lastBufTime fills two slots (1.6 > 1.0,
         * then 1.1 > 1.0); since 1.6 s still exceeds one slot, a fresh slot then starts at this
         * time and takes the value.
         */
        public void addVal( long time, float val )
        {
            // fill skipped slots with the last value

            long dO = (time - lastBufTime);
            int dCnt = 0;
            while( dO > 2*bufTimeSlot )
            {
                curBuf = ( curBuf + 1 ) % bufRoll;
                slots[curBuf] = lastValue;
                samples[curBuf] = 1;
                dO-=bufTimeSlot;
                dCnt++;
                if( dCnt == bufRoll )
                {
                    // we are out of the window
                    break;
                }
            }
            
            if( time - lastBufTime > bufTimeSlot )
            {
                lastBufTime = time;
                curBuf = ( curBuf + 1 ) % bufRoll;
                slots[curBuf] = 0;
                samples[curBuf] = 0;
            }
            slots[curBuf]+= val;
            samples[curBuf]++;
            lastValue = val;
        }

        /**
         * Seeds every slot with one sample of value, so averages start at value instead of
         * dividing empty slots.
         */
        void initTo( float value )
        {
            lastValue = value;
            for( int b = 0; b < bufRoll; b++ )
            {
                slots[b] = value;
                samples[b] = 1;
            }
        }

    }

    /**
     * Rolling maximum over a time window in timeSlots slots; currentMax is raised directly by
     * larger values and recomputed from the slots whenever the current slot moves on.
     */
    class RollingMaxMeter
    {
        int bufRoll;       // number of buffers
        long bufTimeSlot;  // ns
        int curBuf = 0;
        long lastBufTime = 0;
        float[] slots;
        float currentMax;

        public float getMax()
        {
            return currentMax;
        }

        public RollingMaxMeter( long windowTime, int timeSlots )
        {
            bufRoll = timeSlots;
            slots = new float[bufRoll];
            bufTimeSlot = windowTime / bufRoll;
            curBuf = 0;
            lastBufTime = 0;
            for( int b = 0; b < bufRoll; b++ )
            {
                slots[b] = 0;
            }
            currentMax = 0f;
        }

        /**
         * Slots step as in RollingAvgStore, but skipped slots are zeroed, and after a whole window
         * without values the maximum drops to 0. Any slot change triggers calcMax before the value
         * is added, so readings older than the window fall out. With 500 ms slots, a reading of 10
         * followed 6 s later by 4 leaves getMax at 4.
         */
        public void addVal( long time, float val )
        {
            long dO = (time - lastBufTime);
            int dCnt = 0;
            while( dO > 2*bufTimeSlot )
            {
                curBuf = ( curBuf + 1 ) % bufRoll;
                slots[curBuf] = 0f;
                dO-=bufTimeSlot;
                dCnt++;
                if( dCnt == bufRoll )
                {
                    // we are out of the window
                    currentMax = 0f;
                    break;
                }
            }
            
            if( time - lastBufTime > bufTimeSlot )
            {
                lastBufTime = time;
                curBuf = ( curBuf + 1 ) % bufRoll;
                slots[curBuf] = 0f;
                dCnt++;
            }
            if( dCnt > 0 )
            {
            	calcMax();
            }
            
            if( val > slots[curBuf] )
            {
                 slots[curBuf] = val;
            }
            if( val > currentMax )
            {
                currentMax = val;
            }
        }

        /**
         * The scan starts from 0, so negative values never become the maximum.
         */
        void calcMax()
        {
            float max = 0f;
            for( int b = 0; b < bufRoll; b++ )
            {
            	if( slots[b] > max )
            	{
            		max = slots[b];
            	}
            }
            currentMax = max;
        }

        /**
         * Seeds every slot and the maximum with value.
         */
        void initTo( float value )
        {
            currentMax = value;
            for( int b = 0; b < bufRoll; b++ )
            {
                slots[b] = value;
            }
        }

    }

    /**
     * One request's list of up to 32 file rows, plus the cursor the worker reads from.
     */
    class ImgStreamTable
    {
        public long creationTime = 0;
        public final static int TABLESIZE = 32;
        public int tableId = -1;
        public int numRows = 0;
        public int numValidRows = 0;
        /**
         * Row objects may be shared: with the previous table when taken over, and between slots of
         * this table when cloneIfExists merges repeated ids.
         */
        public ImgStreamTableRow[] rows = new ImgStreamTableRow[ImgStreamTable.TABLESIZE];
        public int currentIdx = 0;

        /**
         * Called on the table that has just become current, after the old table's cleanUp, so rows
         * it took over can be closed again later.
         */
        public void clearCopiedFlag()
        {
            for( int idx = 0; idx < TABLESIZE; idx++ )
            {
                if( rows[idx] != null )
                {
                    rows[idx].bCopied = false;
                }
            }
        }

        /**
         * Closes every row this table still owns and clears all 32 slots; rows marked bCopied were
         * handed on to the next table and stay open.
         */
        public void cleanUp()
        {
            for( int idx = 0; idx < TABLESIZE; idx++ )
            {
                if( rows[idx] != null && !rows[idx].bCopied )
                {
                    rows[idx].Close();
                }
                rows[idx] = null;
            }
        }

        /**
         * When the cursor reaches a new row whose id already appears earlier in this table, the
         * earlier row object takes over this slot with the later row's from/to range, so the same
         * file is read through one stream.
         */
        private void cloneIfExists()
        {
            if( rows[currentIdx] == null ) return;
            if( rows[currentIdx].isNew == false ) return;
            long id = rows[currentIdx].id;
            for( int idx = 0; idx < currentIdx; idx++ )
            {
                if( rows[idx] != null && rows[idx].id == id )
                {
                    rows[idx].setFromTo( rows[currentIdx].from, rows[currentIdx].to );
                    rows[currentIdx] = rows[idx];
                    return;
                }
            }
        }

        /**
         * Skips null slots; returns false once the cursor reaches numRows, which also makes
         * isValid false. A row that is found may first be merged with an earlier row of the same
         * id.
         */
        public boolean nextValidRow()
        {
            currentIdx++;
            while( currentIdx < numRows && rows[currentIdx] == null )
            {
                currentIdx++;
            }
            if( currentIdx == numRows )
                return false;
            cloneIfExists();
            return true;
        }

        public ImgStreamTable()
        {
            for( int idx = 0; idx < TABLESIZE; idx++ )
            {
                rows[idx] = null;
            }

        }

        /**
         * Rows beyond 32 are ignored, and rows without exactly six fields stay null without being
         * counted. A non-numeric number field throws NumberFormatException, which newTable turns
         * into a false result.
         */
        public ImgStreamTable( String tableDef, ImgStreamTable prevTable, StudyStreamTable studyTable )
        {
            String args[] = tableDef.split(":");
            tableId = Integer.parseInt(args[0]);

            // first field: table ID
            // rest of fields: id;oldfileindex;studyidx;filepath;from;to

            numRows = args.length - 1;

            for( int idx = 0; idx < TABLESIZE; idx++ )
            {
                rows[idx] = null;
            }
            numValidRows = 0;

            // deal with 2nd - numRows fields
            currentIdx = 0;
            if (numRows > TABLESIZE)
            {
                numRows = TABLESIZE;
            }
            for( int nRow = 0; nRow < numRows; nRow++ )
            {
                String fields[] = args[1+nRow].split(";");
                int nFields = fields.length;

                if( nFields == 6 )
                {
                    int id = Integer.parseInt( fields[0] );
                    int oldFileIndex = Integer.parseInt( fields[1] );
                    // A row is taken over only if the previous table still holds, at oldFileIndex,
                    // a row with the same id. The object is reused with its open stream and
                    // position, and marking it bCopied keeps the previous table's cleanUp from
                    // closing it.
                    if( prevTable != null &&
                        oldFileIndex >= 0 &&
                        oldFileIndex < TABLESIZE &&
                        prevTable.rows[oldFileIndex] != null &&
                        prevTable.rows[oldFileIndex].id == id) 
                    {
                        // clone
                        rows[nRow] = prevTable.rows[oldFileIndex];
                        // Clearing bClosed lets reads keep the reused stream open; isNew false
                        // keeps cloneIfExists from replacing this row with an earlier duplicate.
                        rows[nRow].bClosed = false;
                        rows[nRow].isNew = false;
                        prevTable.rows[oldFileIndex].bCopied = true;
                        rows[nRow].setFromTo( Integer.parseInt( fields[4] ), Integer.parseInt( fields[5] ) );
                        numValidRows++;
                    }
                    else
                    {
                        int studyIdx = Integer.parseInt( fields[2] );
                        // An index out of range or an unresolved study gives a null path, and a
                        // file name that lands outside the study folder is rejected; both leave
                        // the slot null.
                        String path = studyTable.getPathForStudy( studyIdx );
                        String fileName = path == null ? null : path + "/" + fields[3];
                        if( path == null || !isInsideFolder( path, fileName ) )
                        {
                            rows[nRow] = null;
                        }
                        else
                        {
                            rows[nRow] = new ImgStreamTableRow( id, fileName, Integer.parseInt( fields[4] ), Integer.parseInt( fields[5] ) );
                            numValidRows++;
                        }
                    }
                }
            }
            // Streaming starts at the first row that is kept, as nextValidRow moves on past the
            // dropped ones.
            if( rows[currentIdx] == null )
            {
                nextValidRow();
            }
        }

        /**
         * Both paths are made absolute and normalized before comparing, so ".." segments are
         * resolved first. The target must lie strictly below the folder: with folder "/c/s1",
         * "/c/s1/x/y" passes, while "/c/s1/../s2/y", "/c/s10/y" and "/c/s1" itself fail, since
         * Path.startsWith compares whole segments.
         */
        private boolean isInsideFolder( String folder, String fileName )
        {
            try
            {
                Path base = new File( folder ).toPath().toAbsolutePath().normalize();
                Path target = new File( fileName ).toPath().toAbsolutePath().normalize();
                return !target.equals( base ) && target.startsWith( base );
            }
            catch( InvalidPathException e )
            {
                return false;
            }
        }

        /**
         * Valid while at least one row was kept and the cursor has not run past numRows.
         */
        public boolean isValid()
        {
            if( numValidRows <= 0 )
            {
                return false;
            }
            else if( currentIdx >= numRows )
            {
            	return false;
            }
            return true;
        }

        public ImgStreamTableRow currentRow()
        {
            return rows[currentIdx];
        }

        /**
         * Closes the current row and empties its slot before advancing; returns whether another
         * row remains.
         */
        public boolean discardCurrentRow()
        {
        	rows[currentIdx].Close();
            rows[currentIdx] = null;
            return nextValidRow();            
        }
    }

    /**
     * Study indices in row definitions are positions in the UID list; unresolved studies keep a
     * null slot so later indices do not shift.
     */
    class StudyStreamTable
    {
        public ImgStreamStudy[] studies = null;
        int numStudies = 0;
        int numValidStudies = 0;

        public StudyStreamTable( String studyDef )
        {
            String[] uids = studyDef.split(";");
            numStudies = uids.length;
            studies = new ImgStreamStudy[numStudies];
            numValidStudies = 0;
            for( int idx = 0; idx < numStudies; idx++ )
            {
                ImgStreamStudy study = new ImgStreamStudy( uids[idx] );
                if( study.cachePath != null )
                {
                    studies[idx] = study;
                    numValidStudies++;
                }
                else
                {
                    studies[idx] = null;
                }
            }
        }

        public boolean isValid()
        {
            return numValidStudies > 0;
        }

        /**
         * Returns null for an index out of range or for a study whose cache folder did not
         * resolve.
         */
        public String getPathForStudy( int studyIdx )
        {
            if( studyIdx >= 0 && studyIdx < numStudies )
            {
                if( studies[studyIdx] == null )
                {
                    return null;
                }
                return studies[studyIdx].cachePath;
            }
            return null;
        }
    }

    class ImgStreamStudy
    {
        public String studyuid;
        public String cachePath;
        
        public ImgStreamStudy( String studyuid )
        {
            this.studyuid = studyuid;
            // cachePath stays null when no location comes back, and StudyStreamTable then leaves
            // the study out.
            this.cachePath = RepositoryHandler.createLocation( RepositoryHandler.CACHE, studyuid, false );
        }
    }

    /**
     * One file streamed from byte offset from up to to; from advances with each read, and a to of
     * -1 stands for the end of the file.
     */
    class ImgStreamTableRow
    {
        final String fileName;
        final long id ;
        long from = 0;
        long to = 0;
        long flength = 0;
        FileInputStream inStream = null;
        /**
         * bCopied is set when the next table takes this row over; bClosed is set by Close and
         * makes any read end by closing the stream again; isNew is cleared for rows taken over
         * from the previous table.
         */
        boolean bCopied = false;
        boolean bClosed = false;
        boolean isNew = true;        
        int status = 0;             // 0 ok, -1 waiting for on demand
        /**
         * Set by getChunk when the bytes it just read began at offset 0, which nextChunk logs as
         * the start of the file.
         */
        boolean firstchunk = false;
        private final Object CLOSE_LOCK = new Object();
        
        public ImgStreamTableRow( int id, String fileName, int from, int to )
        {
            this.id = id;
            this.fileName = fileName;
            this.from = from;
            this.to = to;
        }
        
        /**
         * A negative to is replaced by the file length when that is already known. With a stream
         * open and a changed from, the channel is repositioned first; a from at or past to, or a
         * failed seek, returns early and keeps the old from. With no stream open, from is only
         * stored and getChunk seeks when it opens the file.
         */
        public synchronized void setFromTo( long from, long to )
        {
            this.to = to;
            if( this.to < 0 && this.flength > 0 )
            {
                this.to = this.flength;
            }
            
            if( from >= 0 )
            {
                if( inStream != null && this.from != from )
                {
                   if( from >= this.to )
                   {
                       Helper.DEBUG( "IMGSTREAM invalid range closing stream " + this.id );
                       return;
                   }
                   try
                   {
                    inStream.getChannel().position(from);                        
                   }
                   catch( IOException e)
                   {
                       e.printStackTrace();
                       return;
                   }
                }
                this.from = from;
            }
        }
        
        // on demand image creation
        int checkAndCreateFile()
        {
            // Produces the image from the last two segments of fileName: "/c/s1/a/b" gives "a/b".
            // Returns 0 on success, -1 for a name without "/" or when creation reports failure,
            // and -5 when creation throws.
            try
            {
            	String[] ss = fileName.split("/");
                if (ss.length <= 1)
                {
                    return -1;
                }
               	String relPath = ss[ss.length-2] + "/" + ss[ss.length-1];            	
                
                Frame f = new Frame(relPath);
                if (!f.checkAndCreateImage())
                {
                    return -1;
                }
            } 
            catch (Exception e)
            {
            	Helper.DEBUG( "IMGSTREAM ERROR checkandcreate " + e.getMessage() );
                return -5;
            }
            return 0;            
        }
        
        /**
         * Starts an ImgOnDemand for the streamer's current table from its cursor onward, unless a
         * runner for that table ID is already recorded.
         */
        void createMissingImages()
        {
            ( new ImgOnDemand(   currentTable(), currentTable().currentIdx )).init();
        }
                
        /**
         * Polls every 2 ms until the file exists, charging 2 ms of timeout per poll, and returns
         * -5 once the budget is used up; the default of 10000 ms allows at most 5000 polls.
         */
        int waitForImage( int timeout )
        {
            File f = new File(fileName);
            while( timeout > 0 && !f.exists() )
            {
                try
                {
                    Thread.sleep( 2 );
                } 
                catch (InterruptedException e)
                {   		
                }
                timeout-=2;
            }
            if( timeout <= 0 )
            {
        		return -5;            	
            }
            return 0;            
        }
        
        /**
         * Opens the file on first use and reads up to maxLen bytes into buf at offset. The first
         * time the file is missing it only sets status -1 and returns -10; the next call tries to
         * create the file, either with a background creator plus a wait or directly, depending on
         * bThreadedJIT. Returns bytes read, 0 for an empty range, or a negative code.
         */
        public synchronized int getChunk( int maxLen, byte[] buf, int offset )
        {
        	try
        	{
	            firstchunk = false;
	            if( inStream == null )
	            {
	                try
	                {
	                    File f = new File(fileName);
	                    // if config is threadedJIT will set up JIT
	                    if( !f.exists() )
	                    {
		                   	if( status == 0 )
		                   	{
		                   		status = -1;
		                   		return -10;
		                   	}
		                   	else
		                   	{
		                   		// try to repair
		                   		int nCreateResult = 0;
		                   		if( bThreadedJIT  )
		                   		{
		                   			// try to create missing images in the background and wait for this one
		                   			createMissingImages();
		                   			nCreateResult = waitForImage( nWaitForJITImage_ms );
		                   		}
		                   		else
		                   		{
		                   			nCreateResult = checkAndCreateFile();
		                   		}
		                   		if( nCreateResult < 0 )
		                   		{
		                   			return nCreateResult;                   			
		                   		}
		                   		status = 0;
		                   	}
		                }
	                    flength = f.length();
	                }
	                catch( Exception e)
	                {
	                    return -1;    
	                }
	            }
	            // A negative from counts as 0, and a to of -1 or past the file is cut to the file
	            // length; an empty range then returns 0 before the stream is opened. Example:
	            // flength 5000, from 6000, to -1 gives to 5000 and a 0 result, and isDone then
	            // lets nextChunk move on.
	            if( from < 0 )
	            {
	                from = 0;
	            }
	            if( to == -1 || to > flength )
	            {
	                to = flength;
	                if ( from >= to )
	                {
	                    return 0;    
	                }
	            }
	            
	            if( inStream == null )
	            {
	                try
	                {
	                    inStream = new FileInputStream( fileName );
	                }
	                catch( FileNotFoundException e)
	                {
	                    return -2;
	                }
	                try
	                {
	                    if( from != 0 )
	                        inStream.getChannel().position(from);
	                }
	                catch (IOException e)
	                {
	                    return -3;
	                }
	            }
	            
	            int chunkLength = 0;
	            if( to > from )
	            {
	                // Each read is capped by the bytes left in the range: from 4096, to 5000 and
	                // maxLen 4096 read at most 904 bytes.
	                if( maxLen > to - from )
	                {
	                    maxLen = (int)( to - from );
	                }
	                try
	                {
	                    chunkLength = inStream.read( buf, offset, maxLen );    
	                }
	                catch( IOException e)
	                {
	            		Helper.ERRORLOG( "IMGSTREAM ERROR " + id + " ("+ flength +";"+ from +";"+ to    +";"+  maxLen + ")" );
	            		Helper.ERRORLOG( "IMGSTREAM ERROR IOException: " + e.getMessage() + ";" );
	                    e.printStackTrace();
	                    return -4;
	                }
	                if( chunkLength > 0 && from == 0 )
	                {
	                	firstchunk = true;
	                }
	                from+= chunkLength;
	            }
	            return chunkLength;
        	}
        	finally
        	{
        		// A row flagged closed never keeps a stream open past a read. Close may run from
        		// another thread; it takes the row's monitor, so it waits until a read has ended.
        		synchronized( CLOSE_LOCK )
        		{
                	if( bClosed == true )
                	{
                   		Close();
                	}
        		}
        	}
    	}

        /**
         * Meaningful once getChunk has resolved to; before that a to of -1 already counts as done.
         */
        public boolean isDone()
        {
            return from >= to;
        }
        
        /**
         * Being synchronized on the row, this waits for a running getChunk to end; if the close
         * itself throws, inStream stays set.
         */
        public synchronized void Close()
        {
        	synchronized( CLOSE_LOCK )
        	{
	        	bClosed = true;
	            if( inStream != null )
	            {
	                try
	                {
	                    inStream.close();   
	                    inStream = null;
	                }
	                catch( IOException  e)
	                {
	                    e.printStackTrace();
	                }
	            }
        	}
        }
    };

    public void sendHerpa( String s, int idx )
    {
    }
    
    /**
     * An OutputStream that gathers bytes into packets of nPacketSize and hands each full packet to
     * one connector; flush and close send a partial packet.
     */
    class WSOutputStream extends OutputStream
    {
        byte m_buffer[];
        ImageStreamConnector m_connector = null;
        int m_nPacketSize = 0;
        int pos = 0;
        
        public WSOutputStream( ImageStreamConnector connector, int nPacketSize )
        {
            m_connector = connector;
            m_nPacketSize = nPacketSize;
            m_buffer = new byte[m_nPacketSize];
        }

        @Override
        public void close()
        {
            this.flush();
        }

        @Override
        public void flush()
        {
           if( pos > 0 )
           {
               m_connector.send( m_buffer, 0, pos );
           }
           pos = 0;
        }

        @Override
        public void write(byte[] buffer) 
        {
            write( buffer, 0, buffer.length );
        }

        /**
         * Fills the packet, sends it and carries on with the rest. With 4096-byte packets, pos
         * 4000 and 300 bytes: 96 are copied, 4096 are sent, then 204 stay with pos 204. A write
         * ending exactly at the packet size stays buffered until the next write or flush.
         */
        @Override
        public void write(byte[] buffer, int offset, int count)
        {
            while( pos + count > m_nPacketSize )
            {
                int part = m_nPacketSize - pos ;
                System.arraycopy( buffer, offset, m_buffer, pos, part );
                pos+=part;
                flush();
                count-=part;
                offset+=part;
            }
            if( count > 0 )
            {
                System.arraycopy( buffer, offset, m_buffer, pos, count );
                pos+=count;
            }
        }

        @Override
        public void write(int byteData)
        {
           if( pos == m_nPacketSize )
               flush();
           
           m_buffer[pos] = (byte)byteData;
           pos++;
        }
    }
    
    /**
     * One megabyte of random bytes made once at class load; pings send a prefix of it as filler,
     * so a ping size must not exceed maxbuffer.
     */
    public static byte[] rndBuff = new byte[maxbuffer];
    static 
    {
        (new Random()).nextBytes( rndBuff );        
    }
    
    /**
     * Starts the 16-ping measurement on the controller: the first ping carries 1024 bytes, and
     * each pong handled by PingReturned triggers the next ping until the model is computed.
     */
    public void startMetric()
    {
        ping0Time = (float)0.0;
        ping1Time = (float)0.0;
        metrics = true;
        needPongs = metric_pongs;
        InitParameters();
        Ping(needPongs, 1024);
    }

    /**
     * Takes an outside bandwidth estimate c in KB/ms and uses 80% of it, with bwAcc at the middle
     * of the dead zone. Example at the defaults: c 10 gives metricBW 8 and bwAcc 6.8, and with D
     * 20 ms the packet size becomes 160000 bytes.
     */
    public void initMetric( float c )
    {
        InitParameters();
        metricBW_KBpms = c * 0.8f;
        bwAcc = metricBW_KBpms * bwDeadZoneCenter;
        SetBW_KBpms( metricBW_KBpms );
    }
    
    public volatile int B = 4096;  // packet size in bytes
    // IMPORTANT: B must be a multiple of 128
    public volatile int D = 20;

    /**
     * SetBW_KBpms reads D, so when both change D must be set first.
     */
    public synchronized void SetD( int D_ms )
    {
        D = D_ms;
    }

    public synchronized int GetD_ms()
    {
        return D;
    }

    /**
     * The packet size is the bytes that fit into one delay period: D × KBpms × 1000, clamped to
     * 128..maxbuffer and rounded up to a multiple of 128. Example: D 5 and 6.3 KB/ms give 31500,
     * rounded to 31616.
     */
    public synchronized void SetBW_KBpms( float KBpms )
    {
        double tmp = GetD_ms() * KBpms * 1000.0;
        if( tmp < 128 )
        {
            tmp = 128; 
        }
        if( tmp > maxbuffer )
        {
            tmp = maxbuffer;
        }        
        B = ((( (int)Math.floor((tmp-1)/128))+1)*128 );
    }

    public synchronized int GetPacketSizeB()
    {
        return B;
    }

    public void Ping( long id, int size )
    {
        Ping( controllerConnector, id, size );
    }

    /**
     * Sends size filler bytes and then the text "A<id>;<size>;<nanoTime>"; PingReturned reads id,
     * size and this send time back from the reply, so the round trip is measured on this JVM's
     * clock.
     */
    public void Ping( ImageStreamConnector c, long id, int size )
    {
        long nanoTime = System.nanoTime();
        if( size > 0 )
        {
            c.send( rndBuff, 0, size );
        }
        c.send( "A" + id + ";" + size + ";" + Long.toString( nanoTime ) );        
    }

    volatile long lastPong = 0;
    volatile long lastDelta = 0;
    String logme;
    /**
     * Handles a reply "id;size;startns". Id -1 only refreshes lastPong, which the benchmark brake
     * watches. Otherwise replies pass three stages: eight small-ping times, eight large-ping
     * times, computing the model, and from then on adapting the bandwidth from each reply.
     */
    public void PingReturned( String s )
    {
        long nanoTime = System.nanoTime();
        lastPong = nanoTime;
        
        String ss[] = s.split(";");
        long id = Long.valueOf(ss[0]);
        if( id == -1 )
        {
        	return;
        }
        int size = Integer.valueOf(ss[1]);
        long startns = Long.valueOf(ss[2]);
        // Round-trip time in microseconds.
        long deltaus = ( nanoTime - startns ) / 1000; 
        lastDelta = deltaus;
        
        // needPongs starts at 16: replies seen at 16..9 add an eighth of their time to ping0Time
        // (the last of them sends the first 65536-byte ping), and replies at 8..1 add to ping1Time
        // and send another 65536-byte ping, ending with id 0. Each eighth is an integer µs
        // division before the float conversion.
        if( needPongs > 8 )
        {
            ping0Time+= (float)(deltaus / 8);
            needPongs--;
            if( needPongs >= 8 )
            {
                Ping( needPongs, needPongs > 8 ? 1024 : 65536 );
            }
            return;
        }
        if( needPongs > 0 )
        {
            ping1Time+= (float)(deltaus / 8);
            needPongs--;
            if( needPongs >= 0 )
            {
                Ping( needPongs, 65536 );
            }
            return;
        }
        
        // first round after the initial pings
        if( metrics )
        {
            // LT linear model id DT[s] = P[ms] + B[KByte] / BW[KB/s]
            metrics = false;
            // The large ping carries 64512 more bytes, about 63 KB; under 1 ms extra counts as 64
            // KB/ms. Otherwise ping0 2000 µs and ping1 12000 µs give 63 KB in 10 ms, 6.3 KB/ms.
            // The latency then drops the transfer time of 1 KB: 2000 − 158.7 ≈ 1841 µs, and D
            // becomes max(5, 1841/5000) = 5 ms.
            if( ping0Time + 1000.0 > ping1Time )
            {
                metricBW_KBpms = 64;
            }
            else
            {
                metricBW_KBpms = ( 63f / (( ping1Time - ping0Time ) / (float)1000 ));                
            }
            metricPing_us = ping0Time - 1f / metricBW_KBpms * 1000f;
            // init rolling bandwidth buffer
            bwAcc = metricBW_KBpms * bwDeadZoneCenter;
            // init packet size and delay in ms
            int D_ms = Math.max( 5,  (((int)metricPing_us) / 5000 ) );
            // D first, since SetBW_KBpms computes the packet size from it.
            SetD( D_ms );
            SetBW_KBpms( metricBW_KBpms );
            // Reports both ping averages, the modelled latency, the delay and the bandwidth to the
            // controller.
            controllerConnector.send( "M" + ping0Time + ";" + ping1Time + ";" + metricPing_us + ";" 
                                           + D_ms + ";" + metricBW_KBpms );
            return;
        }
        
        // statistics
        float realLT = deltaus - metricPing_us;
        float bw_KBpms;
        if( realLT < 10  )
        {
            bw_KBpms = ((float)size)*1.5f / metricPing_us;  
        }
        else
        {
            bw_KBpms = ((float) size) / realLT;                
        }

        // Exponential average: at weight 0.98 each reply moves bwAcc 2% of the way to the new
        // reading.
        bwAcc = bwAcc * bwAvgWeight + (1f - bwAvgWeight) * bw_KBpms; 
            
        maxBW_KBpms.addVal( nanoTime, bw_KBpms );
           
        logme = id() + ";" + deltaus + ";" + size + ";" + bw_KBpms + ";" + bwAcc + ";" 
        		+ metricBW_KBpms + ";" + maxBW_KBpms.getMax() + ";";
        
        // A reply within one delay period means the packet went through quickly, so the estimate
        // grows. Otherwise bwAcc is compared with the dead zone, by default 0.8 to 0.9 of
        // metricBW: below it the estimate is lowered to match, at or above it grows, inside it
        // stays.
        if( realLT < GetD_ms()*1000 )
        {
            // undersized, need more    
        	logme+="B";
            IncreaseBW();
            logme+= bwAcc + ";" + metricBW_KBpms + "\n";
            if( bBenchmarkMode )
            {
            	Helper.INFOLOG( "IMAGESTREMER PONG;" + logme );            	
            }
            return;
        }
        else if( bwAcc < metricBW_KBpms * bwThresholdDecrement )
        {
            // consolidate after a period of lower bandwidth
        	logme += "D;";
        	ConsolidateBandwidth();
        	logme+= bwAcc + ";" + metricBW_KBpms + "\n";
        }
        else if( bwAcc >= metricBW_KBpms * bwThresholdIncrement )
        {
            // averaged bandwidth is close to the metric bandwidth, increase
        	logme+="I";
            IncreaseBW();
            logme+= bwAcc + ";" + metricBW_KBpms + "\n";
        }
        // otherwise: remain
        if( bBenchmarkMode )
        {
        	Helper.INFOLOG( "IMAGESTREMER PONG;" + logme );            	
        }
    }

    // worker must adjust its packetsize accordingly
    public void ScaleBandwidth( float factor )
    {
        // Scales estimate and average together, so their ratio, and with it the dead-zone
        // decision, is unchanged; factor 0.5 halves both and roughly halves the packet size.
        bwAcc*= factor;
        metricBW_KBpms*= factor;
        SetBW_KBpms( metricBW_KBpms );
    }
    
    /**
     * Puts bwAcc at the dead-zone centre of the new estimate: bwAcc 4.0 with centre 0.85 gives
     * 4.706 KB/ms.
     */
    public void ConsolidateBandwidth()
    {
        // calc new b size
        metricBW_KBpms = bwAcc / bwDeadZoneCenter;
        SetBW_KBpms( metricBW_KBpms );
    }
    
    public void IncreaseBW()
    {
        // the larger of a relative step and a step towards the recent maximum
        float l1 = metricBW_KBpms * ( bwIncrement - 1f );
        // Example at the defaults, metricBW 6.3 and recent maximum 10: l1 is 0.0126, l2 is 0.037,
        // so the step toward the maximum wins ("A") and metricBW becomes about 6.337. With the
        // maximum below the estimate l2 is negative and the relative step is used.
        float l2 = ( maxBW_KBpms.getMax() - metricBW_KBpms ) * bwAgIncrement;
        if( l1 > l2 )
        {
        	logme+="C;";
        }
        else
        {
        	logme+="A;";
        }
        metricBW_KBpms+= Math.max(l1, l2);
        // The centre lies below the increase threshold, so another increase on that branch needs
        // the average to climb again.
        bwAcc = metricBW_KBpms * bwDeadZoneCenter;
        SetBW_KBpms( metricBW_KBpms );
    }
    
    /**
     * Smoothed bandwidth and the recent maximum, both in KB/ms.
     */
    public String GetStatistics()
    {
        return "bwAcc=" + Float.toString( bwAcc ) + ";" + "bwMax=" + Float.toString( maxBW_KBpms.getMax() );
    }

    /**
     * Appends time-stamped lines to a file and closes and reopens it on the USR2 signal; log and
     * reOpen share the logger's monitor, so a line is never written in the middle of a reopen.
     */
    static class Logger implements SignalHandler
    {

        private String logFileName;    
        private FileWriter writer = null;
        private BufferedWriter out = null;
        private SimpleDateFormat sdf = new SimpleDateFormat( "MMM dd HH:mm:ss" );
        
        public Logger( String fileName )
        {
             
            logFileName = fileName;
            open();
            Signal.handle( new Signal( "USR2" ), this );       
        }

        /**
         * Opens in append mode; a failure is reported and leaves writer null.
         */
        public void open()
        {
            try
            {
                writer = new FileWriter( logFileName, true );                   
            }
            catch( IOException e )
            {
                writer = null;
                Helper.ERRORLOG( "ImageStreamer failed to open log file: " + logFileName  + " " + e.getLocalizedMessage() );
            }
            if( writer != null )
            {
                out = new BufferedWriter( writer );
            }
            
        }
        
        public void close()
        {
            try
            {
                if( out != null )
                    out.close();
                if( writer != null )
                    writer.close();
            }
            catch( IOException e )
            {
                writer = null;
                Helper.ERRORLOG( "ImageStreamer failed to close log " +  e.getLocalizedMessage() );
            }
        }

        /**
         * Only the first write error goes to ERRORLOG; later ones only print stack traces.
         */
        boolean bugged = false;
        /**
         * Each line is flushed straight away so it is in the file before log returns.
         */
        public synchronized void log( String str )
        {
            try
            {
                if( out != null )
                {
                    Date dLocalTime = new Date();
                    out.write( sdf.format( dLocalTime ) + " "  + str + "\n" );
                    out.flush();
                }
            }
            catch( IOException e )
            {
                if( !bugged )
                {
                    bugged = true;
                    Helper.ERRORLOG( "ImageStreamer error writing log " +  e.getLocalizedMessage() );
                }
                e.printStackTrace();
            }
        }
        
        @Override
        protected void finalize() throws Throwable 
        {
            close();
            super.finalize();
        }
                
        protected synchronized void reOpen()
        {
            close();
            open();
        }

        public void handle( Signal signal )
        {
            reOpen();
        }
        
    }

    /**
     * Background creator of missing files for one table, starting at a given row; it stops when
     * stopped or when another runner has recorded a different table ID.
     */
    class ImgOnDemand extends Thread
    {
        ImgStreamTable m_table = null;
        int m_nStartRow = 0;
        boolean m_bStopped = false;
        public ImgOnDemand( ImgStreamTable table, int nStartRow )
        {
            super( "EPImgJITLoader_" + table.tableId );
            m_table = table;
            m_nStartRow = nStartRow;
        }
        public void Stop()
        {
            m_bStopped = true;
        }
        public void init()
        {
            // make sure it is not already running for this table
            if( m_nOnDemandRunnerID != m_table.tableId )
            {
                start();
            }
        }
        /**
         * Records its table ID first; a runner started later for another table changes it, and
         * this loop then returns at its next non-null row. Each missing file is claimed through
         * isNotCurrentlyBeingRetrieved before it is created, one at a time.
         */
        public void run() 
        {
            SetOnDemandRunnerID( m_table.tableId );
            for( int nRow = m_nStartRow; nRow < ImgStreamTable.TABLESIZE; nRow ++ )
            {
                if( m_table.rows[nRow] != null )
                {
                    if( m_nOnDemandRunnerID != m_table.tableId || m_bStopped  )
                    {
                        // our parent table has changed
                        return;
                    }
                    File f = new File( m_table.rows[nRow].fileName );
                    if( !f.exists() )
                    {
                        if( isNotCurrentlyBeingRetrieved( m_table.rows[nRow].fileName ) )
                        {
                            m_table.rows[nRow].checkAndCreateFile();
                        }
                    }
                }
            }
        }        
    };
    
    
    /**
     * Tuning file read by InitParameters; the names below are its keys, and the first five are
     * also the keys SetParameters accepts.
     */
    private static final String CFG_FILE = IMEnvBase.getEnv("CONF") + "/stream.cfg"; 
    private static final String BW_INCREMENT_NAME = "bwIncrement"; 
    private static final String BW_AGRESSIVE_INCREMENT_NAME = "bwAgIncrement";
    private static final String BW_THRESHOLDINCREMENT_NAME = "bwThresholdIncrement";
    private static final String BW_THRESHOLDDECREMENT_NAME = "bwThresholdDecrement";
    private static final String BW_AVGWEIGHT_NAME = "bwAvgWeight";    
    private static final String STREAM_THREADED_JIT = "threadedJIT";
    private static final String STREAM_JIT_WAIT = "waitForJITImage";
    private static final String VERBOSE_STREAM_DEBUG = "verboseDebug";
    
    /**
     * Defaults: 0.2% relative growth per increase, dead zone from 0.8 to 0.9 of the estimate, 0.98
     * averaging weight, and a 1% step toward the recent maximum.
     */
    private float bwIncrement = 1.002f;
    private float bwThresholdIncrement = 0.9f;
    private float bwThresholdDecrement = 0.8f;     // triggers more packets
    private float bwAvgWeight = 0.98f;
    private float bwAgIncrement = 0.01f;

    /**
     * Middle of the dead zone, 0.85 at the defaults; recomputed whenever either threshold changes.
     */
    private float bwDeadZoneCenter = (bwThresholdIncrement + bwThresholdDecrement) / 2f;
 
    /**
     * When set, a missing image is created by a background ImgOnDemand and waited for; otherwise
     * it is created directly in the worker.
     */
    boolean bThreadedJIT = false;
    
    /**
     * Longest wait for a background-created image, in ms.
     */
    int nWaitForJITImage_ms = 10000;
    
    boolean bVerboseStreamDebug = false;
    
    /**
     * Re-read at each startMetric and initMetric; keys absent from the file keep the current
     * values, and a malformed number throws NumberFormatException out of this method.
     */
    void InitParameters()
    {
        if( ( new File( CFG_FILE ) ).exists() )
        {
            IMProperties imp = new IMProperties();
            imp.recRead( CFG_FILE );
            String sbw = imp.getProperty( BW_INCREMENT_NAME );
            bwIncrement = sbw != null ? Float.parseFloat( sbw ) : bwIncrement;
            sbw = imp.getProperty( BW_AGRESSIVE_INCREMENT_NAME );
            bwAgIncrement = sbw != null ? Float.parseFloat( sbw ) : bwAgIncrement;
            sbw = imp.getProperty( BW_THRESHOLDINCREMENT_NAME );
            bwThresholdIncrement = sbw != null ? Float.parseFloat( sbw ) : bwThresholdIncrement;
            sbw = imp.getProperty( BW_THRESHOLDDECREMENT_NAME );
            bwThresholdDecrement = sbw != null ? Float.parseFloat( sbw ) : bwThresholdDecrement;
            sbw = imp.getProperty( BW_AVGWEIGHT_NAME );
            bwAvgWeight = sbw != null ? Float.parseFloat( sbw ) : bwAvgWeight;
            bwDeadZoneCenter = (bwThresholdIncrement + bwThresholdDecrement) / 2f;
     
            sbw = imp.getProperty( STREAM_THREADED_JIT );
            bThreadedJIT = sbw != null ? "true".equals( sbw ) : bThreadedJIT;
            
            sbw = imp.getProperty( STREAM_JIT_WAIT );
            nWaitForJITImage_ms = sbw != null ? Integer.parseInt( sbw ) : nWaitForJITImage_ms;
            
            sbw = imp.getProperty( VERBOSE_STREAM_DEBUG );
            bVerboseStreamDebug = sbw != null ? "true".equals( sbw ) : bVerboseStreamDebug;
            
        }            
    }
    
    /**
     * Takes "name=value;..." entries; the value is read from one character past the name, so any
     * single separator works. Unknown names are skipped and unparsable values ignored, the
     * dead-zone centre is recomputed, and the five current values are returned. The packet size is
     * not recomputed here.
     */
    public String SetParameters( String s )
    {
        String[] ss = s.split(";");
        for( int i = 0; i < ss.length; i++ )
        {
            try
            {
            
                if( ss[i].startsWith( BW_INCREMENT_NAME ) )
                {
                    bwIncrement = Float
                            .valueOf( ss[i].substring( BW_INCREMENT_NAME
                                    .length() + 1 ) );
                }
                else if( ss[i].startsWith( BW_AGRESSIVE_INCREMENT_NAME ) )
                {
                    bwAgIncrement = Float
                            .valueOf( ss[i]
                                    .substring( BW_AGRESSIVE_INCREMENT_NAME
                                            .length() + 1 ) );
                }
                else if( ss[i]
                        .startsWith( BW_THRESHOLDINCREMENT_NAME ) )
                {
                    bwThresholdIncrement = Float
                            .valueOf( ss[i]
                                    .substring( BW_THRESHOLDINCREMENT_NAME
                                            .length() + 1 ) );
                }
                else if( ss[i]
                        .startsWith( BW_THRESHOLDDECREMENT_NAME ) )
                {
                    bwThresholdDecrement = Float
                            .valueOf( ss[i].substring( BW_THRESHOLDDECREMENT_NAME
                                    .length() + 1 ) );
                }
                else if( ss[i]
                        .startsWith( BW_AVGWEIGHT_NAME ) )
                {
                    bwAvgWeight = Float
                            .valueOf( ss[i].substring( BW_AVGWEIGHT_NAME
                                    .length() + 1 ) );
                }
                bwDeadZoneCenter = (bwThresholdIncrement + bwThresholdDecrement) / 2f;
            }
            catch( Throwable t )
            {
            
            }
        }
        return (BW_INCREMENT_NAME + "=" + Float.toString( bwIncrement ) + ";"
                + BW_AGRESSIVE_INCREMENT_NAME + "="
                + Float.toString( bwAgIncrement ) + ";"
                + BW_THRESHOLDINCREMENT_NAME + "="
                + Float.toString( bwThresholdIncrement ) + ";"
                + BW_THRESHOLDDECREMENT_NAME + "="
                + Float.toString( bwThresholdDecrement ) + ";"
                + BW_AVGWEIGHT_NAME + "=" + Float.toString( bwAvgWeight ) );
    }
    
    // LT + 1/BW * PS
    
    float metricPing_us = 0;
    /**
     * Modelled link bandwidth in KB/ms that sets the packet size; bwAcc below is the smoothed
     * measured bandwidth.
     */
    float metricBW_KBpms = 0;
    /**
     * Eight small pings followed by eight large ones.
     */
    final int metric_pongs = 16;
    float bwAcc = 0;
    
    float ping0Time = (float)0.0;
    float ping1Time = (float)0.0;
    
    int needPongs = 0;
    /**
     * True until the model has been computed from the first reply after the measurement pings.
     */
    boolean metrics = true;
    
    boolean bBenchmarkMode = false;

    /**
     * Five-second window in ten 500 ms slots.
     */
    RollingMaxMeter maxBW_KBpms = new RollingMaxMeter( 5L * 1000 * 1000 * 1000, 10 );
    
    volatile long lastReportMsg = 0; 

    public void run()
    {
    	if( bBenchmarkMode )
    	{
    		runBenchmarkMode();
    		return;
    	}
    	int nBytesInBuffer = 0;      // bytes still free in the current packet
    	int curBytesInBuffer = 0;    // bytes already placed in the current packet
    	long packetStartNs = 0;
    	long packetTime_ms = 0;
    	ImageStreamConnector conn = null;
    	concatenatedHeader = "";
    	while( true )
    	{
    	    synchronized( TABLE_LOCK )
    	    {
    		    synchronized( this )
    		    {
    		        // The stop decision and running = false happen under TABLE_LOCK and the
    		        // monitor, so newTable either finds this worker still running or starts a new
    		        // one.
    		        if( currentTable() == null || !currentTable().isValid() || isStopped() )
	    	        {
	    	            running = false;
			            synchronized( CONNECTOR_LOCK )
			            {
			            	if( currentConnector() != null && currentTable() != null )
			            	{
			            		if( conn != null && !concatenatedHeader.isEmpty() )
			            		{
	       	    		    		// flush remaining buffer
			            			conn.send( concatenatedHeader );
			            			concatenatedHeader = "";
									conn.send( buffer, 0, curBytesInBuffer );
									curBytesInBuffer = 0;
			            		}
			            		// The end notice goes to the current connector, which need not be
			            		// the one the last packet used.
			            		currentConnector().send("D" + Long.toString( currentTable().tableId ) );
			            	}
	           	    	}
    	    		    // Closes the rows of the finished table before the thread ends.
    	    		    discardCurrentTable();
    	    		    return;
        	    	}
    		    }
    	    }
 
            // D is read once per loop, so a change takes effect at the next sleep.
            int ds = GetD_ms();
            // New packet: its capacity is a snapshot of B and its connector is chosen once, so
            // every chunk of the packet goes to the same link even if B changes meanwhile.
            if( nBytesInBuffer <= 0 )
    		{
                nBytesInBuffer = GetPacketSizeB();
                curBytesInBuffer = 0;
                concatenatedHeader = "";
                synchronized( CONNECTOR_LOCK )
                {
                	conn = currentConnector();
                }
                packetStartNs = System.nanoTime();
    		}
       		ImgStreamTable table = null;
       		synchronized( TABLE_LOCK )
       		{
                table = currentTable();
       		}
    		int nBytes = nextChunk( nBytesInBuffer, buffer, curBytesInBuffer, table, conn );
    		// Nothing read (end of a row, an empty range or an error) ends the packet early, so
    		// what has been gathered goes out now.
    		if( nBytes <= 0 )
    		{
    		    nBytesInBuffer = 0;
    		}
    		else
    		{
    		    nBytesInBuffer-=nBytes;
    		    curBytesInBuffer+=nBytes;
    		}

    		if( !packedPackets )
    		{
    		    nBytesInBuffer = 0;
    		}
    		
    		// A packet is sent only when it has ended and has at least one header entry; the
    		// header text goes first, then the bytes.
    		if( nBytesInBuffer <= 0 && conn != null && !concatenatedHeader.isEmpty() )
    		{
        		// Time spent filling this packet, subtracted from the delay below.
        		packetTime_ms = (System.nanoTime() - packetStartNs ) / 1000000;

    		    conn.send( concatenatedHeader );
    		    concatenatedHeader = "";
	    		conn.send( buffer, 0, curBytesInBuffer );
	    		curBytesInBuffer = 0;
                // swap connectors
                nextConnector();
    		}

    	    // packetTime_ms keeps the value of the last packet that was sent. With D 20 ms, 3 ms
    	    // of filling leaves a 17 ms sleep, and 18 ms leaves the 5 ms minimum.
    	    try
    		{
				if( nBytesInBuffer <= 0 )
                {
					// wait the rest of the packet delay, at least 5 ms
					Thread.sleep( Math.max( ds - packetTime_ms, 5L ) );
                }
			}
    	    catch (InterruptedException e)
    	    {
    	    }
    	}
    }
    
    /**
     * Header text of the packet being built; nextChunk appends to it and run sends and clears it.
     */
    String concatenatedHeader = "";
    /**
     * Lock order used by the worker: TABLE_LOCK, then the streamer's monitor, then CONNECTOR_LOCK.
     */
    Object TABLE_LOCK = new Object();
    Object CONNECTOR_LOCK = new Object();
    
    /**
     * Sends a random-byte ping of packet size B every D ms to the data connectors in turn, so the
     * bandwidth loop in PingReturned runs without files. A brake pauses data pings when replies
     * stop coming, and a report goes to the controller about once a second.
     */
    void runBenchmarkMode()
    {
    	int consChange = 0;
    	boolean bStopSignal = false;    	    	
    	currentConnector().send( "START BENCHMARK" );
    	long startNanoTime = -1;
    	float averageAddTime = GetD_ms() * 1000;
    	while( !isStopped() )
    	{
    		int ds = GetD_ms();
    		int ps =  GetPacketSizeB();
    		long currentNanoTime = System.nanoTime();
    		long currentLastPong = lastPong;
    		if( startNanoTime > 0 )
    		{
    			// Exponential average of the loop period in µs, 2% weight per loop.
    			averageAddTime = 0.98f * averageAddTime + 0.02f* ( ( currentNanoTime - startNanoTime ) / 1000 );
    			
    		}
    		startNanoTime = currentNanoTime;
    		
    		// The brake engages when the last reply is older than twice the average loop period
    		// (only with BSENDSAFETY) and releases once a reply is again that recent.
    		if( bStopSignal )
    		{
    			if( ( ( currentNanoTime - lastPong ) / 1000 ) < averageAddTime * 2f )
    			{
    				bStopSignal = false;
    			}
    		}
    		else if( BSENDSAFETY )
    		{
				if( ( ( currentNanoTime - lastPong ) / 1000 ) > averageAddTime * 2f )
				{
					bStopSignal = true;
				}
    		}
    		if( !bStopSignal )
    		{        	
    			Ping( currentConnector(), consChange, ps );
    			nextConnector();
    		}
    		else
    		{
    			// While braked, a one-byte ping with id -1 goes over the controller; its reply
    			// only refreshes lastPong, which lets the brake release.
    			Ping( -1, 1 );
    			controllerConnector.send( "--- OVERFLOW DETECTED ---" );	
    		}
        	// Ping ids wrap back to 0 after 100000000.
        	if( ++consChange > 100000000 )
        	{
        		consChange = 0;
        	}
        	if( ds > 0 )
        	{
        		try
    			{
        			Thread.sleep( ds );
    			}
        	    catch (Throwable e)
        	    {
        	    }        	
        	}
    		if( bBenchmarkMode )
    		{
    			// Reports at most once per 0.9 s; bandwidths in KB/ms are multiplied by 125 for
    			// the report.
    			if( currentNanoTime - lastReportMsg >= 900 * 1000 * 1000 )			
    			{
    				controllerConnector.send( "SAFETY LAST PONG: " + 
    												( ( currentNanoTime - currentLastPong ) / 1000 ) +
    												"  LT: " +
    												( averageAddTime ) + "\n" +
    												"LAST ping [ms]: " + 
    												( lastDelta / 1000 ) +
    												"  packet size [B]: " +
    												GetPacketSizeB() +
    												"  BW [Kb/s]: " +
    												( metricBW_KBpms * 125 ) + "\n" +
    												"AVG BW [Kb/s]: " +
    												( bwAcc * 125 ) +
    												"  MAX BW [KB/s]: " + 
    												( maxBW_KBpms.getMax() * 125 ) );
					lastReportMsg = currentNanoTime;
    			}
    		}
    	}
        running = false;
    	currentConnector().send( "END BENCHMARK" );
    }
    
}
