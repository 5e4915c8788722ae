/*
 * Fills an XML manifest template with encoding, segmentation and notification settings and returns
 * the edited document as a UTF-8 string. Setters store values in instance fields, and
 * buildFromTemplate later parses the template file and writes each field into its element or
 * attribute. The four static helpers locate elements by tag name across the whole document or
 * under one parent element. An empty string is returned on any parse error, missing file or failed
 * lookup, so callers must treat "" as failure.
 */
package pcloud.manifest;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManifestEditor {
	private static Logger logger = LoggerFactory.getLogger(ManifestEditor.class) ;
	
	/**
	 * Defaults written into the template when the matching setter is not called before
	 * buildFromTemplate.
	 */
	private int width		= 640 ;
	private int height		= 480 ;
	private double fps		= 23.97 ;
	/**
	 * No setter here sets size, so it is written as "0".
	 */
	private int size		= 0 ;

	private int videoKbps	= 1000 ;
	
	private int audioSampleRate		= 44100 ;
	private int channels			= 2 ;
	private int audioKbps			= 64 ;
	
	private int segmentDuration		= 5 * 1 ;
	
	/**
	 * Written only under a single best_effort_buffering element; ignored when the template lacks
	 * one.
	 */
	private int bestEffortSegmentDuration	= 5 ;
	private int bestEffortSegmentCount		= 2 ;
	
	private String url	= "" ;
	private String path	= "" ;
	private int startTime		= 0 ;
	
	private String address	= "127.0.0.1" ;
	/**
	 * Stays 0 unless setNotifyAddress is called, and is then written as "0".
	 */
	private int port		= 0 ;
	
	private boolean disableUpscaling = true ;
	
	public final void setWidth( int width ) {
		this.width = width ;
	}
	public final void setHeight( int height ) {
		this.height = height ;
	}
	// The given value is ignored; fps is always reset to 0.0
	public final void setStartOffset( double fps ) {
		this.fps = 0.0 ;
	}
	public final void setBitrate( int videoKbps ) {
		this.videoKbps = videoKbps ;
	}
	public final void setSegmentDuration( int segmentDuration ) {
		this.segmentDuration = segmentDuration ;
	}
	public final void setSourcePath( String url ) {
		this.url = url ;
	}
	public final void setOutputPlaylist( String path ) {
		this.path = path ;
	}
	public final void setEncodingStartTime( int startTime ) {
		this.startTime = startTime ;
	}
	public final void setNotifyAddress( String address, int port ) {
		this.address = address ;
		this.port = port ;
	}
	public final void setSegmentation( int segmentDuration, int segmentCount ) {
		this.bestEffortSegmentDuration = segmentDuration ;
		this.bestEffortSegmentCount = segmentCount ;
	}
	/**
	 * Stores the value directly in disableUpscaling, so passing true writes "true" into
	 * disable_upscaling.
	 */
	public final void setUseSource(boolean value){
		disableUpscaling = value;
	}

	/**
	 * Writes only the first match in document order, even when several elements share the tag. If
	 * none match, item(0) is null and setTextContent throws, which buildFromTemplate catches and
	 * turns into "".
	 */
	private static final boolean setDocumentElementText( Document document, String elementName, String value ) {
		final NodeList nodeList = document.getElementsByTagName( elementName ) ;
		if( nodeList == null ) {
			logger.error( "no node list - element Name : " + elementName ) ;
			return false ;
		}
		final Element element = (Element)nodeList.item( 0 ) ;
		element.setTextContent( value ) ;
		return true ;
	}
	/**
	 * Requires exactly one match among all descendants of the parent, not just direct children;
	 * zero or several matches log and return false.
	 */
	private static final boolean setChildElementText( Element parentElement, String elementName, String value ) {
		final NodeList nodeList = parentElement.getElementsByTagName( elementName ) ;
		if( nodeList == null ) {
			logger.error( "no node list - element Name : " + elementName ) ;
			return false ;
		}
		if( nodeList.getLength() != 1 ) {
			logger.error( "element Name : " + elementName ) ;
			return false ;
		}
		final Element element = (Element)nodeList.item( 0 ) ;
		element.setTextContent( value ) ;
		return true ;
	}
	/**
	 * Requires the tag to occur exactly once in the whole document before setting the attribute.
	 */
	private static final boolean setElementAttribute( Document document, String elementName, String attributeName, String value ) {
		final NodeList nodeList = document.getElementsByTagName( elementName ) ;
		if( nodeList == null ) {
			logger.error( "no node list - element Name : " + elementName ) ;
			return false ;
		}
		if( nodeList.getLength() != 1 ) {
			logger.error( "element Name : " + elementName ) ;
			return false ;
		}
		final Element element = (Element)nodeList.item( 0 ) ;
		element.setAttribute( attributeName, value ) ;
		return true ;
	}
	/**
	 * Returns null both when the tag is absent and when it repeats, so callers cannot tell these
	 * apart.
	 */
	private static final Element findSingleElement( Document document, String elementName ) {
		final NodeList nodeList = document.getElementsByTagName( elementName ) ;
		if( nodeList == null ) {
			logger.error( "no node list - element Name : " + elementName ) ;
			return null ;
		}
		if( nodeList.getLength() != 1 ) {
			logger.error( "element Name : " + elementName ) ;
			return null ;
		}
		return (Element)nodeList.item( 0 ) ;
	}

	/**
	 * Each step writes in place and returns "" at the first failed lookup, discarding the partly
	 * edited document.
	 */
	@SuppressWarnings( "resource" )
	public final String buildFromTemplate( String filePath ) {
		BufferedInputStream inputStream = null ;

		try {
			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance() ;
			// Do not resolve external entities from the manifest file
			documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false ) ;
			documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ) ;
			final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder() ;

			// Held in a variable outside the try so the finally block can close it on every path.
			inputStream = new BufferedInputStream( new FileInputStream( filePath ) ) ;
			final Document document = documentBuilder.parse( inputStream ) ;

			if( setDocumentElementText( document, "url", url ) == false ) {
				return "" ;
			}

			if( setDocumentElementText( document, "path", path ) == false ) {
				return "" ;
			}
			
			// Adds the start_time attribute to the <source> element
			if( setElementAttribute( document, "source", "start_time", Integer.toString( startTime ) ) == false ) {
				return "" ;
			}
			
			if( setDocumentElementText( document, "width", Integer.toString( width ) ) == false ) {
				return "" ;
			}
			if( setDocumentElementText( document, "height", Integer.toString( height ) ) == false ) {
				return "" ;
			}
			// For example, the default 23.97 becomes "23.97", and after setStartOffset it becomes
			// "0.0".
			if( setDocumentElementText( document, "fps", Double.toString( fps ) ) == false ) {
				return "" ;
			}
			if( setDocumentElementText( document, "size", Integer.toString( size ) ) == false ) {
				return "" ;
			}
			
			// The video element is optional: if it is absent or repeated, no kbps is written. If
			// it occurs once, it must hold exactly one kbps.
			final Element videoElement = findSingleElement( document, "video" ) ;
			if( videoElement != null ) {
				if( setChildElementText( videoElement, "kbps", Integer.toString( videoKbps ) ) == false ) {
					return "" ;
				}
			}
			if( setDocumentElementText( document, "samplerate", Integer.toString( audioSampleRate ) ) == false ) {
				return "" ;
			}
			if( setDocumentElementText( document, "channel", Integer.toString( channels ) ) == false ) {
				return "" ;
			}
			
			// Scoping kbps to audio keeps it separate from the video kbps, since a document-wide
			// lookup would find both.
			final Element audioElement = findSingleElement( document, "audio" ) ;
			if( audioElement != null ) {
				if( setChildElementText( audioElement, "kbps", Integer.toString( audioKbps ) ) == false ) {
					return "" ;
				}
			}

			
			// Takes the first segment_duration in document order. The one inside
			// best_effort_buffering is written separately below, and if it came first here, that
			// later write replaces this value.
			if( setDocumentElementText( document, "segment_duration", Integer.toString( segmentDuration ) ) == false ) {
				return "" ;
			}
			
			if( setDocumentElementText( document, "address", address ) == false ) {
				return "" ;
			}
			if( setDocumentElementText( document, "port", Integer.toString( port ) ) == false ) {
				return "" ;
			}
			
			// Written as the literal "true" or "false".
			if( setDocumentElementText( document, "disable_upscaling", disableUpscaling ? "true" : "false" ) == false ) {
				return "" ;
			}
			
			final Element autoTranscodeElement = findSingleElement( document, "best_effort_buffering" ) ;
			if( autoTranscodeElement != null ) {
				//<segment_duration> 5 </segment_duration>
				if( setChildElementText( autoTranscodeElement, "segment_duration", Integer.toString( bestEffortSegmentDuration ) ) == false ) {
					return "" ;
				}
			}
			
			// Shares the single best_effort_buffering lookup with the step above, so both values
			// are written or both are skipped.
			if( autoTranscodeElement != null ) {
				//<segment_count> 2 </segment_count>
				if( setChildElementText( autoTranscodeElement, "segment_count", Integer.toString( bestEffortSegmentCount ) ) == false ) {
					return "" ;
				}
			}
			
			// Serialises the whole DOM with indentation into memory rather than writing back to
			// the template file.
			final TransformerFactory transformerFactory = TransformerFactory.newInstance() ;
			final Transformer transformer = transformerFactory.newTransformer() ;
			transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" ) ;
			transformer.setOutputProperty( OutputKeys.INDENT, "yes" ) ;
			final StringWriter stringWriter = new StringWriter() ;
			transformer.transform( new DOMSource( document ), new StreamResult( stringWriter ) ) ;
			return stringWriter.toString() ;
		} catch( Exception exception ) {
			// Covers a missing file, parse errors and the NullPointerException from an unmatched
			// tag. Execution then falls through to return "".
			logger.error( "error string : [" + exception.toString() + "]" ) ;
		} finally {
			try {
				// Null when the FileInputStream constructor or an earlier factory step threw.
				if( inputStream != null ) {
					inputStream.close() ;
				}
			} catch( Exception exception ) {
				logger.error( exception.getMessage(), exception ) ;
			}
		}

		return "" ;
	}
}
