package mellevex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The text parameters of a request, read from a multipart/form-data or a plain form request, and
 * written as multipart/form-data to send them to another hub. Each name has a list of values.
 */
public class MultipartRequest
{
  private final Map<String, List<String>> m_params = new LinkedHashMap<String, List<String>>();

  private final String m_boundary = "----mellevex" + System.currentTimeMillis() + Helper.getCounter();

  public MultipartRequest()
  {
  }

  /** A copy of the parameters of another request. */
  public MultipartRequest( MultipartRequest mr )
  {
    for ( Map.Entry<String, List<String>> e : mr.m_params.entrySet() )
      m_params.put( e.getKey(), new ArrayList<String>( e.getValue() ) );
  }

  public MultipartRequest( HttpServletRequest request ) throws IOException
  {
    String ct = request.getContentType();
    if ( ct == null || !ct.startsWith( "multipart/form-data" ) || ct.indexOf( "boundary=" ) < 0 )
      {
        for ( Map.Entry<String, String[]> e : request.getParameterMap().entrySet() )
          for ( String v : e.getValue() )
            addParam( e.getKey(), v, -1 );
        return;
      }
    // The body in ISO-8859-1 keeps one char per byte, so the values can be decoded as UTF-8.
    String body = new String( request.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1 );
    String delim = "--" + ct.substring( ct.indexOf( "boundary=" ) + 9 ).replace( "\"", "" ).trim();
    String[] parts = body.split( java.util.regex.Pattern.quote( delim ) );
    for ( String part : parts )
      {
        int hend = part.indexOf( "\r\n\r\n" );
        int ni = part.indexOf( "name=\"" );
        if ( hend < 0 || ni < 0 || ni > hend )
          continue;
        String name = part.substring( ni + 6, part.indexOf( '"', ni + 6 ) );
        String value = part.substring( hend + 4, part.endsWith( "\r\n" ) ? part.length() - 2 : part.length() );
        addParam( name, new String( value.getBytes( StandardCharsets.ISO_8859_1 ), StandardCharsets.UTF_8 ), -1 );
      }
  }

  public String getParameter( String name )
  {
    List<String> vals = m_params.get( name );
    return vals == null || vals.isEmpty() ? null : vals.get( 0 );
  }

  public String[] getParameterValues( String name )
  {
    List<String> vals = m_params.get( name );
    return vals == null ? null : vals.toArray( new String[vals.size()] );
  }

  /** Adds a value to the name's values at index, at the end for an index out of their range. */
  public void addParam( String name, String value, int index )
  {
    List<String> vals = m_params.computeIfAbsent( name, k -> new ArrayList<String>() );
    if ( index >= 0 && index <= vals.size() )
      vals.add( index, value );
    else
      vals.add( value );
  }

  /** Sets the name's value at index, adding it when the name has no value there. */
  public void addOrReplaceParam( String name, String value, int index )
  {
    List<String> vals = m_params.get( name );
    if ( vals != null && index >= 0 && index < vals.size() )
      vals.set( index, value );
    else
      addParam( name, value, index );
  }

  public String getContentType()
  {
    return "multipart/form-data; boundary=" + m_boundary;
  }

  /** Writes the parameters as a multipart/form-data body; a null value is left out. */
  public void writeTo( OutputStream out ) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    for ( Map.Entry<String, List<String>> e : m_params.entrySet() )
      for ( String v : e.getValue() )
        if ( v != null )
          sb.append( "--" ).append( m_boundary ).append( "\r\nContent-Disposition: form-data; name=\"" )
            .append( e.getKey() ).append( "\"\r\n\r\n" ).append( v ).append( "\r\n" );
    sb.append( "--" ).append( m_boundary ).append( "--\r\n" );
    out.write( sb.toString().getBytes( StandardCharsets.UTF_8 ) );
  }
}
