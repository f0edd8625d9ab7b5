package mellevex.dcprocessing;

import java.io.File;
import java.io.IOException;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

/**
 * Plain stand-in for the product's renderer, which can't be had. It draws a study's cache image
 * with dcmtk's dcmj2pnm from the study's object that the image's name gives:
 * "study/object_frame.anything.ext" ($DATA/study/object, that frame; without "_frame" the object
 * is the name less its extension and the frame is 1), as JPEG for .jpg, PNG for .png, PNM else.
 */
public class Frame
{
    String m_study;
    String m_name;

    public Frame( String relPath )
    {
        int slash = relPath.indexOf( '/' );
        m_study = relPath.substring( 0, slash );
        m_name = relPath.substring( slash + 1 );
    }

    /**
     * True when the image is in the study's cache folder, drawn now if it was missing; false when
     * its object is missing or cannot be drawn. The image is written under another name first, so
     * that a reader waiting for it never sees it half written.
     */
    public boolean checkAndCreateImage() throws IOException
    {
        File image = new File( RepositoryHandler.getLocation( RepositoryHandler.CACHE, m_study ), m_name );
        if( image.exists() )
        {
            return true;
        }
        String object = m_name;
        String frame = "1";
        int under = m_name.lastIndexOf( '_' );
        if( under > 0 )
        {
            object = m_name.substring( 0, under );
            frame = m_name.substring( under + 1 ).split( "\\." )[0];
        }
        else if( m_name.lastIndexOf( '.' ) > 0 )
        {
            object = m_name.substring( 0, m_name.lastIndexOf( '.' ) );
        }
        File source = new File( RepositoryHandler.getLocation( RepositoryHandler.DATA, m_study ), object );
        if( !source.exists() )
        {
            return false;
        }
        String format = m_name.endsWith( ".jpg" ) ? "+oj" : m_name.endsWith( ".png" ) ? "+on" : "+op";
        File tmp = new File( image.getPath() + ".part" );
        RunCommandResult res = Helper.runCommandEx( new String[] { IMEnvBase.getEnv( "DCMTK_HOME" ) + "/bin/dcmj2pnm",
                "+F", frame, format, source.getPath(), tmp.getPath() }, null );
        if( res.getExitCode() != 0 || !tmp.renameTo( image ) )
        {
            Helper.ERRORLOG( "Frame", "cannot draw " + image + ": " + res.getError() );
            tmp.delete();
            return false;
        }
        return true;
    }
}
